/*
 * Shows a privacy policy page from a fixed HTTPS address in a WebView with JavaScript turned off,
 * adds an options menu from R.menu.agreement, and closes itself when that menu's back item is
 * chosen.
 */
package net.ye219.ReceivingAssistant;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.support.PolicySslErrorClient;
import app.support.PrivacyPolicyWebClient;

public class PrivacyPolicy extends AppCompatActivity {
    public WebView webView;

    @Override
    public  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        webView = findViewById(R.id.btnWebView);    //加载界面对应的ID
        webView.loadUrl("https://vendor-site.example/Esp8266/manual/隐私政策.htm");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(false);//禁用js
        webView.setWebViewClient(new PrivacyPolicyWebClient(this));
        webView.setWebViewClient(new PolicySslErrorClient(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.agreement, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_back_btns) {
            // finish closes only this activity; the item is still passed on to super afterward,
            // and its result is what this method returns.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public  void onStart() {
        // Set on every start, not only on creation.
        setTitle("隐私政策");//设置标题
        super.onStart();
    }
}
