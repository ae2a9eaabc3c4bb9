// Stand-in for the listen-along rooms API https://android.music-app.example: PATCH /api/listen-along/rooms with
// {code, role, userId, name, activity}. A host's PATCH opens or keeps its room (200); a listener's is 200 while that
// room is open, 404 when no host has it.
package com.fenlato.player.stubs;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

public final class RoomsStub {
  private final Set<String> open = ConcurrentHashMap.newKeySet();
  /** Each PATCH body, in order. */
  public final List<String> requests = new CopyOnWriteArrayList<>();

  MockResponse dispatch(RecordedRequest request) {
    if (!"PATCH".equals(request.getMethod()) || !request.getPath().equals("/api/listen-along/rooms")) return new MockResponse().setResponseCode(404);
    try {
      JSONObject body = new JSONObject(request.getBody().readUtf8());
      requests.add(body.toString());
      String code = body.getString("code"), role = body.getString("role");
      if (role.equals("host")) open.add(code);
      else if (!role.equals("listener") || !open.contains(code)) return new MockResponse().setResponseCode(404);
      return new MockResponse().setHeader("Content-Type", "application/json").setBody(new JSONObject().put("code", code).put("open", true).toString());
    } catch (Exception error) { return new MockResponse().setResponseCode(400); }
  }
}
