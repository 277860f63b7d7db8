/*
 * A Tencent X5 WebView subclass; both constructors install its own page client, chrome client and
 * download listener. Downloads are handed to the system as an ACTION_VIEW intent for the URL. Page
 * titles are shown in an optional TextView registered through setTitle(TextView), and load
 * progress is only logged.
 */
package cn.draritro.sdk.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.draritro.sdk.util.DebugLog;

import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebView;

public class ProgressWebView extends WebView {
    private static final String TAG = "ProgressWebView";

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient());
        // The constructor's context is captured by the listener and used to start the intent, so
        // any download URL leaves the WebView for whatever app handles it.
        setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }});
    }

    public ProgressWebView(Context context) {
        super(context);
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient());
        setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }});
    }

    private class WebViewClient extends com.tencent.smtt.sdk.WebViewClient {

        public boolean shouldOverrideUrlLoading(WebView view, String url){
            return overrideUrlLoading(view,url);
        }


        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            DebugLog.logObjectWithTag(TAG,"doUpdateVisitedHistory url="+url);
            super.doUpdateVisitedHistory(view, url, isReload);
        }

    };

    /**
     * Calls loadUrl itself only when there is back history and a hit-test result; otherwise it
     * only logs. It always returns false, even after an exception, so the WebView goes on loading
     * the URL as well.
     */
    public boolean overrideUrlLoading(WebView view, String url){
        try{
            HitTestResult hitTest = view.getHitTestResult();
            if (view.canGoBack() && hitTest != null)  {
                DebugLog.logObjectWithTag(TAG,"shouldOverrideUrlLoading url="+url);
                view.loadUrl(url);
            } else {
                DebugLog.logObject("!view.canGoBack()");
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return false;
    }

    public class WebChromeClient extends com.tencent.smtt.sdk.WebChromeClient {

        @Override public void onProgressChanged(WebView view, int newProgress) {
            setProgressBarProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }

        @Override public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            setTitle(view.getTitle());
        }
    }

    public void setProgressBarProgress(int newProgress) {
        DebugLog.logObject(" onProgressChanged  + newProgress" + newProgress);
    }

    private TextView titleTextView ;// 用于显示webview的标题

    /**
     * Has no effect until a TextView is registered, and ignores null or empty titles. Titles over
     * 10 characters are cut: a 14-character title shows as its first 10 plus "...", while one of
     * exactly 10 is kept whole.
     */
    public void setTitle(String title){
        DebugLog.logObject("webview title:"+title);
        if(titleTextView!=null && !TextUtils.isEmpty(title)) {
            int size=title.length();
            if(size>10)title=title.substring(0,10)+"...";
            titleTextView.setText(title);
        }
    }

    @Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Registers the TextView that page titles are written to.
     */
    public void setTitle(TextView titleTextView) {
        this.titleTextView = titleTextView;
    }
}
