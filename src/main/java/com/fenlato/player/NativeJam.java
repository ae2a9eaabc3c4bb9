/*
 * Keeps an ExoPlayer in step with a shared listening room. A host broadcasts its playback state
 * once a second over a realtime WebSocket channel, and a listener applies the latest state it
 * receives to its own player. configure checks the room settings and starts a one-second tick on
 * the main looper. The tick opens the socket, sends channel heartbeats, holds a timed wake lock,
 * broadcasts when it is the host, and PATCHes a room heartbeat over HTTP. Network callbacks repost
 * to the main thread, and the generation counter makes callbacks from a cleared session do
 * nothing.
 */
package com.fenlato.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeJam {
    /**
     * Every socket and HTTP callback reposts through this handler, so all fields are read and
     * written on the main thread only.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final OkHttpClient http = new OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS).build();
    private final ExoPlayer player;
    private WebSocket socket;
    /**
     * Not reference-counted, so a single release drops the lock however many times the tick has
     * acquired it.
     */
    private PowerManager.WakeLock roomWake;
    /**
     * Time of the last acquire; the tick renews the 10-minute lock once it is more than 9 minutes
     * old.
     */
    private long wakeAt;
    /**
     * Incremented by clear; connect and heartbeat capture it, and their callbacks return early if
     * it has changed since.
     */
    private long generation;
    /**
     * Ref counter for outgoing channel messages, incremented before each send, so the first ref is
     * "1".
     */
    private long sequence;
    private long lastHeartbeat;
    private long lastRoomHeartbeat;
    private long lastIncoming;
    private boolean stopped;
    private boolean joined;
    private boolean roomRequestPending;
    private boolean owner;
    /**
     * Last playback state received as a listener, kept so setOwner can replay it when this player
     * becomes owner.
     */
    private JSONObject latestState;
    private String code = "", role = "", userId = "", name = "", publicKey = "", base = "";

    NativeJam(ExoPlayer player) {
        this.player = player;
        // Requires PlaybackService.instance to be set before construction; the lock is created
        // once and reused across rooms.
        PowerManager power = (PowerManager) PlaybackService.instance.getSystemService(Context.POWER_SERVICE);
        roomWake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "JWV:BackgroundJam");
        roomWake.setReferenceCounted(false);
    }

    void configure(JSONObject value) throws Exception {
        // Keeps only uppercase letters and digits, so "ab-12CD" becomes "12CD"; a code that ends
        // up empty leaves the room.
        String next = value.optString("code", "").replaceAll("[^A-Z0-9]", "");
        if (next.isEmpty()) { clear(); return; }
        String nextRole = value.optString("role");
        Uri uri = Uri.parse(value.optString("supabaseUrl"));
        // Because && binds tighter than ||, the role test fails only when the role is neither host
        // nor listener; codes longer than 8 characters are rejected after stripping.
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || !uri.getHost().equals("supabase.music-app.example") ||
            !nextRole.equals("host") && !nextRole.equals("listener") || next.length() > 8 || value.optString("userId").isEmpty() ||
            value.optString("publicKey").isEmpty()) throw new IllegalArgumentException("Invalid Jam configuration");
        // Same code, role and user keeps the live connection; a changed name or key alone does not
        // reconnect.
        if (code.equals(next) && role.equals(nextRole) && userId.equals(value.optString("userId"))) return;
        clear();
        // clear set stopped, so it is reset here before the tick is posted, or the tick would
        // return at once.
        stopped = false; code = next; role = nextRole; userId = value.optString("userId");
        name = value.optString("name", "Vault listener"); publicKey = value.optString("publicKey");
        // Only the host of supabaseUrl is kept; any path or port in it is dropped.
        base = "https://" + uri.getHost(); main.post(tick);
    }

    void setOwner(boolean value) {
        owner = value;
        if (!owner && roomWake.isHeld()) roomWake.release();
        // A listener that owns playback pauses at the end of each item, waiting for the host's
        // next state instead of advancing its own queue.
        player.setPauseAtEndOfMediaItems(owner && role.equals("listener"));
        // The stored state is replayed only if it arrived less than 30 s ago.
        if (owner && latestState != null && role.equals("listener") &&
            System.currentTimeMillis() - lastIncoming < 30_000) apply(latestState);
    }

    boolean isActive() { return !code.isEmpty() && !stopped; }
    boolean isOwner() { return owner; }
    boolean isJoined() { return joined; }

    private final Runnable tick = new Runnable() { public void run() {
        // Returning here without reposting is what ends the once-a-second loop.
        if (stopped || code.isEmpty()) return;
        long now = System.currentTimeMillis();
        if (socket == null) connect();
        if (joined && now - lastHeartbeat >= 20_000) {
            send("phoenix", "heartbeat", new JSONObject());
            lastHeartbeat = now;
        }
        if (owner) {
            // Renewing before the 10-minute timeout runs out keeps the lock held without a gap for
            // as long as the tick runs.
            if (roomWake != null && (!roomWake.isHeld() || now - wakeAt > 9 * 60_000)) {
                roomWake.acquire(10 * 60_000); wakeAt = now;
            }
            if (role.equals("host") && joined) broadcast();
            if (now - lastRoomHeartbeat >= 15_000) heartbeat();
        }
        main.postDelayed(this, 1_000);
    }};

    private void connect() {
        // Captured so that events from a socket belonging to an earlier generation are ignored.
        long epoch = generation;
        Request request = new Request.Builder()
            .url(base.replace("https:", "wss:") + "/realtime/v1/websocket?apikey=" + Uri.encode(publicKey) + "&vsn=1.0.0").build();
        socket = http.newWebSocket(request, new WebSocketListener() {
            public void onOpen(WebSocket ws, Response response) { main.post(() -> {
                // A socket that opens after clear or a reconnect is cancelled rather than joined.
                if (epoch != generation || stopped) { ws.cancel(); return; }
                try {
                    JSONObject config = new JSONObject()
                        .put("broadcast", new JSONObject().put("self", false).put("ack", false))
                        .put("presence", new JSONObject().put("key", userId + ":native"))
                        .put("postgres_changes", new JSONArray()).put("private", false);
                    // joined only becomes true once a phx_reply for this topic comes back with
                    // status ok.
                    send(topic(), "phx_join", new JSONObject().put("config", config));
                } catch (Exception ignored) { ws.cancel(); }
            }); }
            public void onMessage(WebSocket ws, String text) {
                // Frames over 512,000 characters are dropped before they are parsed or posted.
                if (text.length() > 512_000) return;
                main.post(() -> { if (epoch != generation || stopped) return;
                try {
                    JSONObject message = new JSONObject(text); JSONObject payload = message.optJSONObject("payload");
                    String event = message.optString("event");
                    if (event.equals("phx_reply") && topic().equals(message.optString("topic")) && payload != null &&
                        payload.optString("status").equals("ok") && !joined) { joined = true; lastHeartbeat = System.currentTimeMillis(); }
                    else if (event.equals("broadcast") && payload != null && payload.optString("event").equals("playback_state") &&
                        role.equals("listener")) {
                        JSONObject value = payload.optJSONObject("payload");
                        if (value != null) {
                            lastIncoming = System.currentTimeMillis(); latestState = value;
                            if (owner) apply(value);
                        }
                    } else if (event.equals("phx_error") || event.equals("phx_close")) reconnect(ws, epoch);
                } catch (Exception ignored) {} });
            }
            public void onFailure(WebSocket ws, Throwable t, Response r) { main.post(() -> reconnect(ws, epoch)); }
            public void onClosed(WebSocket ws, int a, String b) { main.post(() -> reconnect(ws, epoch)); }
        });
    }
    private void reconnect(WebSocket ws, long epoch) {
        // Acts only for the current socket of the current generation, so a failure and a close
        // from the same socket schedule a single retry.
        if (epoch != generation || socket != ws) return;
        // Removing pending ticks first leaves only the delayed retry, which calls connect again
        // after 3 s.
        joined = false; socket = null; ws.cancel(); main.removeCallbacks(tick);
        if (!stopped) main.postDelayed(tick, 3_000);
    }
    private String topic() { return "realtime:live-listen:" + code; }
    private void send(String topic, String event, JSONObject body) {
        // Messages are dropped silently while no socket exists; the tick will reconnect.
        try { WebSocket current = socket; if (current != null)
            current.send(new JSONObject().put("topic", topic).put("event", event).put("payload", body)
            .put("ref", String.valueOf(++sequence)).toString()); } catch (Exception ignored) {}
    }
    private void broadcast() {
        MediaItem item = player.getCurrentMediaItem(); if (item == null) return;
        try {
            // Sends every queue id so listeners can find the song in their own queue.
            JSONArray ids = new JSONArray(); for (int i = 0; i < player.getMediaItemCount(); i++) ids.put(player.getMediaItemAt(i).mediaId);
            JSONObject track = new JSONObject().put("id", item.mediaId)
                .put("title", String.valueOf(item.mediaMetadata.title)).put("artist", String.valueOf(item.mediaMetadata.artist));
            if (item.localConfiguration != null) track.put("audioUrl", OfflineMedia.webUri(PlaybackService.instance, item.localConfiguration.uri));
            JSONObject payload = new JSONObject().put("songId", item.mediaId).put("ids", ids).put("track", track)
                .put("currentTime", Math.max(0L, player.getCurrentPosition()) / 1000.0)
                .put("duration", Math.max(0L, player.getDuration()) / 1000.0)
                .put("isPlaying", player.getPlayWhenReady() && player.getPlaybackState() != ExoPlayer.STATE_ENDED)
                .put("hostName", name).put("sentAt", System.currentTimeMillis());
            send(topic(), "broadcast", new JSONObject().put("type", "broadcast").put("event", "playback_state").put("payload", payload));
        } catch (Exception ignored) {}
    }
    void apply(JSONObject value) {
        if (!owner) return;
        try { String songId = value.optString("songId"); if (songId.isEmpty()) return;
        double sentAt = value.optDouble("sentAt", System.currentTimeMillis());
        double current = value.optDouble("currentTime", 0);
        boolean shouldPlay = value.optBoolean("isPlaying");
        if (!Double.isFinite(current) || !Double.isFinite(sentAt)) return;
        // While playing, advance the target by the message's age (capped at 30 s).
        long target = (long) (Math.max(0, shouldPlay ? current + Math.min(30, Math.max(0, (System.currentTimeMillis() - sentAt) / 1000.0)) : current) * 1000);
        int index = -1; for (int i = 0; i < player.getMediaItemCount(); i++) if (songId.equals(player.getMediaItemAt(i).mediaId)) { index = i; break; }
        if (index < 0) {
            // A song missing from the local queue is loaded only if the message carries a track
            // whose id matches songId.
            JSONObject track = value.optJSONObject("track"); if (track == null || !songId.equals(track.optString("id"))) return;
            Uri audio = Uri.parse(track.optString("audioUrl"));
            // Only https addresses with a host and no user info are played.
            if (!"https".equals(audio.getScheme()) || audio.getHost() == null || audio.getUserInfo() != null) return;
            // Replaces the whole queue with this one item, starting at the target position.
            player.setMediaItem(new MediaItem.Builder().setMediaId(songId).setUri(audio)
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(track.optString("title", "Unknown track"))
                .setArtist(track.optString("artist", "JWV Music")).build()).build(), target);
            player.prepare();
        } else if (index != player.getCurrentMediaItemIndex() || Math.abs(player.getCurrentPosition() - target) > (shouldPlay ? 850 : 250))
            player.seekTo(index, target);
        if (player.getPlaybackState() == ExoPlayer.STATE_IDLE) player.prepare();
        player.setPlayWhenReady(shouldPlay);
        } catch (Exception ignored) {}
    }

    private void heartbeat() {
        // Keeps one room request in flight; the flag is cleared by that request's callback or by
        // clear.
        if (roomRequestPending) return;
        roomRequestPending = true; lastRoomHeartbeat = System.currentTimeMillis(); long epoch = generation;
        try {
            JSONObject body = new JSONObject().put("code", code).put("role", role).put("userId", userId).put("name", name)
                .put("activity", role.equals("host") && player.getPlayWhenReady());
            Request request = new Request.Builder().url("https://android.music-app.example/api/listen-along/rooms")
                .patch(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
            http.newCall(request).enqueue(new Callback() {
                public void onFailure(Call call, IOException e) { main.post(() -> { if (epoch == generation) roomRequestPending = false; }); }
                public void onResponse(Call call, Response response) {
                    // The body is closed at once because only the status code is used.
                    int status = response.code(); response.close();
                    main.post(() -> { if (epoch != generation) return; roomRequestPending = false;
                        // The room no longer exists on the server.
                        if (status == 404) { if (role.equals("listener") && owner) player.pause(); clear(); }
                    });
                }
            });
        } catch (Exception ignored) { roomRequestPending = false; }
    }
    /**
     * Releases the lock, invalidates pending callbacks, stops the tick, drops the socket and
     * empties the code so isActive turns false; name and base are kept.
     */
    void clear() {
        if (roomWake != null && roomWake.isHeld()) roomWake.release();
        generation++; stopped = true; joined = false; roomRequestPending = false; main.removeCallbacks(tick);
        if (socket != null) { socket.cancel(); socket = null; }
        code = ""; role = ""; userId = ""; publicKey = ""; latestState = null; player.setPauseAtEndOfMediaItems(false);
    }
    void close() {
        clear();
        // Unlike clear, this also cancels in-flight calls and shuts down the client's executor, so
        // it is meant to be the last call on this instance.
        http.dispatcher().cancelAll();
        http.connectionPool().evictAll();
        http.dispatcher().executorService().shutdown();
    }
}
