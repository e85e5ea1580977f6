/*
 * Loads the privacy policy page from a fixed HTTPS address into a WebView with JavaScript turned
 * off, and sets the screen title in onStart.
 */
package net.ye219.ReceivingAssistant;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.support.PrivacySslErrorClient;
import app.support.PrivacyWebClient;

public class PrivacyActivity extends AppCompatActivity {
    public WebView webView;

    @Override
    public  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        webView = findViewById(R.id.privacy_page);    //加载界面对应的ID
        webView.loadUrl("https://vendor-site.example/Esp8266/manual/app用户隐私政策.htm");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(false);//禁用js
        webView.setWebViewClient(new PrivacyWebClient(this));
        webView.setWebViewClient(new PrivacySslErrorClient(this));
    }

    @Override
    public  void onStart() {
        // Runs on every start, not only on creation, so the title is restored each time the screen
        // becomes visible.
        setTitle("隐私政策");//设置标题
        super.onStart();
    }
}
