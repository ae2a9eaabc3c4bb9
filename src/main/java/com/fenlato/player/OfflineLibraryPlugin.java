/*
 * Lets the web app, when it is loaded from the configured HTTPS origin, download tracks into app
 * storage, list and remove them, attach artwork, and drive playback through a media session
 * controller. Every request enters through invoke on the UI thread. Navigation and playback are
 * handled there or on the main executor, file work runs one request at a time on the files
 * executor, and transfers run on the separate downloads executor. The jobs map holds live progress
 * records that snapshot prefers over saved JSON, while the cancelled set and connections map let
 * remove stop a transfer. Job records and metadata files are changed under the plugin's own
 * monitor.
 */
package com.fenlato.player;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.util.AtomicFile;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "OfflineLibrary")
public class OfflineLibraryPlugin extends Plugin {
    /**
     * Single thread, so list, download, remove, artwork and removePlaylist requests run one after
     * another in arrival order.
     */
    private final ExecutorService files = Executors.newSingleThreadExecutor();
    /**
     * Single thread, so tracks download one at a time and queued jobs wait behind the running one.
     */
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();
    /**
     * Keyed by track id and holding the very object download mutates; download compares identity
     * with jobs.get(id) to notice that remove or a later enqueue replaced or dropped its job.
     */
    private final Map<String, JSONObject> jobs = new ConcurrentHashMap<>();
    /**
     * Ids marked by remove; enqueue clears an id before scheduling it again.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    /**
     * Open connection per id, so remove can disconnect from the UI thread and make a blocked read
     * fail.
     */
    private final Map<String, HttpsURLConnection> connections = new ConcurrentHashMap<>();
    private ListenableFuture<MediaController> controllerFuture;

    @Override public void load() {
        // Connects asynchronously to PlaybackService; playback requests attach listeners to this
        // future instead of blocking.
        controllerFuture = new MediaController.Builder(getContext(), new SessionToken(getContext(), new ComponentName(getContext(), PlaybackService.class))).buildAsync();
    }
    // Released with the plugin, so a recreated activity leaves no session connection behind.
    @Override protected void handleOnDestroy() { MediaController.releaseFuture(controllerFuture); super.handleOnDestroy(); }

    /**
     * Creates the directory on every call; the mkdirs result is not checked.
     */
    File root() { File directory = new File(getContext().getFilesDir(), "offline-v1"); directory.mkdirs(); return directory; }
    /**
     * Ids must be 1–100 letters, digits, underscores or hyphens, so they cannot contain path
     * separators; for example "abc" with ".audio" gives offline-v1/abc.audio. Callers also use
     * this purely to validate an id.
     */
    File file(String id, String suffix) throws IOException { if (id == null || !id.matches("[a-zA-Z0-9_-]{1,100}")) throw new IOException("Invalid download ID."); return new File(root(), id + suffix); }
    /**
     * Reads in 8 KB chunks and fails as soon as the buffer passes 2,000,000 bytes, then decodes
     * the bytes as UTF-8 JSON.
     */
    JSONObject read(File target) throws Exception { try (InputStream input = new FileInputStream(target)) { ByteArrayOutputStream buffer = new ByteArrayOutputStream(); byte[] data = new byte[8192]; int read; while ((read = input.read(data)) != -1) { buffer.write(data, 0, read); if (buffer.size() > 2_000_000) throw new IOException("Download record is too large."); } return new JSONObject(buffer.toString("UTF-8")); } }
    /**
     * AtomicFile writes a new copy and swaps it in on finishWrite; on any failure failWrite
     * discards it, leaving the previous record intact.
     */
    void write(File target, JSONObject value) throws Exception { AtomicFile atomic = new AtomicFile(target); FileOutputStream output = atomic.startWrite(); try { output.write(value.toString().getBytes(StandardCharsets.UTF_8)); atomic.finishWrite(output); } catch (Exception exception) { atomic.failWrite(output); throw exception; } }
    // Accepts only non-empty audio files lying directly inside the offline directory.
    static boolean trustedLocal(Context context, Uri uri) { try { if (!"file".equals(uri.getScheme()) || uri.getPath() == null) return false; File base = new File(context.getFilesDir(), "offline-v1").getCanonicalFile(); File value = new File(uri.getPath()).getCanonicalFile(); return value.getParentFile().equals(base) && value.getName().matches("[a-zA-Z0-9_-]{1,100}\\.audio") && value.length() > 0; } catch (Exception ignored) { return false; } }
    // Only pages served from the app's own HTTPS origin may use this plugin.
    boolean trusted() { Uri current = Uri.parse(getBridge().getWebView().getUrl()); Uri app = Uri.parse("https://app.offline-player.example"); return "https".equals(current.getScheme()) && Objects.equals(current.getHost(), app.getHost()) && current.getPort() == app.getPort(); }
    /**
     * Results are delivered on the UI thread; a conversion failure becomes a rejection.
     */
    void resolve(PluginCall call, JSONObject value) { try { JSObject result = JSObject.fromJSONObject(value); getActivity().runOnUiThread(() -> call.resolve(result)); } catch (JSONException exception) { fail(call, exception); } }
    void fail(PluginCall call, Exception exception) { getActivity().runOnUiThread(() -> call.reject(exception.getMessage() == null ? "Offline operation failed." : exception.getMessage())); }

    /**
     * Hops to the UI thread because trusted reads the WebView URL, and WebView methods must be
     * called on the UI thread.
     */
    @PluginMethod public void invoke(PluginCall call) { getActivity().runOnUiThread(() -> invokeOnMain(call)); }
    private void invokeOnMain(PluginCall call) {
        if (!trusted()) { call.reject("Offline library requires the configured app origin."); return; }
        // A missing action becomes empty and ends in the unknown operation rejection.
        String action = call.getString("action", ""); JSObject args = call.getObject("args", new JSObject());
        // "open" loads the offline entry path, "online" the origin root; both resolve at once.
        if (action.equals("open") || action.equals("online")) { getBridge().getWebView().loadUrl("https://app.offline-player.example" + (action.equals("open") ? "/__jwv_offline/" : "")); call.resolve(); return; }
        if (Arrays.asList("play", "pause", "resume", "seek", "state").contains(action)) { playback(call, action, args); return; }
        // Stop a running download right away before its files are removed.
        if (action.equals("remove")) { String id = args.optString("id"); cancelled.add(id); HttpsURLConnection connection = connections.get(id); if (connection != null) connection.disconnect(); }
        // Everything else runs on the files executor, so the UI thread never touches storage here.
        files.execute(() -> {
            try {
                switch (action) {
                    case "list": resolve(call, snapshot()); break;
                    // Resolves with queued true even when every track was skipped as already
                    // present.
                    case "download": enqueue(args); resolve(call, new JSONObject().put("queued", true)); break;
                    // Dropping the job makes the running download's identity check fail; absent
                    // files are not an error, but an invalid id rejects through file.
                    case "remove": { String id = args.optString("id"); synchronized (this) { jobs.remove(id); for (String suffix : new String[]{".json", ".audio", ".part"}) { File target = file(id, suffix); if (target.exists() && !target.delete()) throw new IOException("Could not remove download."); } } resolve(call, new JSONObject().put("removed", true)); break; }
                    // Artwork must be a jpeg, png or webp base64 data URL of at most 500,000
                    // characters; the track's .json must already exist, and the live job is
                    // updated too so list shows it.
                    case "artwork": { String id = args.optString("id"), artwork = args.optString("artwork"); if (artwork.length() > 500_000 || !artwork.matches("data:image/(jpeg|png|webp);base64,[A-Za-z0-9+/=]+")) throw new IOException("Invalid artwork."); synchronized (this) { JSONObject record = read(file(id, ".json")); record.put("artwork", artwork); write(file(id, ".json"), record); JSONObject job = jobs.get(id); if (job != null) job.put("artwork", artwork); } resolve(call, new JSONObject()); break; }
                    // A missing playlist snapshot counts as success.
                    case "removePlaylist": { File target = file(args.optString("id"), ".playlist.json"); if (target.exists() && !target.delete()) throw new IOException("Could not remove playlist snapshot."); resolve(call, new JSONObject()); break; }
                    default: throw new IOException("Unknown offline operation.");
                }
            } catch (Exception exception) { fail(call, exception); }
        });
    }

    /**
     * Scans every .json file: playlist snapshots go to playlists, and each track record is
     * replaced by a copy of its live job if one exists. Otherwise it is ready when the audio
     * length equals the stored bytes, else an error. For example, bytes 4,000,000 with a
     * 4,000,000-byte audio file gives ready and adds 4,000,000 to the total; an empty audio file
     * gives error. Unreadable records are skipped silently.
     */
    synchronized JSONObject snapshot() throws Exception { JSONArray tracks = new JSONArray(), lists = new JSONArray(); long bytes = 0; File[] children = root().listFiles(); if (children != null) for (File child : children) if (child.getName().endsWith(".json")) try { JSONObject record = read(child); if (child.getName().endsWith(".playlist.json")) lists.put(record); else { String id = record.getString("id"); JSONObject job = jobs.get(id); long length = file(id, ".audio").length(); if (job != null) record = new JSONObject(job.toString()); else if (length > 0 && length == record.optLong("bytes")) record.put("status", "ready"); else record.put("status", "error").put("error", "Download interrupted. Tap Retry."); tracks.put(record); if (record.optString("status").equals("ready")) bytes += length; } } catch (Exception ignored) {} return new JSONObject().put("tracks", tracks).put("playlists", lists).put("bytes", bytes); }
    /**
     * Checks the count (1–1,000) and every id before writing anything, so one bad id rejects the
     * whole batch. Writes the playlist snapshot with ids in request order. Skips tracks already
     * queued or downloading, or complete on disk with matching size. Then writes the initial
     * record, registers the job, clears any cancel mark and schedules the transfer.
     */
    synchronized void enqueue(JSONObject args) throws Exception { JSONArray songs = args.optJSONArray("tracks"); if (songs == null || songs.length() == 0 || songs.length() > 1000) throw new IOException("Choose 1–1,000 songs."); JSONArray ids = new JSONArray(); for (int index = 0; index < songs.length(); index++) { String id = songs.getJSONObject(index).getString("id"); file(id, ".json"); ids.put(id); } JSONObject list = args.optJSONObject("playlist"); if (list != null) write(file(list.getString("id"), ".playlist.json"), new JSONObject().put("id", list.getString("id")).put("name", list.optString("name", "Playlist")).put("ids", ids)); for (int index = 0; index < songs.length(); index++) { JSONObject source = songs.getJSONObject(index); String id = source.getString("id"); JSONObject existing = jobs.get(id); if (existing != null && Arrays.asList("queued", "downloading").contains(existing.optString("status"))) continue; File metadata = file(id, ".json"); if (metadata.exists()) { JSONObject saved = read(metadata); if (saved.optLong("bytes") > 0 && saved.optLong("bytes") == file(id, ".audio").length()) continue; } JSONObject job = new JSONObject().put("id", id).put("title", bounded(source.optString("title", "Unknown track"), 300)).put("artist", bounded(source.optString("artist", "Offline Music"), 300)).put("lyrics", bounded(source.optString("lyrics"), 100_000)).put("artwork", bounded(source.optString("artwork"), 500_000)).put("status", "queued").put("received", 0); write(file(id, ".json"), job); jobs.put(id, job); cancelled.remove(id); downloads.execute(() -> download(id, job)); } }
    /**
     * Truncates to at most limit characters; a 350-character title keeps its first 300.
     */
    String bounded(String value, int limit) { return value.substring(0, Math.min(value.length(), limit)); }
    // Redirects are not followed; each track is capped at 512 MB and five minutes of transfer.
    void download(String id, JSONObject job) { HttpsURLConnection connection = null; try { if (cancelled.contains(id) || jobs.get(id) != job) return; synchronized (this) { job.put("status", "downloading"); } connection = (HttpsURLConnection) new URL("https://app.offline-player.example/api/download-song?id=" + Uri.encode(id) + "&delivery=native").openConnection(); connections.put(id, connection); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(20_000); connection.setReadTimeout(30_000); String type = connection.getContentType(); long total = connection.getContentLengthLong(); if (connection.getResponseCode() != 200 || type == null || !(type.startsWith("audio/") || type.startsWith("application/octet-stream"))) throw new IOException("Audio download failed."); if (total > 512L * 1024L * 1024L) throw new IOException("Track exceeds the 512 MB limit."); synchronized (this) { job.put("total", total); } long limit = System.currentTimeMillis() + 5 * 60_000L, bytes = 0; try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(file(id, ".part"))) { byte[] data = new byte[65536]; int read; while ((read = input.read(data)) != -1) { if (cancelled.contains(id) || jobs.get(id) != job || System.currentTimeMillis() > limit) throw new IOException("Download stopped. Tap Retry."); bytes += read; if (bytes > 512L * 1024L * 1024L) throw new IOException("Track exceeds the 512 MB limit."); output.write(data, 0, read); synchronized (this) { job.put("received", bytes); } } output.getFD().sync(); } if (bytes == 0 || (total > 0 && bytes != total)) throw new IOException("Download interrupted. Tap Retry."); synchronized (this) { if (cancelled.contains(id) || jobs.get(id) != job) return; if (!file(id, ".part").renameTo(file(id, ".audio"))) throw new IOException("Could not finish download."); job.put("bytes", bytes).put("mime", type).put("status", "ready"); write(file(id, ".json"), job); } } catch (Exception exception) { synchronized (this) { try { job.put("status", "error").put("error", exception.getMessage() == null ? "Download failed. Retry." : exception.getMessage()); } catch (Exception ignored) {} } } finally { connections.remove(id); if (connection != null) connection.disconnect(); try { file(id, ".part").delete(); } catch (Exception ignored) {} } }

    /**
     * Runs on the main executor once the controller has connected. For play, every id needs
     * complete audio or the whole request fails; artwork that fails to decode is ignored. The
     * start index is clamped, so index 5 with 3 items starts at 2 and a negative index starts at
     * 0. Seek converts seconds to milliseconds, so 12.5 becomes 12500, and negatives become 0.
     * State reports seconds, with negative values such as an unknown duration reported as 0.
     * Actions other than state resolve with an empty object.
     */
    void playback(PluginCall call, String action, JSONObject args) { controllerFuture.addListener(() -> { try { MediaController controller = controllerFuture.get(); JSONObject state = new JSONObject(); switch (action) { case "play": { JSONArray ids = args.getJSONArray("ids"); if (ids.length() == 0) throw new IOException("Choose downloaded songs."); List<MediaItem> items = new ArrayList<>(); for (int index = 0; index < ids.length(); index++) { String id = ids.getString(index); JSONObject record = read(file(id, ".json")); File audio = file(id, ".audio"); if (record.optLong("bytes") == 0 || audio.length() != record.optLong("bytes")) throw new IOException("Download is incomplete."); MediaMetadata.Builder metadata = new MediaMetadata.Builder().setTitle(record.optString("title")).setArtist(record.optString("artist")); String artwork = record.optString("artwork"); if (artwork.startsWith("data:image/") && artwork.contains(",")) try { metadata.setArtworkData(Base64.decode(artwork.substring(artwork.indexOf(',') + 1), Base64.DEFAULT), MediaMetadata.PICTURE_TYPE_FRONT_COVER); } catch (Exception ignored) {} items.add(new MediaItem.Builder().setMediaId(id).setUri(Uri.fromFile(audio)).setMediaMetadata(metadata.build()).build()); } controller.setShuffleModeEnabled(false); controller.setRepeatMode(Player.REPEAT_MODE_OFF); controller.setMediaItems(items, Math.max(0, Math.min(args.optInt("index"), items.size() - 1)), 0); controller.prepare(); controller.play(); break; } case "pause": controller.pause(); break; case "resume": controller.prepare(); controller.play(); break; case "seek": controller.seekTo(Math.max(0, (long)(args.optDouble("seconds") * 1000))); break; case "state": state.put("id", controller.getCurrentMediaItem() == null ? "" : controller.getCurrentMediaItem().mediaId).put("playing", controller.isPlaying()).put("position", Math.max(0, controller.getCurrentPosition()) / 1000.0).put("duration", Math.max(0, controller.getDuration()) / 1000.0); break; } resolve(call, state); } catch (Exception exception) { fail(call, exception); } }, ContextCompat.getMainExecutor(getContext())); }
}
