/*
 * WebView client that loads each requested link in the same WebView itself and then returns the
 * base WebViewClient's decision; the constructor argument is ignored.
 */
package app.support;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.ye219.ReceivingAssistant.PrivacyPolicy;

public class PrivacyPolicyWebClient extends WebViewClient {
    public PrivacyPolicyWebClient(PrivacyPolicy privacyPolicy) {}
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        webView.loadUrl(url);
        return super.shouldOverrideUrlLoading(webView, url);
    }
}
