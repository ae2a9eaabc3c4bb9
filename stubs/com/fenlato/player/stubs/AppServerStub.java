// Stand-in for the app server https://app.offline-player.example: GET /api/download-song?id=ID&delivery=native answers
// the bytes of the audio file stored for ID in its folder (ID.wav, ID.mp3, ...), with an audio/* type and its length.
package com.fenlato.player.stubs;

import java.io.File;
import java.nio.file.Files;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

final class AppServerStub {
  private final File files;

  AppServerStub(File files) { this.files = files; files.mkdirs(); }

  MockResponse dispatch(RecordedRequest request) {
    HttpUrl url = request.getRequestUrl();
    String id = url == null ? null : url.queryParameter("id");
    if (!"GET".equals(request.getMethod()) || !url.encodedPath().equals("/api/download-song") || id == null) return new MockResponse().setResponseCode(404);
    File[] found = files.listFiles((folder, name) -> name.startsWith(id + ".") && name.indexOf('.') == id.length());
    if (found == null || found.length == 0) return new MockResponse().setResponseCode(404);
    String extension = found[0].getName().substring(id.length() + 1);
    try {
      return new MockResponse().setHeader("Content-Type", "audio/" + (extension.equals("mp3") ? "mpeg" : extension))
          .setBody(new Buffer().write(Files.readAllBytes(found[0].toPath())));
    } catch (Exception error) { return new MockResponse().setResponseCode(500); }
  }
}
