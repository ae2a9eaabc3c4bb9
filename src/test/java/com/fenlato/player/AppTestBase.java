package com.fenlato.player;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each test runs the app as the start command does: stubs, PlaybackService, MainActivity, calls through the Bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.ShadowServiceWorkerController.class, Host.PacedAudioTrack.class})
public abstract class AppTestBase {
  protected Host host;

  @Before public void startApp() throws Exception { host = new Host().start(); }
  @After public void stopApp() { host.stop(); }

  /** Calls a plugin method with JSON data and returns what it resolved; a reject fails the test. */
  protected JSONObject ok(String plugin, String method, String data) throws Exception {
    String answer = host.call(plugin, method, new JSONObject(data));
    assertTrue(plugin + "." + method + ": " + answer, answer.startsWith("resolve "));
    return new JSONObject(answer.substring("resolve ".length()));
  }

  protected String rejected(String plugin, String method, String data) throws Exception {
    String answer = host.call(plugin, method, new JSONObject(data));
    assertTrue(plugin + "." + method + ": " + answer, answer.startsWith("reject "));
    return answer.substring("reject ".length());
  }

  protected JSONObject state() throws Exception { return ok("NativeAudioPlayer", "getState", "{}"); }

  /** Lets time pass until the player plays (or 20 s have passed), as streams load in real time. */
  protected JSONObject awaitPlaying() throws Exception {
    JSONObject state = state();
    for (int i = 0; i < 40 && !state.getBoolean("isPlaying"); i++) { host.idle(500); state = state(); }
    assertTrue(state.toString(), state.getBoolean("isPlaying"));
    return state;
  }
}
