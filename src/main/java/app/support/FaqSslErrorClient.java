/*
 * Leaves SSL errors on FAQ pages to WebViewClient's default handling, which cancels the load, so a
 * page with a certificate error is not shown.
 */
package app.support;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.ye219.ReceivingAssistant.FaqActivity;

/**
 * 支持类，页面的 SSL 错误交给默认处理
 */
public class FaqSslErrorClient extends WebViewClient {

    public FaqSslErrorClient(FaqActivity faqActivity) {
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError sslError) {
        super.onReceivedSslError(view, sslErrorHandler, sslError);
    }

}
