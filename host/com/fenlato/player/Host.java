// The Android host's part, which Robolectric plays here: starts the stubs, MainActivity and PlaybackService as Android
// would, sends plugin calls through the real Bridge as the web app does, and does what the page or the device would do.
// The start command (Start) and the tests share it.
package com.fenlato.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.robolectric.RuntimeEnvironment;

import com.fenlato.player.stubs.Stubs;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

public final class Host {
  public static final File FILES = new File("target/stub-files");
  private final AtomicLong callbacks = new AtomicLong();
  private final Map<String, String> answers = new ConcurrentHashMap<>();
  public ActivityController<MainActivity> activity;
  public ServiceController<PlaybackService> service;
  private Answers handler;
  private WebSocket device;
  private String topic;
  private final List<String> received = new CopyOnWriteArrayList<>();

  /** Robolectric has no WebView provider: the service worker controller is a stand-in that takes no requests. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public android.webkit.ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(android.webkit.ServiceWorkerClient client) {}
      };
    }
  }

  /** Plays what is written at the clock's pace; Robolectric's AudioTrack would take it all at once. */
  @Implements(AudioTrack.class)
  public static class PacedAudioTrack extends ShadowAudioTrack {
    @RealObject AudioTrack track;
    private long written, played, at;

    private long position() {
      long now = SystemClock.elapsedRealtime();
      if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) played = Math.min(written, played + (now - at) * track.getSampleRate() / 1000);
      at = now;
      return played;
    }
    @Override @Implementation
    protected int native_write_native_bytes(ByteBuffer buffer, int offset, int size, int format, boolean blocking) {
      int frame = track.getChannelCount() * 2;
      long free = Math.max(0, track.getBufferSizeInFrames() - (written - position()));
      int accepted = super.native_write_native_bytes(buffer, offset, (int) Math.min(size, free * frame), format, blocking);
      written += accepted / frame;
      return accepted;
    }
    @Override @Implementation protected int getPlaybackHeadPosition() { return (int) position(); }
    @Override @Implementation protected void play() { position(); super.play(); }
    @Override @Implementation protected void flush() { super.flush(); written = played = 0; }
  }

  /** Captures each answer that the bridge would post back to the page. */
  private final class Answers extends MessageHandler {
    Answers(Bridge bridge) { super(bridge, bridge.getWebView(), null); }
    @Override
    public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
      answers.put(call.getCallbackId(), error != null ? "reject " + message(error) : "resolve " + (success == null ? "{}" : success.toString()));
    }
  }

  private static String message(PluginResult error) {
    try { return new JSONObject(error.toString()).optString("message"); } catch (Exception e) { return error.toString(); }
  }

  /** Starts the stubs, PlaybackService (bound as MediaControllers bind it) and MainActivity. */
  public Host start() throws Exception {
    Stubs.start(FILES);
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.200";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Application app = RuntimeEnvironment.getApplication();
    ComponentName component = new ComponentName(app, PlaybackService.class);
    Intent intent = new Intent("androidx.media3.session.MediaSessionService").setComponent(component);
    service = Robolectric.buildService(PlaybackService.class, intent).create();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.get().onBind(intent));
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    handler = new Answers(bridge());
    idle(100);
    return this;
  }

  /** Ends the app as Android does when its process goes: activity, then service. */
  public void stop() {
    if (device != null) device.cancel();
    activity.pause().stop().destroy();
    service.destroy();
    idle(100);
  }

  /** A process restart: what PlaybackService saved is all that carries over. */
  public void restart() throws Exception { stop(); start(); }

  public Bridge bridge() { return activity.get().getBridge(); }

  /** Sends a plugin call as the page does and waits for its answer: "resolve {json}" or "reject message". */
  public String call(String plugin, String method, JSONObject data) throws Exception {
    String id = String.valueOf(callbacks.incrementAndGet());
    bridge().callPluginMethod(plugin, method, new PluginCall(handler, plugin, id, method, JSObject.fromJSONObject(data)));
    for (int step = 0; step < 3000 && !answers.containsKey(id); step++) idle(10);
    String answer = answers.remove(id);
    return answer == null ? "no answer" : answer;
  }

  /** Lets time pass on the main looper; the player's and the network's threads run in real time beside it. */
  public void idle(long ms) {
    for (long at = 0; at < ms; at += 10) {
      ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
      try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A WebView request, answered by the app's WebViewClient: status, headers and the number of body bytes. */
  public String request(String url, String range) throws Exception {
    WebResourceRequest request = new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return false; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return range == null ? Collections.emptyMap() : Collections.singletonMap("Range", range); }
    };
    WebResourceResponse response = bridge().getWebViewClient().shouldInterceptRequest(bridge().getWebView(), request);
    if (response == null) return "not intercepted";
    int bytes = 0;
    if (response.getData() != null) try (InputStream body = response.getData()) { bytes = body.readAllBytes().length; }
    return response.getStatusCode() + " " + response.getMimeType() + " " + response.getResponseHeaders() + " bytes=" + bytes;
  }

  /** The media notification: its title, its actions, and whether the service is in the foreground. */
  public String notification() {
    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    if (notification == null) return "no notification";
    StringBuilder actions = new StringBuilder();
    if (notification.actions != null) for (Notification.Action action : notification.actions) actions.append(actions.length() == 0 ? "" : ", ").append(action.title);
    return "title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " actions=[" + actions + "] foreground="
        + !shadowOf(service.get()).isForegroundStopped();
  }

  /** A second listen-along device: opens CODE's room and joins it on the realtime stub, sends playback_state, reads what arrives. */
  public String device(String action, String argument) throws Exception {
    if (action.equals("join")) {
      if (device != null) device.cancel();
      received.clear();
      // As a host device does, it also opens the room in the rooms API.
      new OkHttpClient().newCall(new Request.Builder().url("https://android.music-app.example/api/listen-along/rooms").patch(RequestBody.create(
          new JSONObject().put("code", argument).put("role", "host").put("userId", "device").put("name", "Device").toString(), MediaType.get("application/json"))).build()).execute().close();
      device = new OkHttpClient().newWebSocket(new Request.Builder().url("wss://supabase.music-app.example/realtime/v1/websocket?apikey=device&vsn=1.0.0").build(),
          new WebSocketListener() { @Override public void onMessage(WebSocket socket, String text) { received.add(text); } });
      topic = "realtime:live-listen:" + argument;
      device.send(new JSONObject().put("topic", topic).put("event", "phx_join").put("payload", new JSONObject()).put("ref", "1").toString());
    } else if (action.equals("send")) {
      device.send(new JSONObject().put("topic", topic).put("event", "broadcast").put("ref", "2").put("payload",
          new JSONObject().put("type", "broadcast").put("event", "playback_state").put("payload", new JSONObject(argument))).toString());
    }
    idle(300);
    String read = String.join("\n", received);
    received.clear();
    return read;
  }
  /** Puts a generated 16-bit stereo WAV tone in the download stub's folder under id. */
  public static void tone(String id, double seconds, double frequency) throws Exception {
    int rate = 44100, frames = (int) (seconds * rate);
    ByteBuffer wav = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
    wav.put("RIFF".getBytes()).putInt(36 + frames * 4).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2)
        .putInt(rate).putInt(rate * 4).putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(frames * 4);
    for (int i = 0; i < frames; i++) {
      short sample = (short) (Math.sin(2 * Math.PI * frequency * i / rate) * 12000);
      wav.putShort(sample).putShort(sample);
    }
    FILES.mkdirs();
    try (FileOutputStream output = new FileOutputStream(new File(FILES, id + ".wav"))) { output.write(wav.array()); }
  }
}
