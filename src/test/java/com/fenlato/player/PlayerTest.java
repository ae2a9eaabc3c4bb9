/*
 * Drives NativeAudioPlayer through ok and rejected calls and reads results back through state. It
 * covers queue validation, staged and handed-off queues, transport, shuffle and repeat, volume,
 * restore after a restart, and the media notification. Three 30-second tones, t1, t2 and t3, are
 * created before each test and fetched over HTTPS from the app-server stub through URL.
 * playbackState and repeatMode follow Media3 Player numbering: 1 is idle, and repeat 0, 1 and 2
 * are off, one and all.
 */
package com.fenlato.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** NativeAudioPlayer and PlaybackService jobs, on tones served over HTTPS by the app-server stub. */
public class PlayerTest extends AppTestBase {
  /**
   * Each item's audioUrl is this prefix plus its id; the app-server stub answers it with that id's
   * tone file.
   */
  private static final String URL = "https://app.offline-player.example/api/download-song?delivery=native&id=";

  @Before public void tones() throws Exception { for (String id : new String[]{"t1", "t2", "t3"}) Host.tone(id, 30, 440); }

  /**
   * Builds a queue body from ids. extra is pasted right after the items array, so it must be empty
   * or begin with a comma, e.g. ,"startIndex":1.
   */
  private static String queue(String extra, String... ids) {
    StringBuilder items = new StringBuilder();
    for (String id : ids) items.append(items.length() == 0 ? "" : ",").append("{\"id\":\"").append(id).append("\",\"audioUrl\":\"").append(URL).append(id).append("\"}");
    return "{\"items\":[" + items + "]" + extra + "}";
  }

  @Test
  public void setQueuePlaysTheClampedStartItemAndRejectsBadInput() throws Exception {
    // Both bad inputs are refused as a whole: an empty list, and a list where only the second item
    // uses plain http. The queue stays empty.
    assertEquals("At least one track is required.", rejected("NativeAudioPlayer", "setQueue", "{\"items\":[]}"));
    assertEquals("Every track must use a valid HTTPS audio URL.", rejected("NativeAudioPlayer", "setQueue",
        "{\"items\":[{\"id\":\"a\",\"audioUrl\":\"" + URL + "a\"},{\"id\":\"b\",\"audioUrl\":\"http://app.offline-player.example/b\"}]}"));
    assertEquals(0, state().getInt("queueCount"));
    // startIndex 7 is past three items and clamps to the last, t3. The title "  One " is trimmed,
    // and the item without metadata gets the Unknown track and Example Label defaults.
    ok("NativeAudioPlayer", "setQueue", "{\"items\":[{\"id\":\"t1\",\"audioUrl\":\"" + URL + "t1\",\"title\":\"  One \",\"artist\":\"Band\"},"
        + "{\"id\":\"t2\",\"audioUrl\":\"" + URL + "t2\"},{\"id\":\"t3\",\"audioUrl\":\"" + URL + "t3\"}],\"startIndex\":7,\"positionMs\":5000}");
    JSONObject state = awaitPlaying();
    assertEquals("t3", state.getString("currentId"));
    assertEquals(3, state.getInt("queueCount"));
    JSONArray queue = state.getJSONArray("queue");
    assertEquals("One", queue.getJSONObject(0).getString("title"));
    assertEquals("Band", queue.getJSONObject(0).getString("artist"));
    assertEquals("Unknown track", queue.getJSONObject(1).getString("title"));
    assertEquals("Example Label", queue.getJSONObject(1).getString("artist"));
    assertEquals(URL + "t2", queue.getJSONObject(1).getString("audioUrl"));
  }

  @Test
  public void prepareQueueStagesPausedUnlessSomethingPlaysOrNativeOwnsPlayback() throws Exception {
    // With nothing playing, prepareQueue stages index 1 at 1234 ms, idle and not set to play, and
    // keeps shuffle and repeat all (2).
    JSONObject prepared = ok("NativeAudioPlayer", "prepareQueue", queue(",\"startIndex\":1,\"positionMs\":1234,\"shuffle\":true,\"repeat\":\"all\"", "t1", "t2"));
    assertTrue(prepared.getBoolean("prepared"));
    JSONObject state = state();
    assertEquals(1, state.getInt("currentIndex"));
    assertEquals(1234, state.getLong("positionMs"));
    assertEquals(1, state.getInt("playbackState"));
    assertFalse(state.getBoolean("playWhenReady"));
    assertTrue(state.getBoolean("shuffle"));
    assertEquals(2, state.getInt("repeatMode"));
    ok("NativeAudioPlayer", "play", "{}");
    // Once play has started, a new prepareQueue is declined. After pause, a paused handoff makes
    // native the owner, so prepareQueue is still declined and t1 stays current.
    assertFalse(ok("NativeAudioPlayer", "prepareQueue", queue("", "t3")).getBoolean("prepared"));
    ok("NativeAudioPlayer", "pause", "{}");
    ok("NativeAudioPlayer", "handoffQueue", queue(",\"playWhenReady\":false", "t1"));
    assertFalse(ok("NativeAudioPlayer", "prepareQueue", queue("", "t3")).getBoolean("prepared"));
    assertEquals("t1", state().getString("currentId"));
  }

  @Test
  public void handoffQueueTakesOverPlaybackAndSeeksWithinTheSameQueue() throws Exception {
    String titled = "{\"items\":[{\"id\":\"t1\",\"audioUrl\":\"" + URL + "t1\",\"title\":\"First\"},{\"id\":\"t2\",\"audioUrl\":\"" + URL + "t2\"}]";
    // Volume 7 is clamped to 1.0, and the effects object comes back under audioEffects.
    JSONObject accepted = ok("NativeAudioPlayer", "handoffQueue", titled + ",\"volume\":7,\"effects\":{\"enabled\":true,\"preamp\":3}}");
    assertTrue(accepted.getBoolean("playWhenReady"));
    JSONObject state = state();
    assertEquals("accepted", state.getString("lastHandoffResult"));
    assertTrue(state.getBoolean("nativeOwner"));
    assertEquals(1.0, state.getDouble("volume"), 0);
    assertTrue(state.getJSONObject("audioEffects").getJSONObject("effects").getBoolean("enabled"));
    awaitPlaying();
    // The second handoff has the same ids and URLs, so it only seeks to t2 at 2000 ms. Its NaN
    // volume falls back to 0.8 instead of being refused as setVolume does.
    JSONObject paused = ok("NativeAudioPlayer", "handoffQueue", queue(",\"startIndex\":1,\"positionMs\":2000,\"playWhenReady\":false,\"volume\":\"NaN\"", "t1", "t2"));
    assertFalse(paused.getBoolean("playWhenReady"));
    state = state();
    assertEquals("accepted-paused", state.getString("lastHandoffResult"));
    assertEquals(0.8, state.getDouble("volume"), 1e-6);
    assertEquals("t2", state.getString("currentId"));
    assertEquals(2000, state.getLong("positionMs"));
    // Same ids and URLs: only a seek, so the loaded items (and their titles) stay.
    assertEquals("First", state.getJSONArray("queue").getJSONObject(0).getString("title"));
  }

  @Test
  public void transportPlaysPausesSeeksAndSkips() throws Exception {
    ok("NativeAudioPlayer", "setQueue", queue(",\"startIndex\":1", "t1", "t2", "t3"));
    awaitPlaying();
    JSONObject paused = ok("NativeAudioPlayer", "pause", "{}");
    assertTrue(paused.getBoolean("paused"));
    assertFalse(state().getBoolean("playWhenReady"));
    // 1234.9 is truncated to 1234; the string "5000" is not taken as a number and gives 0.
    ok("NativeAudioPlayer", "seekTo", "{\"positionMs\":1234.9}");
    assertEquals(1234, state().getLong("positionMs"));
    ok("NativeAudioPlayer", "seekTo", "{\"positionMs\":\"5000\"}");
    assertEquals(0, state().getLong("positionMs"));
    ok("NativeAudioPlayer", "seekTo", "{\"positionMs\":5000}");
    // Five seconds into t2, previous restarts t2 at 0; from there a second previous moves to t1.
    ok("NativeAudioPlayer", "previous", "{}");
    assertEquals("t2", state().getString("currentId"));
    assertEquals(0, state().getLong("positionMs"));
    ok("NativeAudioPlayer", "previous", "{}");
    assertEquals("t1", state().getString("currentId"));
    // Three nexts from t1 stop at t3, the end of the queue, without wrapping.
    ok("NativeAudioPlayer", "next", "{}");
    ok("NativeAudioPlayer", "next", "{}");
    ok("NativeAudioPlayer", "next", "{}");
    assertEquals("t3", state().getString("currentId"));
    ok("NativeAudioPlayer", "play", "{}");
    assertTrue(awaitPlaying().getBoolean("playWhenReady"));
  }

  @Test
  public void shuffleKeepsQueueOrderAndRepeatTakesItsModes() throws Exception {
    ok("NativeAudioPlayer", "setQueue", queue("", "t1", "t2", "t3"));
    // With shuffle on, next still follows queue order t1, t2, t3, and the flag is reported.
    ok("NativeAudioPlayer", "setShuffle", "{\"enabled\":true}");
    ok("NativeAudioPlayer", "next", "{}");
    assertEquals("t2", state().getString("currentId"));
    ok("NativeAudioPlayer", "next", "{}");
    JSONObject state = state();
    assertEquals("t3", state.getString("currentId"));
    assertTrue(state.getBoolean("shuffle"));
    // one maps to 1, all to 2, and an unknown mode such as sometimes to 0.
    String[] modes = {"one", "all", "sometimes"};
    int[] expected = {1, 2, 0};
    for (int i = 0; i < modes.length; i++) {
      ok("NativeAudioPlayer", "setRepeat", "{\"mode\":\"" + modes[i] + "\"}");
      assertEquals(modes[i], expected[i], state().getInt("repeatMode"));
    }
  }

  @Test
  public void setVolumeClampsAndRejectsNonFiniteValues() throws Exception {
    // 1.7 clamps to 1.0, -0.2 to 0.0, and a missing volume resets to 0.8; only the non-finite NaN
    // is rejected.
    String[] volumes = {"1.7", "-0.2", null};
    double[] expected = {1.0, 0.0, 0.8};
    for (int i = 0; i < volumes.length; i++) {
      ok("NativeAudioPlayer", "setVolume", volumes[i] == null ? "{}" : "{\"volume\":" + volumes[i] + "}");
      assertEquals(expected[i], state().getDouble("volume"), 1e-6);
    }
    assertEquals("Invalid volume", rejected("NativeAudioPlayer", "setVolume", "{\"volume\":\"NaN\"}"));
  }

  @Test
  public void theQueueComesBackPausedAfterARestart() throws Exception {
    ok("NativeAudioPlayer", "setQueue", queue(",\"startIndex\":1", "t1", "t2", "t3"));
    awaitPlaying();
    ok("NativeAudioPlayer", "setShuffle", "{\"enabled\":true}");
    ok("NativeAudioPlayer", "setRepeat", "{\"mode\":\"all\"}");
    ok("NativeAudioPlayer", "seekTo", "{\"positionMs\":7000}");
    // After the restart, the snapshot restores t2 of three items, at least 7000 ms in, with
    // shuffle and repeat all, but paused. shouldPlay and adoptable show that it was playing and
    // can be taken over.
    host.restart();
    JSONObject state = state();
    assertEquals("t2", state.getString("currentId"));
    assertEquals(3, state.getInt("queueCount"));
    assertTrue(state.getLong("positionMs") >= 7000);
    assertTrue(state.getBoolean("shuffle"));
    assertEquals(2, state.getInt("repeatMode"));
    assertFalse(state.getBoolean("playWhenReady"));
    assertTrue(state.getBoolean("shouldPlay") && state.getBoolean("adoptable"));
    ok("NativeAudioPlayer", "pause", "{}");
    // Paused before this restart, so shouldPlay comes back false.
    host.restart();
    assertFalse(state().getBoolean("shouldPlay"));

    // A snapshot's untrusted items are dropped; a corrupt one is removed.
    host.stop();
    // The snapshot is JSON under queue_snapshot_v1 in the jwv_native_playback preferences, edited
    // here while the host is stopped.
    SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("jwv_native_playback", Context.MODE_PRIVATE);
    JSONObject snapshot = new JSONObject(preferences.getString("queue_snapshot_v1", ""));
    // Appends an http item and a file item. After start the count is still 3, so both are dropped
    // on restore.
    snapshot.getJSONArray("items").put(new JSONObject().put("id", "web").put("uri", "http://app.offline-player.example/a"))
        .put(new JSONObject().put("id", "file").put("uri", "file:///etc/hosts"));
    preferences.edit().putString("queue_snapshot_v1", snapshot.toString()).commit();
    host.start();
    assertEquals(3, state().getInt("queueCount"));
    host.stop();
    // With an unparseable snapshot, the queue comes back empty and the key is deleted.
    preferences.edit().putString("queue_snapshot_v1", "{corrupt").commit();
    host.start();
    assertEquals(0, state().getInt("queueCount"));
    assertFalse(preferences.contains("queue_snapshot_v1"));
  }

  @Test
  public void theMediaNotificationOffersPreviousAndNextAndActsOnThem() throws Exception {
    ok("NativeAudioPlayer", "setQueue", queue(",\"startIndex\":1", "t1", "t2", "t3"));
    awaitPlaying();
    host.idle(300);
    // Reads the playback service's last foreground notification. The loop collects every action
    // title and keeps the one containing next.
    Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
    Notification.Action next = null;
    StringBuilder titles = new StringBuilder();
    for (Notification.Action action : notification.actions) {
      titles.append(action.title).append(';');
      if (action.title.toString().contains("next")) next = action;
    }
    assertTrue(titles.toString(), titles.toString().contains("previous") && next != null);
    // Another controller (the system's media controls) sees the session's previous/next buttons.
    Context app = RuntimeEnvironment.getApplication();
    // A separate MediaController, built on the service's session token, must see exactly Previous
    // track then Next track as media button preferences.
    ListenableFuture<MediaController> future = new MediaController.Builder(app, new SessionToken(app, new ComponentName(app, PlaybackService.class))).buildAsync();
    host.idle(200);
    StringBuilder names = new StringBuilder();
    for (CommandButton button : future.get().getMediaButtonPreferences()) names.append(button.displayName).append(';');
    assertEquals("Previous track;Next track;", names.toString());
    MediaController.releaseFuture(future);
    // Feeds the next action's saved intent into onStartCommand, which moves playback from t2 to t3
    // while a notification stays up.
    host.service.get().onStartCommand(shadowOf(next.actionIntent).getSavedIntent(), 0, 1);
    host.idle(100);
    assertEquals("t3", state().getString("currentId"));
    assertNotEquals("no notification", host.notification());
  }
}
