/*
 * An account center screen with four tab pages (hot, gift, guide, account) that are swapped inside
 * one container through a view stack and a bottom tab bar. onCreate copies the session from
 * KkkService into the static user, builds views, then icons, then the first page, and starts
 * UserInfoTask. When that task gets a response it fills the profile fields and calls openSubView,
 * which can jump straight to a sub-page chosen by the "open_view" extra. While a sub-page opened
 * that way is showing, back and close end the screen through finishByOpenView with a result code.
 * The current instance is published through the static mInstance so that page views can reach it.
 */
package cn.draritro.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.draritro.sdk.api.ServerApi;
import cn.draritro.sdk.entry.SessionParser;
import cn.draritro.sdk.ui.BaseAccountView;
import cn.draritro.sdk.ui.accountview.AccountPageView;
import cn.draritro.sdk.ui.accountview.GiftPageView;
import cn.draritro.sdk.ui.accountview.GongLuePageView;
import cn.draritro.sdk.ui.accountview.HotPageView;
import cn.draritro.sdk.util.DialogUtil;
import cn.draritro.sdk.util.LogCounter;
import cn.draritro.sdk.util.ToastUtil;

import java.util.List;
import java.util.Stack;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 账号界面
 */
public class AccountActivity extends Activity implements
        android.view.View.OnClickListener {
    public static List<BaseAccountView.OnRefreshView> onRefreshViews = null;
    // 父LinearLayout
    private LinearLayout parentView;
    // 中间改变的view
    private RelativeLayout centerView;
    // 热点按钮
    private Button btnHot;
    // 礼包按钮
    private Button btnLibao;
    // 攻略按钮
    private Button btnGonglue;
    // 账号按钮
    private Button btnAccount;
    /**
     * Tab pages are created once in initViews and pushed again by identity on each tab tap.
     */
    private AccountPageView accountPageView;
    private GongLuePageView gongLuePageView;
    private GiftPageView giftPageView;
    /**
     * Kept equal to the top of mViewStack by pushView2Stack and popViewFromStack; back and close
     * compare it by reference against the page fields.
     */
    private View mCurrentView;
    /**
     * Bottom tab bar; hidden for good when isOneFloatMenu is set.
     */
    private LinearLayout accountBottomView;
    // 返回键
    private Button backView;
    private ImageView kkk_close;
    // 热点界面
    private HotPageView hotPageView;
    // 顶部标题
    public TextView titleView;

    /**
     * Text color of the selected tab, resolved by resource name in findViews.
     */
    private int navColor = 0;

    /**
     * Only the top view is attached to centerView. initViews puts hotPageView at the bottom, and
     * popViewFromStack finishes the activity rather than pop the last entry.
     */
    private Stack<View> mViewStack = new Stack<View>();

    /**
     * On/off icon pairs for the four tabs; their bounds are set in initDrawables because
     * setCompoundDrawables draws nothing without bounds.
     */
    private Drawable icon1On, icon1Off, icon2On, icon2Off, icon3On, icon3Off,
            icon4On, icon4Off;

    /**
     * Indexes 0 to 3 match the changePage and changeNavColor indexes.
     */
    private String[] tabsString = { "热点", "礼包", "攻略", "账号" };
    // 用户实体
    public static SessionParser user = null;

    /**
     * Set when the init result has exactly one entry; after that showBottom returns at once, so
     * the bar stays hidden.
     */
    private boolean isOneFloatMenu = false;

    /**
     * Set in onCreate, cleared in onDestroy.
     */
    private static AccountActivity mInstance;// 单例

    /**
     * Replaced in onBackPressed after an email is bound; onDestroy cancels only the latest task.
     */
    UserInfoTask userInfoTask;// 获取用户信息

    // 1-实名认证 2-充值限额 3-绑定手机
    private int openViewId;

    /**
     * Sent to the real-name page and, for code 3, picks the result in finishByOpenView; stays null
     * when the extra is missing or empty.
     */
    public String extend;

    /**
     * Set once openSubView dispatches; from then on back and close go through finishByOpenView.
     */
    public boolean isOpenSubView = false;

    /**
     * Loading dialog shown by UserInfoTask; each run overwrites this reference.
     */
    Dialog loadDialog;

    public static void startAccountActivity(Context c, int pageIndex) {
        // c is typed Context here, so this always resolves to the Context overload: even an
        // Activity caller gets a new-task launch and no result.
        startAccountActivity(c, pageIndex, 0, null);
    }

    /**
     * 展开 用户中心
     *
     * @param c
     * @param pageIndex 第几页
     * @param extend    扩展字段
     */
    public static void startAccountActivity(Activity c, int pageIndex,
                                            int openView, String extend) {
        // Activity overload: startActivityForResult with request code 0, so the caller receives
        // codes from finishResult and finishByOpenView.
        Intent intent = new Intent(c, AccountActivity.class);
        intent.putExtra("page_index", pageIndex);
        // Zero is left out because onCreate reads a missing "open_view" as 0, meaning no sub-page.
        if (openView != 0) {
            intent.putExtra("open_view", openView);
        }
        if (!TextUtils.isEmpty(extend)) {
            intent.putExtra("extend", extend);
        }
        c.startActivityForResult(intent, 0);// 要回调
    }

    /**
     * 展开 用户中心
     *
     * @param c
     * @param pageIndex 第几页
     * @param extend    扩展字段
     */
    public static void startAccountActivity(Context c, int pageIndex,
                                            int openView, String extend) {
        Intent intent = new Intent(c, AccountActivity.class);
        // Needed when starting from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("page_index", pageIndex);
        if (openView != 0) {
            intent.putExtra("open_view", openView);
        }
        if (!TextUtils.isEmpty(extend)) {
            intent.putExtra("extend", extend);
        }
        c.startActivity(intent);
    }

    /**
     * Null before the first onCreate and after onDestroy of the published instance.
     */
    public static AccountActivity getInstance() {
        return mInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before the session check, so even an instance that finishes at once is visible
        // until its onDestroy.
        mInstance = this;

        isOpenSubView = false;//重置
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 强制改为竖屏
        setContentView(getResources().getIdentifier("kkk_account", "layout", getPackageName()));

        // Without a session nothing is built; onDestroy copes because userInfoTask and loadDialog
        // stay null.
        if (KkkService.mSession == null) {
            finish();
            return;
        }

        // 要打开的二级界面，0 不打开
        openViewId = getIntent().getIntExtra("open_view", 0);// 0 默认

        if (getIntent().hasExtra("extend")) {
            extend = getIntent().getStringExtra("extend");
        }

        // A fresh static user each time, replacing any earlier one; UserInfoTask later adds the
        // profile fields.
        user = new SessionParser();
        user.setUserId(KkkService.mSession.userId);
        user.setUserName(KkkService.mSession.userName);
        user.setMobile(KkkService.mSession.mobile);
        user.setChargeLimit(KkkService.mSession.chargeLimit);
        user.setChargeLimitViewCfg(KkkService.mSession.chargeLimitViewCfg);
        user.setRealNameStatus(KkkService.mSession.realNameStatus);

        // Order matters: findViews sets titleView and centerView for initViews, and the icons must
        // exist before changePage colors the tabs. For example, page_index 2 leaves the stack as
        // [hot, guide] with title "攻略".
        findViews();
        initViews();
        initDrawables();
        changePage(getIntent().getIntExtra("page_index", 0));

        // Started after the views exist because onPreExecute shows a dialog on this activity and
        // onPostExecute refreshes accountPageView.
        userInfoTask = new UserInfoTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Runs on its own cached pool instead of AsyncTask's shared serial executor.
            userInfoTask.executeOnExecutor(Executors.newCachedThreadPool());
        } else {
            userInfoTask.execute();
        }

    }

    /**
     * Every view is looked up by resource name at runtime, and all clicks go to this activity's
     * onClick.
     */
    private void findViews() {

        parentView = (LinearLayout) findViewById(getResources().getIdentifier("kkk_parent", "id", getPackageName()));
        centerView = (RelativeLayout) findViewById(getResources()
                .getIdentifier("kkk_center_view", "id", getPackageName()));
        titleView = (TextView) findViewById(getResources().getIdentifier("kkk_title", "id", getPackageName()));
        btnHot = (Button) findViewById(getResources().getIdentifier("kkk_btn_hot", "id", getPackageName()));
        btnLibao = (Button) findViewById(getResources().getIdentifier("kkk_btn_libao", "id", getPackageName()));
        btnGonglue = (Button) findViewById(getResources()
                .getIdentifier("kkk_btn_gonglue", "id", getPackageName()));
        btnAccount = (Button) findViewById(getResources()
                .getIdentifier("kkk_btn_account", "id", getPackageName()));
        accountBottomView = (LinearLayout) findViewById(getResources()
                .getIdentifier("kkk_account_bottom", "id", getPackageName()));
        backView = (Button) findViewById(getResources().getIdentifier("kkk_back", "id", getPackageName()));
        kkk_close = (ImageView) findViewById(getResources()
                .getIdentifier("kkk_close", "id", getPackageName()));
        // 监听
        btnHot.setOnClickListener(this);
        btnLibao.setOnClickListener(this);
        btnGonglue.setOnClickListener(this);
        btnAccount.setOnClickListener(this);
        backView.setOnClickListener(this);
        kkk_close.setOnClickListener(this);
        navColor = this.getResources().getColor(
                getResources().getIdentifier("kkk_gonelue_nav", "color", getPackageName()));
    }

    private void initViews() {
        // 只有一个浮窗菜单时隐藏底部
        if (KkkService.initResult != null) {
            List floatMenus = KkkService.initResult.getEntryList();
            // Only a count of exactly one hides the bar; a null or larger list keeps it.
            if (floatMenus != null && floatMenus.size() == 1) {
                isOneFloatMenu = true;
                hideBottom();
            }
        }

        hotPageView = new HotPageView(this);
        accountPageView = new AccountPageView(this);
        gongLuePageView = new GongLuePageView(this);
        giftPageView = new GiftPageView(this);
        giftPageView.setOnClickListener(this);
        hotPageView.setActivity(this);
        accountPageView.setActivity(this);
        gongLuePageView.setActivity(this);
        giftPageView.setActivity(this);
        // The hot page becomes the stack base even when another page_index is requested, since
        // changePage pushes on top of it.
        mCurrentView = hotPageView;
        pushView2Stack(hotPageView);
        titleView.setText(tabsString[0]);
    }

    /**
     * Removing all children first keeps centerView showing only the new top, and focus moves from
     * the old top to the new one.
     */
    public void pushView2Stack(View view) {
        centerView.removeAllViews();
        if (mViewStack.size() > 0) {
            mViewStack.peek().clearFocus();
        }
        mViewStack.push(view);
        mCurrentView = view;
        centerView.addView(view);
        view.requestFocus();

    }

    /**
     * Before leaving the top view it is asked to refresh itself, with any exception printed and
     * ignored; returns the new top, or null after finishing when one entry is left.
     */
    public View popViewFromStack() {

        if (mViewStack.size() > 1) {
            try {
                if (mCurrentView instanceof BaseAccountView) {
                    ((BaseAccountView) mCurrentView).refreshView();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            View poppedView = mViewStack.pop();
            poppedView.clearFocus();
            View currentView = mViewStack.peek();
            mCurrentView = currentView;
            centerView.removeAllViews();
            centerView.addView(currentView);
            currentView.requestFocus();
            // Only the account page gets its title restored and is refreshed again when uncovered.
            if (mCurrentView == accountPageView) {
                setTitle(tabsString[3]);
                accountPageView.refreshView();
            }
            return currentView;
        } else {
            finish();
            return null;
        }
    }

    /**
     * Tab buttons push their page, and the back button does the same as the hardware back key.
     */
    @Override
    public void onClick(View v) {
        // 跳转到相应的界面
        if (v == btnHot) {
            changePage(0);
        } else if (v == btnLibao) {
            changePage(1);
        } else if (v == btnGonglue) {
            changePage(2);
        } else if (v == btnAccount) {
            changePage(3);
        } else if (backView == v) {
            // 返回 does what the back key does.
            onBackPressed();
        } else if (v == kkk_close) {
            // With a sub-page opened from the intent, close returns a result code instead of just
            // finishing.
            if (isOpenSubView) {
                finishByOpenView();
                return;
            }

            // On a web page that still has history, close pops the page instead of finishing the
            // screen.
            if (BaseAccountView.webViewPage != null
                    && mCurrentView == BaseAccountView.webViewPage
                    && AccountPageView.webViewPage.webView.canGoBack()) {
                popViewFromStack();
                showBottom();
            } else
                finish();
        }

    }

    /**
     * 打开二级界面
     */
    public void openSubView() {

        // Runs once per instance and only for codes 1 to 3; UserInfoTask calls it whenever the
        // server gave any response, even an error code.
        if (openViewId == 0) {
            return;
        }

        if (isOpenSubView) {
            return;
        }

        isOpenSubView = true;

        // Code 1 passes extend on; codes 2 and 3 ignore it here.
        switch (openViewId) {
            case 1:
                // 实名认证
                if (accountPageView != null) {
                    accountPageView.openRealNameWebview(extend);
                }
                break;
            case 2:
                // 充值限额
                if (accountPageView != null) {
                    accountPageView.openRechargeLimit();
                }
                break;
            case 3:
                // 绑定手机
                if (accountPageView != null) {
                    accountPageView.openBindPhone();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 修改密码界面
     */
    public void gotoUpdatePWD() {
        // Opens the password page inside the account page; nothing happens before initViews.
        if (accountPageView != null) {
            accountPageView.openPasswordAmend();
        }
    }

    /**
     * 返回结果码并关闭界面
     *
     * @param failCode
     */
    public void finishResult(int failCode) {
        // Always RESULT_CANCELED with the code in the "code" extra; only a caller that used the
        // Activity overload receives it.
        Intent data = new Intent();
        data.putExtra("code", failCode);
        setResult(RESULT_CANCELED, data);
        finish();
    }

    public void hideBottom() {
        // Checks visibility first so repeated calls change nothing.
        if (accountBottomView.getVisibility() == View.VISIBLE) {
            accountBottomView.setVisibility(View.GONE);
        }

    }

    public void showBottom() {
        if (isOneFloatMenu)// 一个模块，不让再显示了
        {
            return;
        }

        if (accountBottomView.getVisibility() == View.GONE) {
            accountBottomView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Checked in order: web history, leaving the recharge limit page, sub-page mode, then popping
     * non-tab pages. A tab page falls through to the default back, which finishes even if other
     * tabs lie below it in the stack.
     */
    @Override
    public void onBackPressed() {
        if (BaseAccountView.webViewPage != null
                && mCurrentView == BaseAccountView.webViewPage
                && AccountPageView.webViewPage.webView.canGoBack()) {// 网页回退
            AccountPageView.webViewPage.webView.goBack();
            return;
        }
        // The recharge limit is cancelled before the sub-page check, so it also happens when
        // finishByOpenView ends the screen.
        if (mCurrentView == accountPageView.rechargeLimitView) {// 离开充值限额页
            accountPageView.rechargeLimitView.cancelRechargeLimit();
        }

        if (isOpenSubView) {
            finishByOpenView();
            return;
        }

        if (mCurrentView != hotPageView && mCurrentView != giftPageView
                && mCurrentView != gongLuePageView
                && mCurrentView != accountPageView) {
            // 判断是否有popwindow 显示 ，如果dismiss
            if (accountPageView.userInfoUpdateView != null && accountPageView.userInfoUpdateView.pvOptions != null && accountPageView.userInfoUpdateView.pvOptions.isShowing()) {
                // An open picker consumes the back press and the page stays.
                accountPageView.userInfoUpdateView.pvOptions.dismiss();
                return;
            }

            if (accountPageView != null && accountPageView.itemClicked) {
                accountPageView.itemClicked = false;
                titleView.setText(tabsString[3]);
            }

            // After an email is bound the profile is fetched again; this run uses execute(), the
            // serial executor on newer platforms.
            if (accountPageView.emailCreated) {// 绑定邮箱后重新获取用户信息
                userInfoTask = new UserInfoTask();
                userInfoTask.execute();
            }

            // The page is popped after the title reset, so popViewFromStack can set the title
            // again if the account page is uncovered.
            popViewFromStack();
            showBottom();
        } else
            super.onBackPressed();
    }

    /**
     * 关闭二级页面
     */
    private void finishByOpenView() {
        // Result codes: real name done 2, not done 5; bind phone left unbound 3 when extend is "0"
        // (after login) and 4 when extend is "1" (after register). Case 3 with any other extend
        // does not finish, so the back press has no effect.
        switch (openViewId) {
            case 1:
                // 实名认证
                if (user.getRealNameStatus() == 1) {
                    // Codes go through setResult alone, with no data intent.
                    setResult(2);
                    finish();
                } else {
                    setResult(5);
                    finish();
                }
                break;
            case 3:
                // 绑定手机
                if (extend != null && extend.equals("0")) {
                    setResult(3);
                    finish();
                } else if (extend != null && extend.equals("1")) {
                    setResult(4);
                    finish();
                }
                break;
            // Code 2 and any unknown code finish with the activity's default result,
            // RESULT_CANCELED.
            default:
                finish();
                break;
        }
    }

    // 热点 礼包 攻略 账号
    public void changePage(int pageIndex) {

        // Each valid index pushes its page, highlights its tab and logs the index; any other index
        // only runs showBottom.
        switch (pageIndex) {
            case 0: // 热点
                pushView2Stack(hotPageView);
                changeNavColor(0);
                LogCounter.recordAccountClick(AccountActivity.this, 0);
                break;
            case 1: // 礼包
                pushView2Stack(giftPageView);
                changeNavColor(1);
                LogCounter.recordAccountClick(AccountActivity.this, 1);
                break;
            case 2: // 攻略
                pushView2Stack(gongLuePageView);
                changeNavColor(2);
                LogCounter.recordAccountClick(AccountActivity.this, 2);
                break;
            case 3: // 账号
                pushView2Stack(accountPageView);
                changeNavColor(3);
                LogCounter.recordAccountClick(AccountActivity.this, 3);
                break;

            default:
                break;
        }
        // Called for every index, so a tab tap shows the bar again unless only one float menu
        // exists.
        showBottom();
    }

    /**
     * All four tabs are first reset to black with off icons, so exactly one is highlighted for
     * indexes 0 to 3 and none otherwise.
     */
    private void changeNavColor(int index) {
        btnHot.setTextColor(Color.BLACK);
        btnHot.setCompoundDrawables(null, icon1Off, null, null);
        btnLibao.setTextColor(Color.BLACK);
        btnLibao.setCompoundDrawables(null, icon2Off, null, null);
        btnGonglue.setTextColor(Color.BLACK);
        btnGonglue.setCompoundDrawables(null, icon3Off, null, null);
        btnAccount.setTextColor(Color.BLACK);
        btnAccount.setCompoundDrawables(null, icon4Off, null, null);
        switch (index) {
            case 0:// 热点
                titleView.setText(tabsString[0]);
                btnHot.setTextColor(navColor);
                btnHot.setCompoundDrawables(null, icon1On, null, null);
                break;
            case 1:// 礼包
                titleView.setText(tabsString[1]);
                btnLibao.setTextColor(navColor);
                btnLibao.setCompoundDrawables(null, icon2On, null, null);
                break;
            case 2:// 攻略
                titleView.setText(tabsString[2]);
                btnGonglue.setTextColor(navColor);
                btnGonglue.setCompoundDrawables(null, icon3On, null, null);
                break;
            case 3:// 账号
                titleView.setText(tabsString[3]);
                btnAccount.setTextColor(navColor);
                btnAccount.setCompoundDrawables(null, icon4On, null, null);
                break;

            default:
                break;
        }
    }

    private void initDrawables() {

        icon1On = this.getResources().getDrawable(
                getResources().getIdentifier("kkk_home_hots_on", "drawable", getPackageName()));
        icon2On = this.getResources().getDrawable(
                getResources().getIdentifier("kkk_home_gifts_on", "drawable", getPackageName()));
        icon3On = this.getResources().getDrawable(
                getResources().getIdentifier("kkk_home_gonglue_on", "drawable", getPackageName()));
        icon4On = this.getResources().getDrawable(
                getResources().getIdentifier("kkk_home_account_on", "drawable", getPackageName()));

        icon1Off = this.getResources().getDrawable(
                getResources().getIdentifier("kkk_home_hots_off", "drawable", getPackageName()));
        icon2Off = this.getResources().getDrawable(
                getResources().getIdentifier("kkk_home_gifts_off", "drawable", getPackageName()));
        icon3Off = this.getResources().getDrawable(
                getResources().getIdentifier("kkk_home_gonglue_off", "drawable", getPackageName()));
        icon4Off = this.getResources().getDrawable(
                getResources().getIdentifier("kkk_home_account_off", "drawable", getPackageName()));

        setDrawableBounds(icon1On);
        setDrawableBounds(icon2On);
        setDrawableBounds(icon3On);
        setDrawableBounds(icon4On);
        setDrawableBounds(icon1Off);
        setDrawableBounds(icon2Off);
        setDrawableBounds(icon3Off);
        setDrawableBounds(icon4Off);
    }

    private void setDrawableBounds(Drawable icon) {
        // Bounds are the drawable's minimum size, which setCompoundDrawables needs to place the
        // icon above the text.
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
    }

    /**
     * Overloads Activity.setTitle with a String parameter and sets the custom title bar text.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (userInfoTask != null)
            userInfoTask.cancel(true);
        // A cancelled task skips onPostExecute, which would have dismissed the loading dialog.
        if (loadDialog != null)
            loadDialog.dismiss();
        // Cleared only if it still points to this instance, so a newer instance created before
        // this one is destroyed stays published.
        if (mInstance == this)
            mInstance = null;
    }

    /**
     * Fetches the profile off the main thread and returns the raw response JSON, or null on
     * failure.
     */
    class UserInfoTask extends AsyncTask<Integer, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A task cancelled before it starts shows no dialog.
            if (isCancelled()) {
                return;
            }
            loadDialog = DialogUtil.createLoadingDialog(AccountActivity.this,
                    AccountActivity.this, "", false);
            loadDialog.show();
        }

        @Override
        protected String doInBackground(Integer... params) {
            if (isCancelled()) {
                return null;
            }
            // Network request on the worker thread; a null result means the request failed.
            return ServerApi.getInstance(AccountActivity.this).getUserInfo();
        }

        @Override
        protected void onPostExecute(String json) {
            // The loading dialog is dismissed before the cancel check; a task cancelled in
            // onDestroy never gets here, and onDestroy dismisses it.
            if (loadDialog != null) {
                loadDialog.dismiss();
            }
            if (isCancelled()) {
                return;
            }
            if (json == null) {
                ToastUtil.show(AccountActivity.this, "获取用户信息失败");
            } else {
                JSONObject jsonObj;
                try {
                    // Any JSON error is printed and the remaining fields keep their old values,
                    // yet openSubView below still runs.
                    jsonObj = new JSONObject(json);
                    int code = jsonObj.getInt("code");
                    // A non-zero code shows the server's "msg" and skips the profile update.
                    if (code != 0) {
                        ToastUtil.show(AccountActivity.this,
                                jsonObj.getString("msg"));
                    } else {// 正常
                        // The body is turned by parseResponse into a second JSON string holding
                        // the profile fields.
                        json = ServerApi.getInstance(AccountActivity.this)
                                .parseResponse(json);
                        jsonObj = new JSONObject(json);
                        // Fields are set in order, so a missing key throws and leaves the fields
                        // after it unchanged.
                        user.birthday = jsonObj.getString("birthday");
                        user.sex = jsonObj.getString("sex");
                        user.occupation = jsonObj.getString("occupation");
                        user.province = jsonObj.getString("province");
                        user.city = jsonObj.getString("city");
                        // 邮箱解析
                        user.setEmail(jsonObj.getString("email"));
                        // The account page is refreshed to show the new profile, and the email
                        // view only after an email was just created.
                        if (accountPageView != null)
                            accountPageView.refreshView();
                        if (accountPageView != null
                                && accountPageView.bindEmailView != null) {
                            if (accountPageView.emailCreated)
                                accountPageView.bindEmailView.refreshView();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // 打开子模块
                openSubView();
            }

        }

    }

    /**
     * Empty override, so results from activities started here are not handled by this class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
