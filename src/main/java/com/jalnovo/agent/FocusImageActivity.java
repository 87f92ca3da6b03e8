/*
 * Shows a web page in a WebView under a title bar with a back button; the URL and title come from
 * the launching intent's currentImageUrl and currentCarName extras. Links clicked in the page open
 * in the same WebView, and JavaScript is enabled.
 */
package com.jalnovo.agent;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FocusImageActivity extends Activity {
    private WebView mWebView;
    private String current_url;
    private TextView car_name;
    /**
     * The empty default is replaced by getStringExtra, which gives null when the extra is absent.
     */
    private String current_car_name = "";
    private LinearLayout btn_webview_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.web_view);
        current_url = getIntent().getStringExtra("currentImageUrl");
        current_car_name = getIntent().getStringExtra("currentCarName");
        mWebView = (WebView) findViewById(R.id.web_view_content);
        btn_webview_back = (LinearLayout) findViewById(R.id.btn_webview_back);
        car_name = (TextView) findViewById(R.id.webview_car_name);
        btn_webview_back.setOnClickListener(onclicklistener);
        car_name.setText(current_car_name);
        WebSettings set = mWebView.getSettings();
        String user_agent = set.getUserAgentString();
        // Adds a fixed suffix to the default user agent, and every request made by this WebView
        // carries it.
        String update_agent = user_agent + "/agentApp";
        set.setUserAgentString(update_agent);
        mWebView.loadUrl(current_url);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation inside this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true);
        super.onCreate(savedInstanceState);
    }

    private View.OnClickListener onclicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            // The back button closes the screen rather than stepping back through the page
            // history.
            case R.id.btn_webview_back:
                finish();
                break;
            }
        }
    };
}
