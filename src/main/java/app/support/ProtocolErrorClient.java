/*
 * Leaves SSL errors on the user protocol page to WebViewClient's default handling, which cancels
 * the load instead of showing the page.
 */
package app.support;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.ye219.ReceivingAssistant.UserProtocol;

/**
 * 支持类，SSL 错误交给默认处理
 */
public class ProtocolErrorClient extends WebViewClient {

    public ProtocolErrorClient(UserProtocol userProtocol) {
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
    }

}
