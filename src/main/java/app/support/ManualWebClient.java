/*
 * Makes the manual page's WebView load each clicked link itself through loadUrl, then returns the
 * parent's default override decision.
 */
package app.support;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.ye219.ReceivingAssistant.Manual;

/**
 * 支持类，用来在当前 WebView 中加载说明页面的链接
 */
public class ManualWebClient extends WebViewClient {

    public ManualWebClient(Manual manual) {

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return super.shouldOverrideUrlLoading(view, url);
    }

}
