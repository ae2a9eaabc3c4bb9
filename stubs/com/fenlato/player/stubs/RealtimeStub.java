// Stand-in for the realtime server wss://supabase.music-app.example/realtime/v1/websocket: JSON frames
// {topic, event, payload, ref}. phx_join joins a topic and gets phx_reply {status: "ok"}; a heartbeat on "phoenix" gets
// a reply; a "broadcast" frame goes to the other sockets joined to its topic, not back to its sender.
package com.fenlato.player.stubs;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

final class RealtimeStub {
  private final Map<WebSocket, Set<String>> topics = new ConcurrentHashMap<>();

  MockResponse dispatch(RecordedRequest request) {
    if (!request.getPath().startsWith("/realtime/v1/websocket")) return new MockResponse().setResponseCode(404);
    return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
      @Override public void onOpen(WebSocket socket, okhttp3.Response response) { topics.put(socket, ConcurrentHashMap.newKeySet()); }
      @Override public void onMessage(WebSocket socket, String text) {
        try {
          JSONObject frame = new JSONObject(text);
          String topic = frame.getString("topic"), event = frame.getString("event");
          if (event.equals("phx_join")) topics.get(socket).add(topic);
          if (event.equals("phx_join") || event.equals("heartbeat")) {
            socket.send(new JSONObject().put("topic", topic).put("event", "phx_reply").put("ref", frame.opt("ref"))
                .put("payload", new JSONObject().put("status", "ok").put("response", new JSONObject())).toString());
          } else if (event.equals("broadcast") && topics.get(socket).contains(topic)) {
            topics.forEach((other, joined) -> { if (other != socket && joined.contains(topic)) other.send(text); });
          }
        } catch (Exception ignored) {}
      }
      @Override public void onClosing(WebSocket socket, int code, String reason) { topics.remove(socket); socket.close(1000, null); }
      @Override public void onFailure(WebSocket socket, Throwable error, okhttp3.Response response) { topics.remove(socket); }
    });
  }
}
