/*
 * Hosts one ProgressWebView with JavaScript on, zoom off, form-data saving on, password saving off
 * and UTF-8 as the default text encoding. loadUrl passes the address straight to that web view.
 * The upload callbacks, result codes, activity and title view are held here as fields for other
 * code to set and read.
 */
package cn.draritro.sdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WebViewPage extends LinearLayout {
    public ProgressWebView webView;
    public ValueCallback<Uri> mUploadMessage;
    public ValueCallback<Uri[]> mUploadMessageForAndroid5;
    public final static int FILECHOOSER_RESULTCODE = 1;
    public final static int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2;
    private Activity activity;
    TextView titleTextView;

    public WebViewPage(Context context) {
        super(context);
        initUI(context);
    }
    
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void initUI(Context context) {
        webView = new ProgressWebView(context);
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setVerticalScrollBarEnabled(true);
        webView.getSettings().setSupportZoom(false);// 不支持缩放
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptEnabled(true);
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the web view take whatever space the layout's other children leave along
        // its orientation.
        params.weight = 1;
        addView(webView, params);
    }

    public void setTitleTextView(TextView titleTextView) {
        this.titleTextView = titleTextView;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);

    }
}
