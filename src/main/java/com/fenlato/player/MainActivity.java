/*
 * Hosts the web app in Capacitor's BridgeActivity with the two native plugins registered. WebView
 * requests whose URL starts with OfflineMedia.PREFIX are answered by OfflineMedia.response, and
 * all other requests go to the bridge's usual handling.
 */
package com.fenlato.player;

import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins have to be registered before super.onCreate, because that call builds the Bridge
        // that loads them.
        registerPlugin(NativeAudioPlayerPlugin.class);
        registerPlugin(OfflineLibraryPlugin.class);
        super.onCreate(savedInstanceState);
        // Requests for OfflineMedia.PREFIX URLs are answered from the downloaded files; all others go on as before.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith(OfflineMedia.PREFIX)) {
                    // Only the part after the prefix is passed on; PREFIX followed by "abc" gives
                    // "abc".
                    return OfflineMedia.response(MainActivity.this, request, url.substring(OfflineMedia.PREFIX.length()));
                }
                return super.shouldInterceptRequest(view, request);
            }
        });
    }
}
