/*
 * Stand-in for the console SDK (a device that can't be had here):
 * the canvas, a fragment holding a WebView that shows the companion page and opens a
 * channel on the session for each title it serves.
 */
package com.microsoft.xbox.smartglass.controls;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.microsoft.xbox.smartglass.SGPlatform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CanvasFragment extends Fragment {
    private final List<WebViewListener> _listeners = new CopyOnWriteArrayList<WebViewListener>();
    private WebView _webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _webView = new WebView(getActivity());
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                for (WebViewListener listener : _listeners) {
                    listener.onLoadCompleted();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                for (WebViewListener listener : _listeners) {
                    listener.onNavigationFailed(failingUrl, errorCode, description);
                }
            }
        });
        return _webView;
    }

    public void initialize(String url, String[] allowedUrls, int[] titleIds) {
        for (int titleId : titleIds) {
            SGPlatform.getSessionManager().openChannel(titleId);
        }
        _webView.loadUrl(url);
    }

    public void addListener(WebViewListener listener) {
        _listeners.add(listener);
    }

    public void removeListener(WebViewListener listener) {
        _listeners.remove(listener);
    }
}
