/*
 * WebView client that loads each requested URL in the same WebView and then returns whatever the
 * base WebViewClient decides; the constructor argument is not kept.
 */
package app.support;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.ye219.ReceivingAssistant.PrivacyActivity;

public class PrivacyWebClient extends WebViewClient {
    public PrivacyWebClient(PrivacyActivity privacyActivity) {}
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        webView.loadUrl(url);
        return super.shouldOverrideUrlLoading(webView, url);
    }
}
