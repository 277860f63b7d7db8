/*
 * Binds a phone number to the signed-in account or removes it, switching the form between a bind
 * mode and an unbind mode. Asking for a code runs sendBindPhone and then sendSMS, whose worker
 * thread sends the request, keeps the returned codeSign and timeout, and counts down 60 seconds by
 * posting messages to handler, which alone changes the buttons. Pressing the main button stores
 * the entered number and code in fields and starts BindPhone, which sends them together with
 * codeSign and timeout. On success BindPhone updates the session and user, sets isRefreshBindView
 * so a running countdown stops, and flips the form to the other mode.
 */
package cn.draritro.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.draritro.sdk.AccountActivity;
import cn.draritro.sdk.KkkService;
import cn.draritro.sdk.api.KkkApiClient;
import cn.draritro.sdk.api.ServerApi;
import cn.draritro.sdk.util.DialogUtil;
import cn.draritro.sdk.util.DebugLog;
import cn.draritro.sdk.util.ToastUtil;
import cn.draritro.sdk.util.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定解绑手机可用的view
 */
public class BindPhoneView extends BaseAccountView implements View.OnClickListener {

    int color = 0;
    private Button bindView;//绑定手机
    private Button btnGetCode;//获取验证码
    private Button btnGetCodeUnbind;//获取验证码
    private EditText etPhoneNumber, etCode;//输入手机号码
    private TextView hintView;
    /**
     * Filled by sendSMS on its worker thread from a successful send-code response and sent back
     * unchanged with the bind or unbind request, so both stay null until a code request has
     * succeeded.
     */
    private String codeSign;
    private String timeout;
    /**
     * Guards sendBindPhone against a second request; sendSMS sets it before starting its thread
     * and clears it in its finally block, once the countdown ends, stops early or the request
     * fails.
     */
    private boolean isSendCode;//是否已经发送验证码

    private boolean isSendBindPhoneing;//是否正在提交绑定或解绑请求

    public BindPhoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BindPhoneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public BindPhoneView(Context context, AccountActivity activity) {
        super(context);
        // init reads accountActivity.user, a static field, so it also runs from the two inflation
        // constructors, which leave accountActivity null.
        this.accountActivity = activity;
        init(context);
    }

    private void init(Context context) {
        // The layout and every view id are looked up by name at run time, so the host package must
        // contain kkk_bound_phone with these ids.
        LayoutInflater.from(getContext()).inflate(getResources().getIdentifier("kkk_bound_phone", "layout", getContext().getPackageName()), this);

        bindView = (Button) findViewById(getResources().getIdentifier("kkk_btn_bind", "id", getContext().getPackageName()));
        btnGetCode = (Button) findViewById(getResources().getIdentifier("kkk_get_code", "id", getContext().getPackageName()));
        btnGetCodeUnbind = (Button) findViewById(getResources().getIdentifier("kkk_get_code_unbind", "id", getContext().getPackageName()));
        etPhoneNumber = (EditText) findViewById(getResources().getIdentifier("kkk_phone_number", "id", getContext().getPackageName()));
        etCode = (EditText) findViewById(getResources().getIdentifier("kkk_et_code", "id", getContext().getPackageName()));
        hintView = (TextView) findViewById(getResources().getIdentifier("kkk_hint", "id", getContext().getPackageName()));

        //添加绑定点击事件
        bindView.setOnClickListener(this);
        btnGetCode.setOnClickListener(this);
        btnGetCodeUnbind.setOnClickListener(this);

        // Starts in bind mode when there is no user or the user has no mobile number, otherwise in
        // unbind mode; for example, a user with a stored number sees that number locked and the
        // unbind button.
        if (accountActivity.user != null) {//user 异常情况处理
            if (TextUtils.isEmpty(accountActivity.user.getMobile())) {
                refreshBindView(true);
            } else {
                refreshBindView(false);
            }
        } else {
            refreshBindView(true);
        }
    }

    /**
     * Set by BindPhone after a successful bind or unbind; the countdown loop in sendSMS checks it
     * once a second, restores the code button's text, clears it again and ends.
     */
    private boolean isRefreshBindView;//绑定状态切换后停止倒计时的标志

    /**
     * 根据是否绑定切换界面
     */
    private void refreshBindView(boolean isBind) {
        if (isBind) {
            initBindView();

        } else {
            initUnBindView();
        }
    }

    /**
     * 进入绑定界面
     */
    private void initBindView() {
        // Entering a mode clears the send guard, so the code button of the new mode is not blocked
        // by the old state.
        isSendCode = false;

        DebugLog.logObject("初始化绑定视图");
        // isBindPhone decides which request onClick starts and which result dialogs BindPhone
        // shows; only initBindView and initUnBindView set it.
        isBindPhone = true;
        hintView.setText("绑定手机可提升账户安全等级\n请输入手机验证绑定");
        bindView.setText("绑定手机");

        if (accountActivity != null) {
            accountActivity.setTitle("绑定手机");
        }
        //清空上一次占用的数据
        etCode.setText("");
        etPhoneNumber.setText("");
        //可以编辑;
        etPhoneNumber.setEnabled(true);
        btnGetCode.setText("获取验证码");
        btnGetCode.setVisibility(View.VISIBLE);
        btnGetCodeUnbind.setVisibility(View.GONE);
    }

    /**
     * 进入解绑界面
     */
    private void initUnBindView() {
        isSendCode = false;
        DebugLog.logObject("初始化解绑视图");
        isBindPhone = false;
        hintView.setText("您的账号已绑定手机\n解除绑定会降低账户的安全等级");
        bindView.setText("解除绑定");

        if (accountActivity != null) {
            accountActivity.setTitle("解绑手机");
        }
        //清空上一次占用的数据
        etCode.setText("");

        //显示已绑定的手机号
        etPhoneNumber.setText(accountActivity.user.getMobile());

        // The bound number is shown and locked, so onClick and sendBindPhone read exactly that
        // number for the unbind code and request. This is only reached with a user present: from
        // init when the user has a number, or after a successful bind.
        etPhoneNumber.setEnabled(false);
        btnGetCodeUnbind.setText("获取验证码");
        btnGetCode.setVisibility(View.GONE);
        btnGetCodeUnbind.setVisibility(View.VISIBLE);
    }


    //是否绑定手机,用于判断时候绑定，或解绑
    private boolean isBindPhone;
    /**
     * Copies of the form taken on submit; BindPhone reads them in doInBackground and
     * onPostExecute, so the values sent are the ones just checked rather than later edits.
     */
    String phoneNumber;
    String code;

    @Override
    public void onClick(View v) {
        if (v == bindView) {//点击绑定按钮事件

            phoneNumber = etPhoneNumber.getText().toString();
            code = etCode.getText().toString();

            // Both checks run before any request, so an invalid number or an empty code only shows
            // a toast and nothing is sent.
            if (!checkPhoneNumber(phoneNumber)) {
                ToastUtil.show(getContext(), "手机号码不正确");
                return;
            }

            //code != null 判断必须
            if (TextUtils.isEmpty(code)) {
                ToastUtil.show(getContext(), "验证码不能为空");
                return;
            }

            isSendBindPhoneing = true;
            // Argument 1 makes BindPhone send a bind request, 2 an unbind request; isBindPhone
            // reflects the mode currently shown.
            if (isBindPhone) {
                new BindPhone().execute(1);
            } else {
                new BindPhone().execute(2);
            }


        } else if (v == btnGetCode) {
            sendBindPhone(1);
        } else if (v == btnGetCodeUnbind) {
            sendBindPhone(2);
        }
    }

    /**
     * flag is 1 for bind and 2 for unbind; unbind first shows a confirm dialog whose second button
     * leaves for the password screen instead of sending.
     */
    private void sendBindPhone(int flag) {
        DebugLog.logObject("点击发送验证码 " + flag);
        // Returns silently while an earlier code request or its countdown is still running.
        if (isSendCode) {
            return;
        }
        final String phoneNumber = etPhoneNumber.getText().toString();
        if (!checkPhoneNumber(phoneNumber)) {
            ToastUtil.show(getContext(), "手机号码不正确");
            return;
        }

        //解绑时先弹出提示。
        if (flag == 2) {
            // hintDialog is assigned from this call's result, and both listeners read the field
            // only when clicked, after the assignment, so they can dismiss the dialog they belong
            // to.
            hintDialog = showUnBindPhoneHint(accountActivity.user.getUserName(), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hintDialog != null && hintDialog.isShowing()) {
                        hintDialog.dismiss();
                    }
                    sendSMS(flag, phoneNumber);
                }
            }, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hintDialog != null && hintDialog.isShowing()) {
                        hintDialog.dismiss();
                    }
                    // accountActivity is null for views built from XML; then this button only
                    // closes the dialog.
                    if (accountActivity != null) {
                        accountActivity.popViewFromStack();
                        accountActivity.showBottom();
                        accountActivity.gotoUpdatePWD();
                    }
                }
            });
        } else {
            sendSMS(flag, phoneNumber);
        }
    }

    private void sendSMS(final int flag, final String phoneNumber) {
        // The guard is set on the UI thread before the worker starts, so a quick second click is
        // already rejected.
        isSendCode = true;
        loadDialog = DialogUtil.createLoadingDialog(getContext(), "", false);
        loadDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Maps flag to the server's code type: flag 1 (bind) sends type 3, any other flag
                // sends type 4.
                int type = 3;
                if (flag == 1) {//flag 用于区别绑定还是解绑标识
                    type = 3;
                } else {
                    type = 4;
                }
                // Blocking network call, which is why this runs on a separate thread rather than
                // the UI thread.
                String json = ServerApi.getInstance(getContext()).sendCode(phoneNumber, type);
                try {
                    if (loadDialog != null) {
                        loadDialog.dismiss();
                    }
                    JSONObject jsonObject = new JSONObject(json);
                    // A non-zero code sends the server's msg to the handler as a toast (what 2)
                    // and ends without any countdown.
                    if (jsonObject.getInt("code") != 0) {
                        Message msg = new Message();
                        msg.what = 2;
                        msg.obj = jsonObject.getString("msg");
                        handler.sendMessage(msg);
                        return;

                    } else {//表示成功
                        // On success the response goes through parseResponse, whose result must
                        // hold code_sign and timeout; a missing key throws and is reported as a
                        // failed send.
                        json = ServerApi.getInstance(getContext()).parseResponse(json);
                        JSONObject object = new JSONObject(json);
                        codeSign = object.getString("code_sign");
                        timeout = object.getString("timeout");
                        // Posts 60, 59, ... 1 as the seconds left, one per second, then -1 after
                        // the loop; flag picks what 1 for the bind button or 3 for the unbind
                        // button.
                        int sec = 60;
                        while (sec > 0) {
                            // Checked before every tick, so after a mode switch the countdown
                            // stops within about a second and sends what 4 to reset that button's
                            // text.
                            if (isRefreshBindView) {//绑定状态已切换
                                Message msg = new Message();
                                msg.what = 4;
                                msg.obj = flag;
                                handler.sendMessage(msg);
                                isRefreshBindView = false;
                                return;
                            } else {
                                Message msg = new Message();

                                if (flag == 1) {//绑定
                                    msg.what = 1;
                                } else {    //解绑
                                    msg.what = 3;
                                }
                                msg.obj = sec;
                                handler.sendMessage(msg);
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            sec--;
                        }

                        Message msg = new Message();
                        if (flag == 1) {//绑定
                            msg.what = 1;
                        } else {    //解绑
                            msg.what = 3;
                        }
                        msg.obj = -1;
                        handler.sendMessage(msg);
                    }

                } catch (Exception e) {
                    // No answer (null) or one that can't be read: the send failed.
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = "验证码发送失败";
                    handler.sendMessage(msg);
                } finally {
                    // Runs on every exit, including the early returns, so a new code can be
                    // requested once this thread is done.
                    isSendCode = false;
                }
            }
        }).start();
    }


    Dialog loadDialog;
    private AccountActivity accountActivity;
    BaseHintDialog hintDialog;

    /**
     * Created with the no-argument Handler constructor, so it runs on the Looper of the thread
     * that builds the view; all button and toast changes from the worker thread pass through it.
     * what 1 and 3 carry the seconds left, with -1 meaning finished, 2 carries a toast text, and 4
     * carries the flag whose button text is reset.
     */
    private Handler handler = new Handler() {
        //处理验证码倒计时和提示
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 || msg.what == 3) {
                //倒计时显示  解绑 和绑定
                int sec = (Integer) msg.obj;
                // -1 ends the countdown and the button reads 重新获取; any other value is shown as
                // seconds, for example 60 appears as 60秒.
                if (sec == -1) {
                    if (msg.what == 1) {
                        btnGetCode.setText("重新获取");
                    } else {
                        btnGetCodeUnbind.setText("重新获取");
                    }
                } else {
                    if (msg.what == 1) {
                        btnGetCode.setText(sec + "秒");
                    } else {
                        btnGetCodeUnbind.setText(sec + "秒");
                    }
                }

            } else if (msg.what == 2) {
                //发送验证码异常处理

                ToastUtil.show(getContext(), (String) msg.obj);

            } else if (msg.what == 4) {
                //恢复获取验证码按钮文字
                if ((Integer) msg.obj == 1) {
                    // The flag sent from sendSMS picks the button: 1 resets the bind code button,
                    // anything else the unbind one.
                    btnGetCode.setText("获取验证码");
                } else {
                    btnGetCodeUnbind.setText("获取验证码");
                }
            }
        }

    };

    /**
     * Null or empty fails at once; otherwise CommonUtil.isValidAny alone decides.
     */
    private boolean checkPhoneNumber(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }
        if (!CommonUtil.isValidAny(phone)) {
            return false;
        }
        return true;
    }

    /**
     * 绑定手机或解绑手机
     */
    class BindPhone extends AsyncTask<Integer, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // loadDialog is shared with sendSMS; this replaces the reference with a new loading
            // dialog.
            loadDialog = DialogUtil.createLoadingDialog(getContext(), "", false);
            loadDialog.show();
        }

        @Override
        protected String doInBackground(Integer... params) {
            String json = null;
            // Any argument other than 1 or 2 leaves json null, which onPostExecute treats as a
            // failure.
            if (params[0] == 1) {
                json = ServerApi.getInstance(getContext()).bindPhone(phoneNumber, code, codeSign, timeout);
            } else if (params[0] == 2) {
                json = ServerApi.getInstance(getContext()).unbindPhone(phoneNumber, code, codeSign, timeout);
            }
            return json;
        }

        @Override
        protected void onPostExecute(String result) {
            if (loadDialog != null) {
                loadDialog.dismiss();
            }

            //隐藏键盘，当操作结束时候
            try {
                // Hides the keyboard whatever the outcome; a failure here is only logged and does
                // not stop the result handling.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // A null result means no request was made or no answer came back; the error dialog
            // shown matches the current mode.
            if (result == null) {
                if (isBindPhone) {
                    showBindPhoneErr();
                } else {
                    showUnBindPhoneErr();
                }
            } else {//请求了之后
                try {
                    JSONObject jo = new JSONObject(result);
                    // A non-zero code shows the server's msg and leaves the mode unchanged.
                    if (jo.getInt("code") != 0) {
                        ToastUtil.show(getContext(), jo.getString("msg"));
                    } else {// =0 时候 成功

                        if (isBindPhone) {
                            // The session's mobile is updated only when a session exists.
                            if (KkkService.mSession != null) {
                                KkkService.mSession.mobile = phoneNumber;
                            }
                            // The user's mobile must be set before refreshBindView below, since
                            // initUnBindView shows user.getMobile().
                            accountActivity.user.setMobile(phoneNumber);
                            showBindPhoneOk(new HintDialogCallback() {

                                public void dismiss() {
                                    if (accountActivity != null) {
                                        /* 判断是否以子视图方式打开 */
                                        if (accountActivity.isOpenSubView) {
                                            if (!TextUtils.isEmpty(accountActivity.extend)) {
                                                // In sub-view mode a non-empty extend is parsed as
                                                // an int and set as the activity result before
                                                // finishing, so extend must then hold a number.
                                                accountActivity.setResult(Integer.parseInt(accountActivity.extend));
                                            }

                                            accountActivity.finish();
                                        } else {
                                            accountActivity.popViewFromStack();
                                            accountActivity.showBottom();
                                        }
                                    }
                                }
                            });
                        } else {
                            // Unbinding clears the mobile in both session and user, then saves the
                            // session through saveUserInfoAsync with argument 7.
                            KkkService.mSession.mobile = "";
                            accountActivity.user.setMobile("");

                            KkkApiClient.getInstance(accountActivity).saveUserInfoAsync(
                                    7, KkkService.mSession);
                            showUnBindPhoneOk(new HintDialogCallback() {

                                public void dismiss() {
                                    if (accountActivity != null) {

                                        accountActivity.popViewFromStack();
                                        accountActivity.showBottom();
                                    }
                                }
                            });
                        }
                        // The flag stops any countdown still running in sendSMS. isBindPhone still
                        // holds the old mode here, so refreshBindView(!isBindPhone) moves to the
                        // other mode: a bind success leads to the unbind form showing the new
                        // number, and an unbind success to an empty bind form.
                        isRefreshBindView = true;
                        refreshBindView(!isBindPhone);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Cleared once a response has arrived.
                isSendBindPhoneing = false;//点击完成标识
            }

        }
    }

}
