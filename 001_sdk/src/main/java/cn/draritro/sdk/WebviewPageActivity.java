/*
 * Shows a web page inside a portrait, title-less activity, taking the address from the
 * "webview_url" extra and finishing at once when it is empty. onCreate reads the extras and wires
 * the header buttons, then initProgressWebView configures the WebView, attaches the "KKKSDK"
 * JavaScript bridge and installs the two clients. The WebViewClient records the last intercepted
 * URL and any tel, weixin or alipays link, and doFinish reads both to decide how far back to step
 * through history. File uploads go through two chooser paths: each stores its pending callback in
 * a field, and onActivityResult answers that callback and then clears it.
 */
package cn.draritro.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.draritro.sdk.api.JavaScriptImp;
import cn.draritro.sdk.api.KkkApiClient;
import cn.draritro.sdk.ui.ProgressWebView;
import cn.draritro.sdk.util.DebugLog;
import cn.draritro.sdk.util.ResourceUtil;
import cn.draritro.sdk.util.ToastUtil;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

@SuppressLint("SetJavaScriptEnabled") @TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WebviewPageActivity extends Activity {

    protected ValueCallback<Uri> uploadFile;
    /**
     * Pending callback for the single-Uri upload path. It is set in openFileChooserImpl and nulled
     * after its answer in onActivityResult, so a later stray result with the same code is ignored.
     */
    public ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback for the Uri-array upload path. An empty array, not null, is delivered when
     * nothing was picked.
     */
    public ValueCallback<Uri[]> mUploadMessageForAndroid5;
    /**
     * Request codes for startActivityForResult. onActivityResult tells the two chooser paths apart
     * only by these, so the two values must stay different.
     */
    public final static int FILECHOOSER_RESULTCODE=1;
    public final static int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2;

    /**
     * Host of this first address is what setBridgeFor compares every later page against, so the
     * bridge follows the starting site, not the current one.
     */
    private String url;
    public String extend;
    private ProgressWebView progressWebView;
    private JavaScriptImp bridge;
    /**
     * Set by the mere presence of the "isWebPay" extra, whatever its value; it is read only in
     * onDestroy.
     */
    private boolean isWebPay;
    private TextView titleView;
    /**
     * Once set, it keeps the latest tel, weixin or alipays link for the rest of the activity's
     * life.
     */
    private String specialUrl; // 进入的特殊协议url.
    /**
     * Every URL passed to shouldOverrideUrlLoading overwrites this, so doFinish can tell whether
     * the special link was the very last one intercepted.
     */
    private String lastLoadUrl; // 最近一次拦截到的url.
    @SuppressLint("NewApi") @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // A missing or empty url toasts and finishes; the return keeps the layout and WebView
        // setup from running on a finishing activity.
        url = getIntent().getStringExtra("webview_url");
        if (TextUtils.isEmpty(url)) {
            ToastUtil.show(this, "url为空");
            finish();
            return;
        }
        if (getIntent().hasExtra("extend")) {
            extend = getIntent().getStringExtra("extend");
        }
        DebugLog.logObject(url);
        // hasExtra is used, so even an "isWebPay" extra of false marks the page as a payment page.
        if (getIntent().hasExtra("isWebPay")) {
            isWebPay = true;
        }
        try {
            // The version check plus try/catch make hardware acceleration best-effort; a failure
            // is only printed and setup continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Layout and view ids are resolved by name through ResourceUtil, so the "kkk_" resources
        // must exist under those names.
        this.setContentView(ResourceUtil.getResourceId(this, "layout", "kkk_webview_page"));
        // 竖屏.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The back button goes through doFinish and walks web history first; the close image below
        // finishes at once, whatever the history.
        Button button = (Button) findViewById(ResourceUtil.getResourceId(this, "id", "kkk_webview_back"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                doFinish();
            }});
        titleView = (TextView) findViewById(ResourceUtil.getResourceId(this, "id", "kkk_webview_title")); // 标题.
        ImageView closeImage = (ImageView) findViewById(ResourceUtil.getResourceId(this, "id", "kkk_close"));
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                WebviewPageActivity.this.finish();
            }});
        initProgressWebView(this);
    }

    @SuppressWarnings({ "deprecation", "unused" })
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    private void initProgressWebView(Context context) {
        // The WebView is created in code and added to the container frame rather than declared in
        // the layout.
        progressWebView = new ProgressWebView(this);
        progressWebView.setVerticalScrollBarEnabled(true);
        progressWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        bridge = new JavaScriptImp(this);
        // Registered before the first load so the starting page has it; setBridgeFor then adds or
        // removes it on each navigation.
        progressWebView.addJavascriptInterface(bridge, "KKKSDK");
        FrameLayout container = (FrameLayout)findViewById(ResourceUtil.getResourceId(this, "id", "kkk_webview_container"));
        container.addView(progressWebView);

        WebSettings settings = progressWebView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportZoom(true);        // 支持缩放.
        settings.setSaveFormData(true);       // 保存表格数据.
        settings.setSavePassword(false);      // 不保存密码.
        settings.setBuiltInZoomControls(false); // 设置显示缩放按钮.
        settings.setUseWideViewPort(true);    // 支持viewport.
        settings.setSupportMultipleWindows(false);
        // enable navigator.geolocation.
        settings.setGeolocationEnabled(true); // 启用地理定位.
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        // Cache, database and geolocation stores live in private app directories that getDir
        // creates on demand.
        settings.setAppCachePath(this.getDir("appcache", Context.MODE_PRIVATE).getPath());
        settings.setDatabasePath(this.getDir("databases", Context.MODE_PRIVATE).getPath());
        settings.setGeolocationDatabasePath(this.getDir("geolocation", Context.MODE_PRIVATE).getPath());
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setAppCacheEnabled(true);  // 开启 Application Cache.
        settings.setDomStorageEnabled(true); // 开启 DOM storage API 功能.
        settings.setJavaScriptEnabled(true);  // 启用JS.

        // sync cookies.
        CookieSyncManager.createInstance(this);
        // createInstance is called first so the singleton exists before getInstance is asked for
        // it.
        CookieSyncManager.getInstance().sync();
        // When offline at start, an inline message is loaded instead of url; nothing reloads the
        // page when the network returns.
        if (KkkApiClient.isNetworkAvailable(this)) {
            progressWebView.loadUrl(url);
        } else {
            progressWebView.loadData("网络异常,请检查重试", "text/html; charset=UTF-8", null);
        }

        progressWebView.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The host rule is applied at page start as well as in shouldOverrideUrlLoading,
                // so a page reached without passing through the override still gets it.
                setBridgeFor(view, url);
            }

            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.getHitTestResult();
                DebugLog.logObject("url = " + url);
                Uri uri = Uri.parse(url);
                // Recorded before the scheme test, so special and ordinary links both update it.
                lastLoadUrl = url;

                // These three schemes never load in the WebView: they go to an ACTION_VIEW intent,
                // and returning true stops the WebView from handling them.
                if ("tel".equals(uri.getScheme())
                        || "weixin".equals(uri.getScheme())
                        || "alipays".equals(uri.getScheme())) {
                	Intent intent = new Intent(Intent.ACTION_VIEW);
                	intent.setData(uri);
                	specialUrl = url;
                	// resolveActivity is null when no app handles the scheme; calling
                	// startActivity then would throw ActivityNotFoundException.
                	if (intent.resolveActivity(getPackageManager()) != null) {
                		startActivity(intent);
                	} else {
                		DebugLog.logObject("package not exists");
                		// Only a missing weixin handler closes the page with a toast; tel or
                		// alipays without a handler just leave the current page showing.
                		if ("weixin".equals(uri.getScheme())) {
                			ToastUtil.show(WebviewPageActivity.this, "请安装微信客户端后再使用");
                			finish();
                		}
                	}
                	return true;
                }
                // 所有的链接让其在webview内部打开.
                setBridgeFor(view, url);
                // Returning false lets every other link load inside this WebView, after the bridge
                // has been set for its host.
                return false;
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler,
                    SslError error) {
                // Any SSL certificate error cancels the load instead of proceeding.
                handler.cancel();
            }
        });

        progressWebView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            // Not marked @Override; the WebView calls it by name on the older single-file path.
            // AcceptType and capture are ignored, so any file type is offered.
            public void openFileChooser(final ValueCallback<Uri> uploadMsg, final String AcceptType, final String capture) {
                openFileChooserImpl(uploadMsg);
            }
            @SuppressLint("NewApi")
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true claims the request, so filePathCallback must later get a value;
                // onActivityResult supplies it.
                openFileChooserImplForAndroid5(filePathCallback);
                return true;
            }

            @Override public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // When offline the header shows a network-error text and the page title is
                // ignored.
                if (!KkkApiClient.isNetworkAvailable(view.getContext())) {
                    titleView.setText("网络异常");
                    return;
                }
                if (titleView != null) {
                    if (!TextUtils.isEmpty(view.getTitle())) {
                        String titleStr = view.getTitle();
                        // Titles longer than ten characters keep the first ten plus "...", so a
                        // 15-character title shows as 13 characters.
                        if (titleStr.length() > 10) {
                            titleStr = titleStr.substring(0, 10);
                            titleStr += "...";
                        }
                        // The check runs after truncation; "weixin" has only 6 characters, so it
                        // reaches here unchanged and is swapped for the label in the code.
                        if ("weixin".equals(titleStr)) {
                        	titleStr = "微信";
                        }
                        titleView.setText(titleStr);
                    }
                }
            }
        });
    }

    /**
     * Saves the callback, then opens a system chooser for any openable content type under
     * FILECHOOSER_RESULTCODE.
     */
    private void openFileChooserImpl(ValueCallback<Uri> uploadMsg) {
        DebugLog.logObject("open FileChooser");
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE);
    }

    /**
     * Same as the single-file path, but it builds the ACTION_CHOOSER intent by hand with
     * EXTRA_INTENT and EXTRA_TITLE.
     */
    private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg) {
        DebugLog.logObject("open FileChooser For Android5");
        mUploadMessageForAndroid5 = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        DebugLog.logObject("webview onActivityResult");
        // Results are handled only while the WebView exists; otherwise the pending callbacks are
        // left as they are.
        if (progressWebView != null) {
            if (requestCode == FILECHOOSER_RESULTCODE) {
                DebugLog.logObject("onActivityResult FILECHOOSER_RESULTCODE");
                if (null == mUploadMessage) {
                    return;
                }
                // Cancel, or a result with no intent, yields null, which is still delivered so the
                // page's pending upload ends.
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
            else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
                DebugLog.logObject("onActivityResult FILECHOOSER_RESULTCODE_FOR_ANDROID_5");
                if (null == mUploadMessageForAndroid5) {
                    return;
                }
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                // At most one Uri is delivered, taken from getData; a cancel sends an empty array.
                if (result != null) {
                    mUploadMessageForAndroid5.onReceiveValue(new Uri[]{result});
                } else {
                    mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});
                }
                mUploadMessageForAndroid5 = null;
            }
        }
    }

    /**
     * KKKSDK 只给与本页同一站点的页面使用; 跳到其它站点时先把它移除.
     */
    private void setBridgeFor(WebView view, String pageUrl) {
        if (TextUtils.equals(Uri.parse(pageUrl).getHost(), Uri.parse(url).getHost())) {
            view.addJavascriptInterface(bridge, "KKKSDK");
        } else {
            view.removeJavascriptInterface("KKKSDK");
        }
    }

    @Override
    public void onBackPressed() {
        doFinish();
    }

    @SuppressLint("NewApi")
	private void doFinish() {
        // With history, back steps inside the page; with none, or before the WebView exists, the
        // activity closes.
        if (null != progressWebView && progressWebView.canGoBack()) {
        	// The one-or-two-step rule applies only while specialUrl starts with "weixin"; any
        	// other special link, or none, falls through to a single goBack.
        	if (!TextUtils.isEmpty(specialUrl) && specialUrl.startsWith("weixin")) {
        		// 最后加载的是微信链接时只退一步,否则退两步.
        		if (specialUrl.equals(lastLoadUrl)) {
            		progressWebView.goBackOrForward(-1);
        		} else {
        			progressWebView.goBackOrForward(-2);
        		}
        	} else {
            	progressWebView.goBack();
        	}
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // For payment pages this only logs, and only when commonCallBack is set; no result is sent
        // from here.
        if (isWebPay) {
            if (KkkService.commonCallBack != null) {
                DebugLog.logObject("web pay page closed");
            }
        }
        if (progressWebView != null) {
            // The WebView is destroyed after super.onDestroy so its resources are released with
            // the activity.
            progressWebView.destroy();
        }
    }
}
