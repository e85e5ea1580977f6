/*
 * Makes the FAQ WebView load each clicked link itself by calling loadUrl, then returns the
 * parent's result for the override decision.
 */
package app.support;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.ye219.ReceivingAssistant.FaqActivity;

/**
 * 支持类，用来在当前 WebView 中加载页面链接
 */
public class FaqLinkClient extends WebViewClient {

    public FaqLinkClient(FaqActivity faqActivity) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return super.shouldOverrideUrlLoading(view, url);
    }

}
