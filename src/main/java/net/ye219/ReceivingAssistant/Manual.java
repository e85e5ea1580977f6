/*
 * Opens a screen that loads the manual from a fixed HTTPS address into a WebView, with JavaScript
 * disabled and page handling passed to the app's own WebView clients; the title is set again on
 * every start.
 */
package net.ye219.ReceivingAssistant;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.support.ManualSslErrorClient;
import app.support.ManualWebClient;

public class Manual extends AppCompatActivity {
    public WebView webView;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_manual);
        webView = findViewById(R.id.help_webview);
        webView.loadUrl("https://manual.example/Esp8266/manual/manual.html");
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(false);
        webView.setWebViewClient(new ManualWebClient(this));
        webView.setWebViewClient(new ManualSslErrorClient(this));
    }

    @Override
    public void onStart() {
        setTitle("使用手册");
        super.onStart();
    }


}
