/*
 * Lets the current user submit a real name and ID-card number, or shows a confirmation panel once
 * verified. init inflates the base layout and then one of two ViewStubs, chosen by
 * AccountActivity.user's real-name status. The form's submit button starts the RealName task. On
 * success that task updates the user and the KkkService session and switches to the confirmation
 * panel. isSending blocks a second submit while a request is pending, and strPos feeds both the
 * request and the OK button's exit behaviour.
 */
package cn.draritro.sdk.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.draritro.sdk.AccountActivity;
import cn.draritro.sdk.KkkService;
import cn.draritro.sdk.api.ServerApi;
import cn.draritro.sdk.util.CommonUtil;
import cn.draritro.sdk.util.DialogUtil;
import cn.draritro.sdk.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameView extends BaseAccountView implements
		android.view.View.OnClickListener {
	private ScrollView editScroll;
	private Button postView;
	private TextView etRealName;
	private TextView etCard;

	private ScrollView okScroll;
	private Button okView;

	private String realName;
	private String card;
	boolean isSending;
	AccountActivity accountActivity;
	/**
	 * Numeric position for the verify request; the value "2" also makes the OK button set result 2
	 * and finish the activity.
	 */
	String strPos;

	/**
	 * Only this constructor sets accountActivity and strPos; the attribute constructors leave both
	 * null.
	 */
	public RealNameView(Context context, AccountActivity accountActivity, String strPos) {
		super(context);
		this.accountActivity=accountActivity;
		this.strPos=strPos;
		init(context);
	}

	public RealNameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RealNameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(getContext()).inflate(
				getResources().getIdentifier("kkk_real_name", "layout",
						getContext().getPackageName()), this);
		// Status 0 means not verified and shows the form; any other value shows the confirmation
		// panel. With no stored user neither stub is inflated and both buttons stay null.
		if (AccountActivity.user != null) {
			if (AccountActivity.user.getRealNameStatus() == 0) {
				initEditView();
			} else {
				initSuccessView();
			}
		}
	}

	private void initEditView() {
		ViewStub editStub = (ViewStub) findViewById(getResources()
				.getIdentifier("viewstub_real_name_edit", "id",
						getContext().getPackageName()));
		editStub.inflate();

		postView = (Button) findViewById(getResources().getIdentifier(
				"kkk_btn_post", "id", getContext().getPackageName()));
		etRealName = (TextView) findViewById(getResources().getIdentifier(
				"kkk_et_real_name", "id", getContext().getPackageName()));
		etCard = (TextView) findViewById(getResources().getIdentifier(
				"kkk_et_card", "id", getContext().getPackageName()));

		editScroll = (ScrollView) findViewById(getResources().getIdentifier(
				"kkk_edit_container", "id", getContext().getPackageName()));

		postView.setOnClickListener(this);
	}

	private void initSuccessView() {
		ViewStub successStub = (ViewStub) findViewById(getResources()
				.getIdentifier("viewstub_real_name_success", "id",
						getContext().getPackageName()));
		successStub.inflate();

		okView = (Button) findViewById(getResources().getIdentifier(
				"kkk_btn_ok", "id", getContext().getPackageName()));

		okScroll = (ScrollView) findViewById(getResources().getIdentifier(
				"kkk_ok_container", "id", getContext().getPackageName()));

		okView.setOnClickListener(this);

		// editScroll is set only when the form was inflated first, i.e. after a successful submit
		// from this view, and it is hidden so only the confirmation remains.
		if (editScroll != null) {
			editScroll.setVisibility(GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == postView) {
			if (isSending) {
				return;
			}
			realName = etRealName.getText().toString();
			card = etCard.getText().toString();
			// Validation stops at the first failure with a toast: empty name, empty ID number,
			// then an ID number CommonUtil rejects; none of these sets isSending.
			if (TextUtils.isEmpty(realName)) {
				ToastUtil.show(getContext(),"姓名不能为空");
				return;
			}
			if (TextUtils.isEmpty(card)) {
				ToastUtil.show(getContext(),"身份证号不能为空");
				return;
			}
			if (!CommonUtil.isValidIdCard(card)) {
				ToastUtil.show(getContext(),"身份证号不正确");
				return;
			}
			isSending = true;
			new RealName().execute();
		} else if (v == okView) {
			accountActivity.popViewFromStack();
			accountActivity.showBottom();
			if(strPos!=null&&strPos.equals("2")){
				accountActivity.setResult(2);
				accountActivity.finish();
			}
		}
	}

	class RealName extends AsyncTask<Integer, Void, String> {
		protected void onPreExecute() {
			super.onPreExecute();
			loadDialog = DialogUtil.createLoadingDialog(getContext(), "",
					false);
			loadDialog.show();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// pos stays 0 when strPos is null, empty or not a number; "2" gives 2, "abc" gives 0.
			int pos = 0;
            if(strPos!=null&&!TextUtils.isEmpty(strPos)){
                try {
                    pos=Integer.parseInt(strPos);
                }catch (Exception e){
                }
            }

			return ServerApi.getInstance(getContext())
					.verifyRealName(realName, card,pos);
		}

		@Override
		protected void onPostExecute(String resp) {
			if (loadDialog != null) {
				loadDialog.dismiss();
			}
			// Cleared before parsing, so any reply, even an error code or bad JSON, allows another
			// submit.
			isSending = false;
			if (resp == null) {
				showRealNameErr();
			} else {
				try {
					JSONObject jsonObject = new JSONObject(resp);
					int code = jsonObject.getInt("code");
					if (code != 0) {
						ToastUtil.show(getContext(),
								jsonObject.getString("msg"));
					} else {
						// Code 0 is success; the status is set before the age is read, so it stays
						// 1 even if that parse throws.
						AccountActivity.user.setRealNameStatus(1);
						// Without a session the age and the commonCallBack notification are
						// skipped, but the confirmation panel is still shown; if the data has no
						// age, the callback gets the age the session already held.
						if (KkkService.mSession != null) {
							KkkService.mSession.realNameStatus = 1;
                            String data=ServerApi.getInstance(getContext()).parseResponse(resp);
                            JSONObject dataObj=new JSONObject(data);
                            if(dataObj.has("age")){
                                KkkService.mSession.age=dataObj.getInt("age");
                            }
							if (KkkService.commonCallBack != null) {
								KkkService.commonCallBack.realNameOnFinish(KkkService.mSession.age);//返回参数
							}
						}
						initSuccessView();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
