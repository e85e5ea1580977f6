/*
 * WebView client that leaves SSL errors to the default WebViewClient handling; the activity given
 * to the constructor is discarded.
 */
package app.support;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.ye219.ReceivingAssistant.PrivacyActivity;

public class PrivacySslErrorClient extends WebViewClient {
    public PrivacySslErrorClient(PrivacyActivity privacyActivity) {}
    
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
    }
}
