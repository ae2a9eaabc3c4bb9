// The start command: runs the app under Robolectric (its Android host here) against the stubs and reads calls one a
// line from a file, printing each answer. The calls are listed in the README.
package com.fenlato.player;

import java.io.BufferedReader;
import java.io.FileReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Passes the calls file to the test through a system property, because JUnit constructs Session
 * itself and gives it no arguments; the exit code is 0 only if the single run method passed.
 */
public final class Start {
  public static void main(String[] args) {
    System.setProperty("calls", args[0]);
    Result result = new JUnitCore().run(Request.method(Session.class, "run"));
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /**
   * Uses the same two shadows as AppTestBase, so the paced AudioTrack and the service worker
   * controller that takes no requests apply here as in the tests.
   */
  @RunWith(RobolectricTestRunner.class)
  @Config(shadows = {Host.ShadowServiceWorkerController.class, Host.PacedAudioTrack.class})
  public static class Session {
    @Test
    public void run() throws Exception {
      String calls = System.getProperty("calls");
      Host host = new Host().start();
      try (BufferedReader reader = new BufferedReader(new FileReader(calls))) {
        for (String line; (line = reader.readLine()) != null; ) {
          line = line.trim();
          if (line.isEmpty() || line.startsWith("#")) continue;
          System.out.println("> " + line);
          // Splits into at most three parts, and the third keeps its spaces, so JSON data
          // survives: "NativeAudioPlayer setQueue {"items": []}" gives plugin, method and the
          // JSON.
          String[] words = line.split("\\s+", 3);
          String rest = words.length > 2 ? words[2] : "";
          switch (words[0]) {
            case "wait": host.idle(Long.parseLong(words[1])); break;
            // The rest is split again: "tone t1 30 440" gives id t1, 30 seconds and 440 Hz.
            case "tone": Host.tone(words[1], Double.parseDouble(words[2].split("\\s+")[0]), Double.parseDouble(words[2].split("\\s+")[1])); break;
            // A third part, as in "request URL bytes=0-99", becomes the Range header; without one
            // no Range is sent.
            case "request": System.out.println(host.request(words[1], words.length > 2 ? rest : null)); break;
            case "load": host.bridge().getWebView().loadUrl(words[1]); break;
            case "restart": host.restart(); break;
            case "notification": System.out.println(host.notification()); break;
            case "device": System.out.println(host.device(words[1], rest)); break;
            // Any other first word names a plugin and the second a method; empty data becomes {}.
            default: System.out.println(host.call(words[0], words[1], new JSONObject(rest.isEmpty() ? "{}" : rest)));
          }
        }
      }
      host.stop();
    }
  }
}
