/*
 * Bridges Capacitor plugin calls from the web layer to a Media3 MediaController connected to the
 * PlaybackService session. Every plugin method goes through withController, which waits for the
 * asynchronously built controller and runs the action on the main executor. Queue commands first
 * turn the JS track list into MediaItems with parseQueue. Handoff and pause do not resolve at
 * once: they poll controller state on the main handler until the target state appears, a deadline
 * passes, or, for handoff, a newer generation supersedes them. Jam, effects and native-ownership
 * state are reached directly through PlaybackService.instance.
 */
package com.fenlato.player;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

@CapacitorPlugin(name = "NativeAudioPlayer")
public class NativeAudioPlayerPlugin extends Plugin {
    /**
     * Built in load and released and nulled in handleOnDestroy; while it is null, withController
     * rejects every call.
     */
    private ListenableFuture<MediaController> controllerFuture;
    /**
     * Handoff and pause polls are posted here, so they run on the main thread, the same thread as
     * the controller callbacks from withController.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Counter bumped by setQueue, prepareQueue, handoffQueue, pause and handleOnDestroy. A pending
     * confirmHandoff compares it with the value it captured: if handoffQueue captured 5 and pause
     * then bumps it to 6, the next poll resolves with cancelled.
     */
    private long handoffGeneration;
    /**
     * Reported by getState; it becomes "accepted", "accepted-paused" or "rejected" once a handoff
     * settles, and a cancelled handoff leaves it unchanged.
     */
    private String lastHandoffResult = "none";
    /**
     * With the 25 ms poll interval, this allows roughly 60 re-checks before a pause is reported as
     * timed out.
     */
    private static final long PAUSE_CONFIRM_TIMEOUT_MS = 1_500L;
    private static final long PAUSE_CONFIRM_POLL_MS = 25L;

    @Override
    public void load() {
        // The token targets the PlaybackService component, and buildAsync connects in the
        // background; every command waits on the resulting future.
        SessionToken token = new SessionToken(
            getContext(),
            new ComponentName(getContext(), PlaybackService.class)
        );
        controllerFuture = new MediaController.Builder(getContext(), token).buildAsync();
    }

    @PluginMethod
    public void configureJam(PluginCall call) {
        withController(call, controller -> {
            // Unlike syncJamState, this rejects when the service is not running, so the caller
            // learns that the Jam settings were not applied.
            if (PlaybackService.instance == null) {
                call.reject("Playback service unavailable");
                return;
            }
            // The whole call payload is passed through, and any exception it raises becomes a
            // rejection with a Jam-specific message.
            try {
                PlaybackService.instance.configureJam(call.getData());
                call.resolve();
            } catch (Exception error) {
                call.reject("Invalid Jam configuration", error);
            }
        });
    }

    @PluginMethod
    public void syncJamState(PluginCall call) {
        withController(call, controller -> {
            JSObject message = call.getData();
            // Jam sync messages are silently dropped when no service instance exists, and the call
            // still resolves.
            if (PlaybackService.instance != null) {
                PlaybackService.instance.syncJam(message);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void setAudioEffects(PluginCall call) {
        withController(call, controller -> {
            if (PlaybackService.instance == null) {
                call.reject("Playback service unavailable");
                return;
            }
            // Exceptions from configureEffects are not caught here; withController turns them into
            // its generic rejection.
            PlaybackService.instance.configureEffects(call.getData());
            call.resolve();
        });
    }

    @PluginMethod
    public void setVolume(PluginCall call) {
        withController(call, controller -> {
            JSObject message = call.getData();
            // A missing volume becomes 0.8. Finite values are clamped into 0..1, so 1.7 plays at
            // 1.0 and -0.2 at 0.
            double requested = message.optDouble("volume", 0.8d);
            if (!Double.isFinite(requested)) {
                call.reject("Invalid volume");
                return;
            }
            float volume = (float) Math.max(0d, Math.min(1d, requested));
            controller.setVolume(volume);
            call.resolve();
        });
    }

    @PluginMethod
    public void setQueue(PluginCall call) {
        // Parsing happens before waiting for the controller, so a bad queue is rejected
        // immediately; parseQueue has already rejected the call when it returns null.
        QueueRequest queue = parseQueue(call);
        if (queue == null) {
            return;
        }
        withController(call, controller -> {
            // Bumping the generation cancels any pending handoff confirmation. Only the items and
            // startIndex are applied, and playback starts at 0 ms; shuffle and repeat keep the
            // controller's current settings.
            handoffGeneration++;
            controller.setMediaItems(queue.mediaItems, queue.startIndex, 0);
            controller.prepare();
            controller.play();
            call.resolve();
        });
    }

    @PluginMethod
    public void prepareQueue(PluginCall call) {
        QueueRequest queue = parseQueue(call);
        if (queue == null) {
            return;
        }
        withController(call, controller -> {
            // The queue is not replaced while the controller intends to play or the service owns
            // playback; the call then resolves with prepared false instead of rejecting.
            boolean nativeOwnsPlayback = PlaybackService.instance != null && PlaybackService.instance.isNativeOwner();
            if (controller.getPlayWhenReady() || nativeOwnsPlayback) {
                JSObject notPrepared = new JSObject();
                notPrepared.put("prepared", false);
                call.resolve(notPrepared);
                return;
            }
            handoffGeneration++;
            // The sequence stops, loads the items at the requested position and pauses without
            // calling prepare, so nothing buffers yet. A later handoffQueue with the same queue
            // prepares it through its idle check.
            controller.stop();
            controller.setMediaItems(queue.mediaItems, queue.startIndex, queue.positionMs);
            controller.setShuffleModeEnabled(queue.shuffle);
            controller.setRepeatMode(queue.repeatMode);
            controller.pause();
            JSObject prepared = new JSObject();
            prepared.put("prepared", true);
            call.resolve(prepared);
        });
    }

    @PluginMethod
    public void handoffQueue(PluginCall call) {
        QueueRequest queue = parseQueue(call);
        if (queue == null) {
            return;
        }
        withController(call, controller -> {
            // Pre-increment both invalidates older confirmations and captures this handoff's own
            // generation.
            long generation = ++handoffGeneration;
            // Effects are applied only when the payload carries an "effects" key; the whole
            // payload is passed to configureEffects.
            if (PlaybackService.instance != null && call.getData().has("effects")) {
                PlaybackService.instance.configureEffects(call.getData());
            }
            // When the same items with the same URIs are already loaded, only a seek is needed,
            // which keeps any buffered media. prepare runs only if the player is idle, as after
            // prepareQueue.
            if (queueMatches(controller, queue)) {
                controller.seekTo(queue.startIndex, queue.positionMs);
                controller.setShuffleModeEnabled(queue.shuffle);
                controller.setRepeatMode(queue.repeatMode);
                if (controller.getPlaybackState() == Player.STATE_IDLE) controller.prepare();
            } else {
                controller.setMediaItems(queue.mediaItems, queue.startIndex, queue.positionMs);
                controller.setShuffleModeEnabled(queue.shuffle);
                controller.setRepeatMode(queue.repeatMode);
                controller.prepare();
            }
            // playWhenReady defaults to true when it is absent.
            boolean playWhenReady = Boolean.TRUE.equals(call.getBoolean("playWhenReady", true));
            double requested = call.getData().optDouble("volume", 0.8d);
            // A non-finite volume falls back to 0.8 here, where setVolume would reject it; the
            // result is then clamped into 0..1.
            controller.setVolume((float) Math.max(0d, Math.min(1d, Double.isFinite(requested) ? requested : 0.8d)));
            controller.setPlayWhenReady(playWhenReady);
            // The expected item is the one at the clamped startIndex. The deadline is 2 seconds
            // from now, on the same monotonic clock the polls read.
            confirmHandoff(call, controller, queue.mediaItems.get(queue.startIndex).mediaId, generation, SystemClock.elapsedRealtime() + 2_000L);
        });
    }

    // Polls until the expected item is buffering or ready, the handoff is superseded, or the deadline passes.
    private void confirmHandoff(PluginCall call, MediaController controller, String expectedMediaId, long generation, long deadline) {
        // A superseded handoff resolves rather than rejects, and leaves lastHandoffResult and
        // native ownership for the newer request to set.
        if (generation != handoffGeneration) {
            JSObject cancelled = new JSObject();
            cancelled.put("cancelled", true);
            cancelled.put("playWhenReady", false);
            call.resolve(cancelled);
            return;
        }
        // Checks run in this order: disconnect, then player error, then empty queue, then the
        // success test, and the deadline last. A player error therefore fails at once, even well
        // before the deadline.
        String failure = null;
        if (!controller.isConnected()) {
            failure = "Native audio session disconnected";
        } else if (controller.getPlayerError() != null) {
            failure = "Native audio could not load this track";
        } else if (controller.getMediaItemCount() == 0) {
            failure = "Native audio queue is empty";
        } else {
            MediaItem current = controller.getCurrentMediaItem();
            int state = controller.getPlaybackState();
            // Success needs the current item's id to equal the expected one and the state to be
            // buffering or ready; idle or ended keeps polling. The result reports the controller's
            // actual playWhenReady, not the requested one.
            if (current != null && expectedMediaId.equals(current.mediaId) && (state == Player.STATE_BUFFERING || state == Player.STATE_READY)) {
                if (PlaybackService.instance != null) {
                    PlaybackService.instance.nativeOwner(true);
                }
                boolean playWhenReady = controller.getPlayWhenReady();
                lastHandoffResult = playWhenReady ? "accepted" : "accepted-paused";
                JSObject accepted = new JSObject();
                accepted.put("playWhenReady", playWhenReady);
                call.resolve(accepted);
                return;
            }
            // Because the deadline is checked after the success test, a handoff that becomes
            // accepted on the final poll still succeeds.
            if (SystemClock.elapsedRealtime() >= deadline) {
                failure = "Native audio queue was not accepted";
            }
        }
        if (failure != null) {
            lastHandoffResult = "rejected";
            // On failure, playback is paused if still connected and native ownership is cleared,
            // so the web side can take over.
            if (controller.isConnected()) controller.pause();
            if (PlaybackService.instance != null) {
                PlaybackService.instance.nativeOwner(false);
            }
            call.reject(failure);
            return;
        }
        // The same arguments are re-posted every 50 ms, which gives about 40 polls within the 2
        // second deadline.
        mainHandler.postDelayed(() -> confirmHandoff(call, controller, expectedMediaId, generation, deadline), 50L);
    }

    /**
     * Rejects the call itself and returns null on any problem, so callers only need to return.
     */
    private QueueRequest parseQueue(PluginCall call) {
        JSArray items = call.getArray("items");
        // Negative indexes become 0 here and overlarge ones are clamped below: with 3 items,
        // startIndex 9 becomes 2 and -4 becomes 0.
        int startIndex = Math.max(0, call.getInt("startIndex", 0));
        if (items == null || items.length() == 0) {
            call.reject("At least one track is required.");
            return null;
        }
        List<MediaItem> mediaItems = new ArrayList<>();
        try {
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                // Missing ids default to the item's position, so the third item becomes "2";
                // duplicate ids are accepted as they are.
                String id = item.optString("id", String.valueOf(index));
                String audioUrl = item.optString("audioUrl", "");
                // A single audio URL without an https scheme and a host rejects the entire queue.
                if (!isTrustedHttpsUrl(audioUrl)) {
                    call.reject("Every track must use a valid HTTPS audio URL.");
                    return null;
                }
                MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                    .setTitle(item.optString("title", "Unknown track"))
                    .setArtist(item.optString("artist", "Example Label"));
                // Artwork that fails the same check is simply omitted instead of rejecting the
                // track.
                String artworkUrl = item.optString("artworkUrl", "");
                if (isTrustedHttpsUrl(artworkUrl)) {
                    metadata.setArtworkUri(Uri.parse(artworkUrl));
                }
                // The playable URI comes from OfflineMedia.nativeUri; getState maps it back with
                // OfflineMedia.webUri when it reports the queue.
                mediaItems.add(new MediaItem.Builder()
                    .setMediaId(id)
                    .setUri(OfflineMedia.nativeUri(getContext(), audioUrl))
                    .setMediaMetadata(metadata.build())
                    .build());
            }
        } catch (Exception error) {
            // Covers, for example, an array element that is not a JSON object.
            call.reject("The playback queue is invalid.", error);
            return null;
        }
        return new QueueRequest(
            mediaItems,
            Math.min(startIndex, mediaItems.size() - 1),
            readPositionMs(call),
            Boolean.TRUE.equals(call.getBoolean("shuffle", false)),
            repeatMode(call.getString("repeat", "off"))
        );
    }

    /**
     * True only when the count, each id in order and each URI all match; a loaded item without a
     * local configuration counts as a mismatch.
     */
    private boolean queueMatches(MediaController controller, QueueRequest queue) {
        if (controller.getMediaItemCount() != queue.mediaItems.size()) return false;
        for (int index = 0; index < queue.mediaItems.size(); index++) {
            if (!queue.mediaItems.get(index).mediaId.equals(controller.getMediaItemAt(index).mediaId)) return false;
            MediaItem.LocalConfiguration existing = controller.getMediaItemAt(index).localConfiguration;
            if (existing == null || !Objects.equals(existing.uri, queue.mediaItems.get(index).localConfiguration.uri)) return false;
        }
        return true;
    }

    @PluginMethod
    public void play(PluginCall call) {
        withController(call, controller -> {
            // Unlike pause, this neither bumps the handoff generation nor changes native
            // ownership.
            controller.play();
            call.resolve();
        });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        withController(call, controller -> {
            // Cancels any pending handoff confirmation and drops native ownership before pausing,
            // so a late handoff poll cannot claim playback again.
            handoffGeneration++;
            if (PlaybackService.instance != null) {
                PlaybackService.instance.nativeOwner(false);
            }
            pauseAndConfirm(call, controller);
        });
    }

    private void pauseAndConfirm(PluginCall call, MediaController controller) {
        // Shared by the success path and rejectPauseConfirmation, so the call is resolved or
        // rejected exactly once.
        AtomicBoolean settled = new AtomicBoolean(false);
        long deadline = SystemClock.elapsedRealtime() + PAUSE_CONFIRM_TIMEOUT_MS;
        Runnable poll = new Runnable() {
            @Override
            public void run() {
                if (settled.get()) return;
                try {
                    if (!controller.isConnected()) {
                        rejectPauseConfirmation(call, settled, "The native audio session disconnected before pause was confirmed.", null);
                        return;
                    }
                    boolean playing = controller.isPlaying();
                    boolean playWhenReady = controller.getPlayWhenReady();
                    // Counts as paused only when the player is neither playing nor intending to
                    // play; buffering with playWhenReady still true keeps polling.
                    if (!playing && !playWhenReady) {
                        if (settled.compareAndSet(false, true)) {
                            JSObject paused = new JSObject();
                            paused.put("paused", true);
                            paused.put("isPlaying", false);
                            paused.put("playWhenReady", false);
                            call.resolve(paused);
                        }
                        return;
                    }
                    if (SystemClock.elapsedRealtime() >= deadline) {
                        rejectPauseConfirmation(call, settled, "Timed out waiting for native audio to pause.", null);
                        return;
                    }
                    // postDelayed returns false when the looper is exiting, and the call is then
                    // rejected rather than left pending.
                    if (!mainHandler.postDelayed(this, PAUSE_CONFIRM_POLL_MS)) {
                        rejectPauseConfirmation(call, settled, "The native audio pause confirmation could not be scheduled.", null);
                    }
                } catch (Exception error) {
                    rejectPauseConfirmation(call, settled, "The native audio pause state could not be confirmed.", error);
                }
            }
        };
        try {
            if (!controller.isConnected()) {
                rejectPauseConfirmation(call, settled, "The native audio session is disconnected.", null);
                return;
            }
            // pause is issued once; the poll only observes the result and never re-sends it.
            controller.pause();
            // The first check is queued instead of run inline, which gives the controller a chance
            // to report the paused state first.
            if (!mainHandler.post(poll)) {
                rejectPauseConfirmation(call, settled, "The native audio pause confirmation could not be scheduled.", null);
            }
        } catch (Exception error) {
            rejectPauseConfirmation(call, settled, "The native audio player could not pause.", error);
        }
    }

    /**
     * The first outcome wins; later rejections, and the success path, become no-ops.
     */
    private void rejectPauseConfirmation(PluginCall call, AtomicBoolean settled, String message, Exception error) {
        if (!settled.compareAndSet(false, true)) return;
        if (error == null) call.reject(message);
        else call.reject(message, error);
    }

    @PluginMethod
    public void seekTo(PluginCall call) {
        // Read before waiting on the controller; a missing or invalid position becomes 0, so the
        // seek goes to the track start.
        long positionMs = readPositionMs(call);
        withController(call, controller -> {
            controller.seekTo(positionMs);
            call.resolve();
        });
    }

    @PluginMethod
    public void next(PluginCall call) {
        withController(call, controller -> {
            // At the end of the queue this does nothing and still resolves.
            if (controller.hasNextMediaItem()) {
                controller.seekToNextMediaItem();
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void previous(PluginCall call) {
        withController(call, controller -> {
            // Six seconds into a track, previous restarts it. At two seconds it moves to the
            // previous item, and on the first item it restarts instead.
            if (controller.getCurrentPosition() > 4_000) {
                controller.seekTo(0);
            } else if (controller.hasPreviousMediaItem()) {
                controller.seekToPreviousMediaItem();
            } else {
                controller.seekTo(0);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void setShuffle(PluginCall call) {
        // A missing flag disables shuffle.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        withController(call, controller -> {
            controller.setShuffleModeEnabled(enabled);
            call.resolve();
        });
    }

    @PluginMethod
    public void setRepeat(PluginCall call) {
        // Any value other than "one" or "all", including a missing one, turns repeat off.
        int mode = repeatMode(call.getString("mode", "off"));
        withController(call, controller -> {
            controller.setRepeatMode(mode);
            call.resolve();
        });
    }

    @PluginMethod
    public void getState(PluginCall call) {
        withController(call, controller -> {
            JSObject result = new JSObject();
            MediaItem current = controller.getCurrentMediaItem();
            // The intent to play counts if either the controller wants to play or the service has
            // a persisted play intent.
            boolean hasPersistedPlayIntent = PlaybackService.hasPersistedPlayIntent(getContext());
            boolean intendedToPlay = controller.getPlayWhenReady() || hasPersistedPlayIntent;
            JSArray queue = new JSArray();
            // The queue is rebuilt from the controller's items with the same title and artist
            // fallbacks that parseQueue uses, so the web side can compare it with its own list.
            for (int index = 0; index < controller.getMediaItemCount(); index++) {
                MediaItem item = controller.getMediaItemAt(index);
                MediaItem.LocalConfiguration playback = item.localConfiguration;
                JSObject entry = new JSObject();
                entry.put("id", item.mediaId);
                entry.put("title", stringValue(item.mediaMetadata.title, "Unknown track"));
                entry.put("artist", stringValue(item.mediaMetadata.artist, "Example Label"));
                entry.put("audioUrl", playback != null && playback.uri != null
                    ? OfflineMedia.webUri(getContext(), playback.uri)
                    : "");
                entry.put("artworkUrl", item.mediaMetadata.artworkUri == null ? "" : item.mediaMetadata.artworkUri.toString());
                queue.put(entry);
            }
            // Constant capability flags that tell the web layer which features this native side
            // supports.
            result.put("effectsSupport", 1);
            result.put("bufferingHandoffSupport", 1);
            // audioEffects is present only while the service is running.
            if (PlaybackService.instance != null) {
                result.put("audioEffects", PlaybackService.instance.effectsState());
            }
            result.put("jamSupport", 1);
            result.put("nativeOwner", PlaybackService.instance != null && PlaybackService.instance.isNativeOwner());
            result.put("jamConnected", PlaybackService.instance != null && PlaybackService.instance.isJamConnected());
            result.put("volume", controller.getVolume());
            result.put("currentId", current == null ? "" : current.mediaId);
            result.put("currentIndex", controller.getCurrentMediaItemIndex());
            result.put("isPlaying", controller.isPlaying());
            result.put("playWhenReady", controller.getPlayWhenReady());
            result.put("lastHandoffResult", lastHandoffResult);
            // The error code is null when the player has no error.
            result.put("playerErrorCode", controller.getPlayerError() == null ? null : controller.getPlayerError().errorCode);
            result.put("shouldPlay", intendedToPlay);
            // Adoptable means a current item exists and it is either playing or meant to play.
            result.put("adoptable", current != null && (controller.isPlaying() || intendedToPlay));
            // Both values are clamped at 0, so an unknown duration, which Media3 reports as a
            // negative constant, is sent as 0.
            result.put("positionMs", Math.max(0, controller.getCurrentPosition()));
            result.put("durationMs", Math.max(0, controller.getDuration()));
            result.put("playbackState", controller.getPlaybackState());
            result.put("queueCount", controller.getMediaItemCount());
            result.put("queue", queue);
            result.put("seekable", controller.isCurrentMediaItemSeekable());
            result.put("seekCommandAvailable", controller.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM));
            result.put("mediaItemSeekCommandAvailable", controller.isCommandAvailable(Player.COMMAND_SEEK_TO_MEDIA_ITEM));
            result.put("shuffle", controller.getShuffleModeEnabled());
            result.put("repeatMode", controller.getRepeatMode());
            call.resolve(result);
        });
    }

    /**
     * Trims the text and returns the fallback for null or blank values, so a title of "  " shows
     * "Unknown track".
     */
    private String stringValue(CharSequence value, String fallback) {
        if (value == null) return fallback;
        String text = value.toString().trim();
        return text.isEmpty() ? fallback : text;
    }

    private boolean isTrustedHttpsUrl(String value) {
        if (value == null || value.isEmpty()) return false;
        Uri uri = Uri.parse(value);
        return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
    }

    /**
     * Only JSON numbers count; a string such as "5000", NaN or a non-positive value gives 0.
     * Fractions are truncated, so 1234.9 becomes 1234.
     */
    private long readPositionMs(PluginCall call) {
        Object raw = call.getData().opt("positionMs");
        if (!(raw instanceof Number)) return 0L;
        double value = ((Number) raw).doubleValue();
        if (!Double.isFinite(value) || value <= 0) return 0L;
        return (long) Math.min(value, Long.MAX_VALUE);
    }

    /**
     * Maps the web names to Media3 repeat constants; null and unknown strings give off.
     */
    private int repeatMode(String value) {
        if ("one".equals(value)) return Player.REPEAT_MODE_ONE;
        if ("all".equals(value)) return Player.REPEAT_MODE_ALL;
        return Player.REPEAT_MODE_OFF;
    }

    /**
     * A parsed queue whose startIndex is already within the bounds of mediaItems, so
     * confirmHandoff can index the list directly.
     */
    private static class QueueRequest {
        final List<MediaItem> mediaItems;
        final int startIndex;
        final long positionMs;
        final boolean shuffle;
        final int repeatMode;

        QueueRequest(List<MediaItem> mediaItems, int startIndex, long positionMs, boolean shuffle, int repeatMode) {
            this.mediaItems = mediaItems;
            this.startIndex = startIndex;
            this.positionMs = positionMs;
            this.shuffle = shuffle;
            this.repeatMode = repeatMode;
        }
    }

    private interface ControllerAction {
        void run(MediaController controller);
    }

    /**
     * Only exceptions thrown while the action itself runs are caught here; work the action
     * schedules later settles the call on its own.
     */
    private void withController(PluginCall call, ControllerAction action) {
        if (controllerFuture == null) {
            call.reject("The audio player is unavailable.");
            return;
        }
        Futures.addCallback(controllerFuture, new FutureCallback<MediaController>() {
            @Override
            public void onSuccess(MediaController controller) {
                if (controller == null) {
                    call.reject("The audio player is unavailable.");
                    return;
                }
                try {
                    action.run(controller);
                } catch (Exception error) {
                    call.reject("The audio player could not complete that action.", error);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // reject expects an Exception, so a non-Exception Throwable is wrapped.
                call.reject("The audio player is unavailable.", error instanceof Exception ? (Exception) error : new Exception(error));
            }
        }, ContextCompat.getMainExecutor(getContext()));
    }

    @Override
    protected void handleOnDestroy() {
        // Cancels pending handoff polls. Releasing and nulling the future makes any later call
        // reject as unavailable.
        handoffGeneration++;
        if (controllerFuture != null) {
            MediaController.releaseFuture(controllerFuture);
            controllerFuture = null;
        }
        super.handleOnDestroy();
    }
}
