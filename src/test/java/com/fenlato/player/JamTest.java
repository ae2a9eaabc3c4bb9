/*
 * Drives listen-along end to end. The NativeAudioPlayer plugin joins a room on the realtime stub,
 * and Host.device acts as a second device on the same room topic, sending and reading broadcasts.
 * One test covers rejected configs and a host broadcasting its playback. One covers a listener
 * that follows broadcasts and syncJamState while it stays in the foreground. One covers a room
 * that no device opened, which ends the session.
 */
package com.fenlato.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.fenlato.player.stubs.Stubs;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Listen-along through the realtime and rooms stubs, with a second device on the realtime stub. */
public class JamTest extends AppTestBase {
  /**
   * The id goes last, so appending "t1" gives that tone's URL.
   */
  private static final String URL = "https://app.offline-player.example/api/download-song?delivery=native&id=";

  /**
   * Two tones at different pitches give the queue two distinct tracks, each with a file to stream.
   */
  @Before public void tones() throws Exception { Host.tone("t1", 30, 440); Host.tone("t2", 30, 550); }

  /**
   * extra is appended after the base fields; the invalid cases use it to give a second
   * supabaseUrl, userId or publicKey.
   */
  private String config(String code, String role, String extra) {
    return "{\"code\":\"" + code + "\",\"role\":\"" + role + "\",\"userId\":\"u1\",\"publicKey\":\"k\",\"supabaseUrl\":\"https://supabase.music-app.example\"" + extra + "}";
  }

  /**
   * Connection happens on network threads in real time, so this polls up to 30 times at 100 ms,
   * about 3 s, before asserting.
   */
  private JSONObject awaitJam(boolean connected) throws Exception {
    JSONObject state = state();
    for (int i = 0; i < 30 && state.getBoolean("jamConnected") != connected; i++) { host.idle(100); state = state(); }
    assertEquals(connected, state.getBoolean("jamConnected"));
    return state;
  }

  @Test
  public void configureJamRejectsBadConfigsAndAHostBroadcastsItsPlayback() throws Exception {
    // Five configs that must fail with the same message: a different server URL, the role "dj", a
    // nine-letter code, an empty userId and an empty publicKey.
    String[] invalid = {config("ABC", "host", ",\"supabaseUrl\":\"https://other.example\""), config("ABC", "dj", ""),
        config("ABCDEFGHJ", "host", ""), config("ABC", "host", ",\"userId\":\"\""), config("ABC", "host", ",\"publicKey\":\"\"")};
    for (String config : invalid) assertEquals(config, "Invalid Jam configuration", rejected("NativeAudioPlayer", "configureJam", config));
    // The second device joins first, and that also opens ROOM1 in the rooms API, so the room
    // exists before the app joins as host.
    host.device("join", "ROOM1");
    ok("NativeAudioPlayer", "handoffQueue", "{\"items\":[{\"id\":\"t1\",\"audioUrl\":\"" + URL + "t1\"},{\"id\":\"t2\",\"audioUrl\":\"" + URL + "t2\"}]}");
    ok("NativeAudioPlayer", "configureJam", config("ROOM1", "host", ""));
    awaitJam(true);
    // Gives playback time to start and the app's broadcasts time to reach the device.
    host.idle(1500);
    String received = host.device("read", "");
    assertTrue(received, received.contains("\"event\":\"playback_state\"") && received.contains("\"songId\":\"t1\"") && received.contains("\"isPlaying\":true")
        && received.contains("\"currentTime\":"));
    // The rooms stub records request bodies, and the app's host registration must equal this
    // JSON's serialisation exactly.
    assertTrue(Stubs.rooms.requests.contains(new JSONObject().put("code", "ROOM1").put("role", "host").put("userId", "u1")
        .put("name", "Vault listener").put("activity", true).toString()));
    // An empty code leaves the jam, which the next wait confirms.
    ok("NativeAudioPlayer", "configureJam", "{\"code\":\"\"}");
    awaitJam(false);
  }

  @Test
  public void aListenerOwnerFollowsTheHostAndKeepsTheServiceInTheForeground() throws Exception {
    host.device("join", "ROOM2");
    ok("NativeAudioPlayer", "handoffQueue", "{\"items\":[{\"id\":\"t1\",\"audioUrl\":\"" + URL + "t1\"}]}");
    ok("NativeAudioPlayer", "configureJam", config("ROOM2", "listener", ""));
    awaitJam(true);
    // The broadcast carries the track, so the listener switches to t2 and seeks to currentTime 5
    // s, hence positionMs of at least 5000.
    host.device("send", "{\"songId\":\"t2\",\"currentTime\":5,\"isPlaying\":true,\"track\":{\"id\":\"t2\",\"audioUrl\":\"" + URL + "t2\"}}");
    JSONObject state = awaitPlaying();
    assertEquals("t2", state.getString("currentId"));
    assertTrue(state.getLong("positionMs") >= 5000);
    // isPlaying false with currentTime 20 pauses and seeks, giving exactly 20000 ms.
    ok("NativeAudioPlayer", "syncJamState", "{\"songId\":\"t2\",\"currentTime\":20,\"isPlaying\":false}");
    host.idle(200);
    state = state();
    assertFalse(state.getBoolean("playWhenReady"));
    assertEquals(20000, state.getLong("positionMs"));
    // Paused, but owning an active jam: still in the foreground when a plain pause would have left it (see below).
    ShadowLooper.idleMainLooper(11, TimeUnit.MINUTES);
    host.idle(200);
    assertFalse(shadowOf(host.service.get()).isForegroundStopped());
    // After the owner's own pause, a later syncJamState saying playing at 3 s leaves the position
    // at 20000.
    ok("NativeAudioPlayer", "pause", "{}");
    ok("NativeAudioPlayer", "syncJamState", "{\"songId\":\"t2\",\"currentTime\":3,\"isPlaying\":true}");
    host.idle(200);
    assertEquals(20000, state().getLong("positionMs"));
  }

  @Test
  public void aClosedRoomPausesAListenerOwnerAndEndsTheSession() throws Exception {
    ok("NativeAudioPlayer", "handoffQueue", "{\"items\":[{\"id\":\"t1\",\"audioUrl\":\"" + URL + "t1\"}]}");
    ok("NativeAudioPlayer", "configureJam", config("GONE", "listener", ""));
    // No device opened GONE, so after a second the app should have dropped the session and paused.
    host.idle(1000);
    JSONObject state = awaitJam(false);
    assertFalse(state.getBoolean("playWhenReady"));
    // With the session over, the paused service leaves the foreground in time.
    ShadowLooper.idleMainLooper(11, TimeUnit.MINUTES);
    host.idle(200);
    // Eleven minutes of main-looper time pass with no jam, and the service then has to have left
    // the foreground.
    assertTrue(shadowOf(host.service.get()).isForegroundStopped());
  }
}
