/*
 * Shows a fixed FAQ web page in a WebView with JavaScript turned off and titles the screen "常见问题";
 * links and SSL errors go to the custom clients set here.
 */
package net.ye219.ReceivingAssistant;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.support.FaqLinkClient;
import app.support.FaqSslErrorClient;

public class FaqActivity extends AppCompatActivity {
	public WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);
		webView = findViewById(R.id.web_faq);
		webView.loadUrl("https://faq.example/Esp8266/faq/faq.html");
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(false);
		webView.setWebViewClient(new FaqLinkClient(this));
		//设置 Web 视图
		webView.setWebViewClient(new FaqSslErrorClient(this));
	}
	@Override
	public void onStart() {
		setTitle("常见问题");
		super.onStart();
	}

}
