/*
 * WebView client that passes SSL errors straight to the default WebViewClient handling; the
 * activity given to the constructor is not kept.
 */
package app.support;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.ye219.ReceivingAssistant.Manual;

public class ManualSslErrorClient extends WebViewClient {
    public ManualSslErrorClient(Manual activity) { }
    
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
    }
}
