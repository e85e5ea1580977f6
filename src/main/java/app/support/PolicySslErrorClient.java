/*
 * WebView client that hands SSL errors to the default WebViewClient handling unchanged; the
 * activity passed to the constructor is not stored.
 */
package app.support;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.ye219.ReceivingAssistant.PrivacyPolicy;

public class PolicySslErrorClient extends WebViewClient {
    public PolicySslErrorClient(PrivacyPolicy privacyPolicy) {}
    
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
    }
}
