/*
 * Screen for binding an email to the current account or, if one is already bound, unbinding it.
 * refreshView picks the mode from AccountActivity.user's email. A button click then starts the
 * BindEmail AsyncTask with flag 1, which binds the typed address, or flag 2, which unbinds,
 * reading the shared email field. isBindEmailSending blocks repeated taps until onPostExecute. The
 * server reply is read as JSON with code and msg fields.
 */
package cn.draritro.sdk.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.draritro.sdk.AccountActivity;
import cn.draritro.sdk.api.ServerApi;
import cn.draritro.sdk.util.CommonUtil;
import cn.draritro.sdk.util.DialogUtil;
import cn.draritro.sdk.util.StringHelper;
import cn.draritro.sdk.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BindEmailView extends BaseAccountView implements View.OnClickListener {
    public BindEmailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BindEmailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public BindEmailView(Context context) {
        super(context);
        init(context);
    }

    /**
     * The layout must provide the three ids looked up below. refreshView at the end sets the
     * initial mode.
     */
    private void init(Context context) {
        LayoutInflater.from(getContext()).inflate(
                getResources().getIdentifier("kkk_bound_mail", "layout",getContext().getPackageName()), this);
        bindView = (Button) findViewById(getResources().getIdentifier("kkk_btn_bind_email","id",getContext().getPackageName()));
        hintView = (TextView) findViewById(getResources().getIdentifier("kkk_hint", "id",getContext().getPackageName()));
        etEmail = (EditText) findViewById(getResources().getIdentifier("kkk_et_email","id",getContext().getPackageName()));
        bindView.setOnClickListener(this);
        refreshView();
    }

    /**
     * Overrides the base method without calling super, so this view's refresh does not fire the
     * shared callbacks. With no user, or an empty email, it shows the bind form.
     */
    @Override
    public void refreshView(){
        if (AccountActivity.user != null) {
            if (TextUtils.isEmpty(AccountActivity.user.getEmail())) {
                refreshBindView(true);
            } else {
                refreshBindView(false);
            }
        }else {
            refreshBindView(true);
        }
    }

    /**
     * true shows the bind form and false shows the unbind form.
     */
    private void refreshBindView(boolean isBind){
        if(isBind){
            initBindView();
        }else{
            initUnBindView();
        }
    }

    private void initBindView() {
        isBindEmail = false;
        isBindEmailSending = false;
        hintView.setText("绑定邮箱可提升账号安全等级\n请输入提示进行验证绑定");
        etEmail.setText("");
        etEmail.setEnabled(true);
        bindView.setText("绑定邮箱");
    }

    private void initUnBindView() {
        isBindEmail = true;
        isBindEmailSending = false;
        hintView.setText("您的账号已绑定邮箱\n解除绑定会降低账户的安全等级");
        // accountActivity.user is the same static field that refreshView reads, so the reference
        // resolves even when accountActivity is null. The address is shown through maskAccount and
        // locked from editing.
        etEmail.setText("" + StringHelper.maskAccount(accountActivity.user.getEmail()));
        etEmail.setEnabled(false);
        bindView.setText("解除绑定");
    }

    private EditText etEmail;
    private Button bindView;
    private TextView hintView;

    /**
     * true when the view is in unbind mode, which routes clicks to flag 2.
     */
    private boolean isBindEmail;
    boolean isBindEmailSending;
    /**
     * 1 means bind and 2 means unbind; passed to the task as params[0].
     */
    private int flag = 0;
    private String email;


    @Override
    public void onClick(View v) {
        if(v==bindView){
            // The guard is set before validation and cleared again on an invalid email, so the
            // button stays usable after a bad input.
            if(isBindEmailSending){
                return ;
            }else{
                isBindEmailSending = true;
            }
            if(isBindEmail){
                // Unbinding uses the stored address, not the masked text in the field.
                email = accountActivity.user.getEmail();
                flag = 2;
                new BindEmail().execute(flag);
                return ;
            }
            email = etEmail.getText().toString();
            if (!CommonUtil.isValidEmail(email)) {
                ToastUtil.show(getContext(), "邮箱格式不正确");
                isBindEmailSending = false;
                return;
            }
            flag = 1;
            new BindEmail().execute(flag);
        }
    }

    class BindEmail extends AsyncTask<Integer, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Kept in the base-class slot so onPostExecute can dismiss it.
            loadDialog = DialogUtil  //加载提示
                    .createLoadingDialog(BindEmailView.this.getContext(), "", false);
            loadDialog.show();
        }

        @Override
        protected String doInBackground(Integer... params) {
            String result = null;
            // Any flag other than 1 or 2 leaves result null, which onPostExecute reports with the
            // "绑定出错" toast.
            if(params[0]==1){
                //发验证邮箱请求
                result = ServerApi.getInstance(getContext()).bindMail(email);
            }else if(params[0]==2){
                //发解除绑定请求
                result = ServerApi.getInstance(getContext()).unbindMail();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Cleared first, so every outcome, including errors, lets the user tap again.
            isBindEmailSending = false;
            if(loadDialog!=null){
                loadDialog.dismiss();
            }
            if(result==null){
                ToastUtil.show(getContext(), "绑定出错");
            }else{
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A nonzero code shows the server msg. Code 0 with an empty msg shows the
                    // email-sent dialog, and code 0 with a non-empty msg shows that msg as a
                    // toast. For example, {"code":0,"msg":""} opens the dialog. On code 0 the soft
                    // keyboard is hidden in both cases.
                    if(jsonObject.getInt("code")!=0){
                        ToastUtil.show(getContext(), jsonObject.getString("msg"));
                    }else{
                        if(jsonObject.getString("msg").equals("")){
                            showBindEmailDialogOk(null);
                        }else{
                            ToastUtil.show(getContext(), jsonObject.getString("msg"));
                        }
                        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.show(getContext(), "绑定出错");
                }
            }
        }
    }
}
