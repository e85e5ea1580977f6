/*
 * Makes the user protocol WebView load each clicked link itself with loadUrl, then returns the
 * parent's override result.
 */
package app.support;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.ye219.ReceivingAssistant.UserProtocol;

/**
 * 支持类，用来在当前 WebView 中加载协议页面的链接
 */
public class ProtocolPageClient extends WebViewClient {

    public ProtocolPageClient(UserProtocol userProtocol) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return super.shouldOverrideUrlLoading(view, url);
    }

}
