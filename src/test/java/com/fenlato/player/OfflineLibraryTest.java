/*
 * Drives the OfflineLibrary plugin through its invoke action and checks the results through list,
 * the files under offline-v1, and OfflineMedia URLs fetched with host.request. Five-second tones
 * a1 and b2 are created before every test. Downloads run in the background, so most tests call
 * settled to idle the host until no track is queued or downloading. The tests cover batch
 * validation, truncated files, removal, artwork, local playback, navigation with its origin check,
 * and HTTP range answers.
 */
package com.fenlato.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** OfflineLibrary.invoke and OfflineMedia jobs, downloading tones from the app-server stub. */
public class OfflineLibraryTest extends AppTestBase {
  @Before public void tones() throws Exception { Host.tone("a1", 5, 440); Host.tone("b2", 5, 660); }

  /**
   * Wraps action and args in the plugin's {action, args} envelope; args is spliced in raw, so
   * callers pass JSON text.
   */
  private JSONObject invoke(String action, String args) throws Exception {
    return ok("OfflineLibrary", "invoke", "{\"action\":\"" + action + "\",\"args\":" + args + "}");
  }

  /** Lists until no track is queued or downloading. */
  private JSONObject settled() throws Exception {
    JSONObject list = invoke("list", "{}");
    // Polls at most 100 times with 100 ms idles, about ten seconds; the regex matches any track in
    // the serialized list whose status is still queued or downloading.
    for (int i = 0; i < 100 && list.toString().matches(".*\"status\":\"(queued|downloading)\".*"); i++) { host.idle(100); list = invoke("list", "{}"); }
    return list;
  }

  /**
   * Downloads live in offline-v1 under the app's files folder, as ID.json, ID.audio and ID.part.
   */
  private static File offline(String name) { return new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "offline-v1"), name); }

  @Test
  public void downloadFetchesEachTrackAndRejectsABadBatchWhole() throws Exception {
    // One bad id (../x) fails the whole batch, so the list that follows is still empty even though
    // a1 was valid.
    assertEquals("Invalid download ID.", rejected("OfflineLibrary", "invoke", "{\"action\":\"download\",\"args\":{\"tracks\":[{\"id\":\"a1\"},{\"id\":\"../x\"}]}}"));
    assertEquals(0, invoke("list", "{}").getJSONArray("tracks").length());
    // nope has no tone file, so the app-server stub answers 404; it still gets an entry, ending in
    // error.
    invoke("download", "{\"tracks\":[{\"id\":\"a1\",\"title\":\"A\"},{\"id\":\"b2\"},{\"id\":\"nope\"}],\"playlist\":{\"id\":\"p1\",\"name\":\"Mix\"}}");
    JSONObject list = settled();
    JSONArray tracks = list.getJSONArray("tracks");
    assertEquals(3, tracks.length());
    long bytes = 0;
    for (int i = 0; i < 3; i++) {
      JSONObject track = tracks.getJSONObject(i);
      assertEquals(track.getString("id"), track.getString("id").equals("nope") ? "error" : "ready", track.getString("status"));
      if (track.getString("status").equals("ready")) { assertEquals("audio/wav", track.getString("mime")); bytes += track.getLong("bytes"); }
    }
    // Only the two ready tracks count: 2 × (44 + 5 × 44100 × 4) = 2 × 882044 = 1764088 bytes. The
    // list total must equal this sum.
    assertEquals(2 * (44 + 5 * 44100 * 4), bytes);
    assertEquals(bytes, list.getLong("bytes"));
    // The playlist keeps every requested id in order, including the failed one.
    assertEquals("[\"a1\",\"b2\",\"nope\"]", list.getJSONArray("playlists").getJSONObject(0).getJSONArray("ids").toString());
    // Downloading a1 again leaves its stored entry alone, so the first title, A, is still listed.
    invoke("download", "{\"tracks\":[{\"id\":\"a1\",\"title\":\"Again\"}]}");
    assertTrue(settled().toString().contains("\"title\":\"A\""));
  }

  @Test
  public void listShowsAnInterruptedDownloadAsAnError() throws Exception {
    invoke("download", "{\"tracks\":[{\"id\":\"a1\"}]}");
    settled();
    host.stop();
    // Cuts a1.audio to 1000 bytes while the host is stopped, so on start the library finds a
    // truncated file.
    try (RandomAccessFile audio = new RandomAccessFile(offline("a1.audio"), "rw")) { audio.setLength(1000); }
    host.start();
    JSONObject list = invoke("list", "{}");
    assertEquals("error", list.getJSONArray("tracks").getJSONObject(0).getString("status"));
    // An error track adds nothing to the byte total, and both play and the media URL refuse it.
    assertEquals(0, list.getLong("bytes"));
    assertEquals("Download is incomplete.", rejected("OfflineLibrary", "invoke", "{\"action\":\"play\",\"args\":{\"ids\":[\"a1\"]}}"));
    assertEquals("404", host.request(OfflineMedia.PREFIX + "a1", null).substring(0, 3));
  }

  @Test
  public void removeDeletesATrackAndRemovePlaylistOnlyItsSnapshot() throws Exception {
    // A 300-second tone keeps big downloading past the 30 ms idle, so remove acts on it
    // mid-download.
    Host.tone("big", 300, 440);
    invoke("download", "{\"tracks\":[{\"id\":\"a1\"},{\"id\":\"big\"}],\"playlist\":{\"id\":\"p1\"}}");
    host.idle(30);
    invoke("remove", "{\"id\":\"big\"}");
    settled();
    invoke("removePlaylist", "{\"id\":\"p1\"}");
    JSONObject list = invoke("list", "{}");
    assertEquals(0, list.getJSONArray("playlists").length());
    assertEquals(1, list.getJSONArray("tracks").length());
    // Gives background work time to finish, then checks that none of big's metadata, audio or
    // partial files remain.
    host.idle(1000);
    for (String suffix : new String[]{".json", ".audio", ".part"}) assertFalse(offline("big" + suffix).exists());
    invoke("remove", "{\"id\":\"a1\"}");
    assertEquals(0, invoke("list", "{}").getJSONArray("tracks").length());
    assertFalse(offline("a1.audio").exists());
  }

  @Test
  public void artworkIsStoredOnADownloadedTrack() throws Exception {
    invoke("download", "{\"tracks\":[{\"id\":\"a1\"}]}");
    settled();
    // A base64 PNG data URL is accepted. The text/html data URL below is rejected and leaves the
    // PNG in place.
    invoke("artwork", "{\"id\":\"a1\",\"artwork\":\"data:image/png;base64,iVBORw0KGgo=\"}");
    assertEquals("Invalid artwork.", rejected("OfflineLibrary", "invoke", "{\"action\":\"artwork\",\"args\":{\"id\":\"a1\",\"artwork\":\"data:text/html;base64,PGI+\"}}"));
    assertEquals("data:image/png;base64,iVBORw0KGgo=", settled().getJSONArray("tracks").getJSONObject(0).getString("artwork"));
  }

  @Test
  public void playPauseResumeSeekAndStatePlayTheLocalFiles() throws Exception {
    invoke("download", "{\"tracks\":[{\"id\":\"a1\"},{\"id\":\"b2\"}]}");
    settled();
    // index 5 is past the two ids, so playback starts on the last one, b2.
    invoke("play", "{\"ids\":[\"a1\",\"b2\"],\"index\":5}");
    JSONObject state = awaitPlaying();
    assertTrue(state.getJSONArray("queue").getJSONObject(1).getString("audioUrl").equals(OfflineMedia.PREFIX + "b2"));
    assertEquals("b2", invoke("state", "{}").getString("id"));
    invoke("pause", "{}");
    host.idle(200);
    // Seeking while paused sets the position to 2.5 s without resuming; duration 5.0 matches the
    // five-second tone.
    invoke("seek", "{\"seconds\":2.5}");
    state = invoke("state", "{}");
    assertFalse(state.getBoolean("playing"));
    assertEquals(2.5, state.getDouble("position"), 0);
    assertEquals(5.0, state.getDouble("duration"), 0);
    invoke("resume", "{}");
    awaitPlaying();
    assertTrue(invoke("state", "{}").getBoolean("playing"));
  }

  @Test
  public void openAndOnlineNavigateAndOtherOriginsAreRefused() throws Exception {
    invoke("open", "{}");
    // open loads the offline page under the app origin, and online returns to the origin itself.
    // After the WebView leaves for another origin, list is refused.
    assertEquals("https://app.offline-player.example/__jwv_offline/", host.bridge().getWebView().getUrl());
    invoke("online", "{}");
    assertEquals("https://app.offline-player.example", host.bridge().getWebView().getUrl());
    host.bridge().getWebView().loadUrl("https://other.example/");
    assertEquals("Offline library requires the configured app origin.", rejected("OfflineLibrary", "invoke", "{\"action\":\"list\"}"));
  }

  @Test
  public void offlineMediaServesDownloadsWithRangesAndToThePlayer() throws Exception {
    invoke("download", "{\"tracks\":[{\"id\":\"a1\"}]}");
    settled();
    long length = offline("a1.audio").length();
    // host.request answers as "status type ... bytes=N"; a plain GET is 200 with the file's whole
    // length.
    assertTrue(host.request(OfflineMedia.PREFIX + "a1", null).matches("200 audio/wav .*bytes=" + length));
    String partial = host.request(OfflineMedia.PREFIX + "a1", "bytes=0-99");
    // bytes=0-99 is inclusive: 206, Content-Range 0-99/length, 100 bytes.
    assertTrue(partial, partial.startsWith("206 ") && partial.contains("Content-Range=bytes 0-99/" + length) && partial.endsWith("bytes=100"));
    // A suffix range takes the last 200 bytes, from length-200 to length-1. A range starting at
    // length is past the end and gets 416.
    assertTrue(host.request(OfflineMedia.PREFIX + "a1", "bytes=-200").contains("bytes " + (length - 200) + "-" + (length - 1) + "/" + length));
    assertTrue(host.request(OfflineMedia.PREFIX + "a1", "bytes=" + length + "-").startsWith("416 "));
    assertTrue(host.request(OfflineMedia.PREFIX + "zz", null).startsWith("404 "));
    // The player's queue accepts the OfflineMedia URL and reports it back unchanged.
    ok("NativeAudioPlayer", "setQueue", "{\"items\":[{\"id\":\"a1\",\"audioUrl\":\"" + OfflineMedia.PREFIX + "a1\"}]}");
    assertEquals(OfflineMedia.PREFIX + "a1", awaitPlaying().getJSONArray("queue").getJSONObject(0).getString("audioUrl"));
  }
}
