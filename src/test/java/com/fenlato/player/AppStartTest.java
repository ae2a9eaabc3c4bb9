/*
 * Checks that a fresh start as AppTestBase runs it registers both plugins, loads the page at the
 * app origin, creates PlaybackService, and that getState reports an empty queue and an
 * audioEffects object holding effects.
 */
package com.fenlato.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class AppStartTest extends AppTestBase {
  @Test
  public void mainActivityLoadsBothPluginsAtTheAppOriginAndReachesTheService() throws Exception {
    assertNotNull(host.bridge().getPlugin("NativeAudioPlayer"));
    assertNotNull(host.bridge().getPlugin("OfflineLibrary"));
    assertTrue(host.bridge().getWebView().getUrl().startsWith("https://app.offline-player.example"));
    assertNotNull(PlaybackService.instance);
    JSONObject state = state();
    assertEquals(0, state.getInt("queueCount"));
    assertTrue(state.getJSONObject("audioEffects").has("effects"));
  }
}
