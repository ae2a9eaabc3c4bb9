// Stand-in: serves the app's three outside servers (AppServerStub, RoomsStub, RealtimeStub) over HTTPS on
// 127.0.0.1:443, with a certificate for their names that this JVM is made to trust. stubs/hosts points the names here.
package com.fenlato.player.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Collections;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class Stubs {
  private static MockWebServer server;
  public static RoomsStub rooms;

  /** Starts the servers once per JVM; the download stub serves the files in the given folder. */
  public static synchronized void start(File files) throws Exception {
    if (server != null) return;
    HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).build();
    HeldCertificate certificate = new HeldCertificate.Builder().signedBy(root).addSubjectAlternativeName("app.offline-player.example")
        .addSubjectAlternativeName("android.music-app.example").addSubjectAlternativeName("supabase.music-app.example").build();
    // Must happen before the JVM's first TLS use, which reads the default trust store.
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    trust.setCertificateEntry("stubs", root.certificate());
    File store = File.createTempFile("stubs", ".p12");
    store.deleteOnExit();
    try (FileOutputStream output = new FileOutputStream(store)) { trust.store(output, "stubs".toCharArray()); }
    System.setProperty("javax.net.ssl.trustStore", store.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "stubs");
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    AppServerStub app = new AppServerStub(files);
    rooms = new RoomsStub();
    RealtimeStub realtime = new RealtimeStub();
    server = new MockWebServer();
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
    // HTTP/1.1 only, so every request names its host in a Host header.
    server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
    server.setDispatcher(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        String host = String.valueOf(request.getHeader("Host")).replaceAll(":\\d+$", "");
        if (host.equals("app.offline-player.example")) return app.dispatch(request);
        if (host.equals("android.music-app.example")) return rooms.dispatch(request);
        if (host.equals("supabase.music-app.example")) return realtime.dispatch(request);
        return new MockResponse().setResponseCode(404);
      }
    });
    server.start(InetAddress.getByName("127.0.0.1"), 443);
  }
}
