/*
 * Lets the user turn a recharge limit on or off, choose or type an amount and submit it. init
 * starts GetRechargeLimit, whose result builds limitList and the ListDialog over it. List picks
 * and the custom-amount SetLimitDialog both write the shared rechargeLimit string and update the
 * label through setCurrentLimit. The submit button and cancelRechargeLimit both send rechargeLimit
 * via SetRechargeLimit, with isPosting blocking overlap and isShowing deciding whether that task
 * shows dialogs and navigates back.
 */
package cn.draritro.sdk.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.draritro.sdk.AccountActivity;
import cn.draritro.sdk.KkkService;
import cn.draritro.sdk.api.ServerApi;
import cn.draritro.sdk.util.DebugLog;
import cn.draritro.sdk.util.DialogUtil;
import cn.draritro.sdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeLimitView extends BaseAccountView implements
		android.view.View.OnClickListener {

	private Button postView;
	private RelativeLayout rl_money;
	private RelativeLayout rl_switch;
	private TextView kkk_sp_money;
	/**
	 * Amount to submit as text, null until chosen; it must parse as an int to be sent, and "-1"
	 * means no limit.
	 */
	private String rechargeLimit;
	private LinearLayout ll_post;

	private ImageButton ibSwitch;
	private Drawable drOn;
	private Drawable drOff;
	private boolean isStateOn;

	private boolean isPosting;

	/**
	 * Filled by GetRechargeLimit as an optional 当前额度 header for the stored limit, then the
	 * server's values with -1 shown as 不限额, then 自定义 last; null until that task succeeds.
	 */
	private List<String> limitList=null;
    private static final String LIMIT_NOLIMIT="不限额";
	private static final String LIMIT_USER_DEFINED="自定义";

	private ListDialog listDialog;

	SetLimitDialog setLimitDialog;

	public boolean isShowing;

	public RechargeLimitView(Context context) {
		super(context);
		init(context);
	}

	public RechargeLimitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RechargeLimitView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {

		LayoutInflater.from(getContext()).inflate(
				getResources().getIdentifier("kkk_recharge_limit", "layout",
						getContext().getPackageName()), this);

		postView = (Button) findViewById(getResources().getIdentifier(
				"kkk_btn_post", "id", getContext().getPackageName()));
		rl_money = (RelativeLayout) findViewById(getResources().getIdentifier(
				"kkk_rl_money", "id", getContext().getPackageName()));
		rl_switch = (RelativeLayout) findViewById(getResources().getIdentifier(
				"kkk_rl_switch", "id", getContext().getPackageName()));
		kkk_sp_money = (TextView) findViewById(getResources().getIdentifier(
				"kkk_sp_money", "id", getContext().getPackageName()));
		ibSwitch = (ImageButton) findViewById(getResources().getIdentifier(
				"kkk_ib_switch", "id", getContext().getPackageName()));
		ll_post = (LinearLayout) findViewById(getResources().getIdentifier(
				"kkk_ll_post", "id", getContext().getPackageName()));

		postView.setOnClickListener(this);
		ibSwitch.setOnClickListener(this);
		rl_money.setOnClickListener(this);
		rl_switch.setOnClickListener(this);
		kkk_sp_money.setText("");
		drOn = context.getResources().getDrawable(
				getResources().getIdentifier("kkk_voice_on", "drawable",
						getContext().getPackageName()));
		drOff = context.getResources().getDrawable(
				getResources().getIdentifier("kkk_voice_off", "drawable",
						getContext().getPackageName()));

		// refreshBindView's argument means switchOff, so passing false turns the switch on and
		// shows the amount row and submit area.
		isStateOn = false;
		isShowing=true;
		refreshBindView(isStateOn);

		new GetRechargeLimit().execute();
	}

	private void initLimitListDialog() {

		listDialog = new ListDialog(accountActivity);
		listDialog.setData(limitList);
		listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// An entry containing 自定义, including a replaced "自定义额度：50", opens the amount
				// dialog. Any other entry becomes rechargeLimit as its text, except that one
				// containing 不限额, the unlimited 当前额度 header too, becomes "-1". A header such as
				// "当前额度：100" stays text, so submitting it shows the choose-a-limit toast.
				listDialog.hide();
				DebugLog.logObject(limitList.get(position));
				listDialog.setSelectPosition(position);
				if(limitList.get(position).contains(LIMIT_USER_DEFINED)){
                    showLimitDialog();
                } else {
                    rechargeLimit = limitList.get(position);
                    if(limitList.get(position).contains(LIMIT_NOLIMIT)){
                        rechargeLimit="-1";
                    }
                    setCurrentLimit(limitList.get(position));
                }

			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == postView) { // 提交数据
			if (isPosting) {
				return;
			}

			// Before any choice rechargeLimit is null and parseInt throws, so the user is asked to
			// choose; "50" or "-1" pass.
			try{
				Integer.parseInt(rechargeLimit);
			}catch(Exception e){
				ToastUtil.show(this.getContext(), "请选择额度");
				return;
			}

			isPosting = true;
			new SetRechargeLimit().execute();
		} else if (rl_money == v) { // 显示金额
			// listDialog exists only after GetRechargeLimit succeeds, so before then or after a
			// failed fetch this tap does nothing.
			if (listDialog != null) {
				listDialog.notifyDataSetChanged();
				listDialog.show();
			}
		} else if (v == rl_switch || v == ibSwitch) {
			if (isStateOn) {
				ibSwitch.setImageDrawable(drOff);
				ll_post.setVisibility(View.GONE);
				rl_money.setVisibility(View.GONE);
				isStateOn = false;
			} else {
				ibSwitch.setImageDrawable(drOn);
				ll_post.setVisibility(View.VISIBLE);
				rl_money.setVisibility(View.VISIBLE);
				isStateOn = true;
			}
		}
	}

	private void refreshBindView(boolean switchOff) {
		if (switchOff) {
			ibSwitch.setImageDrawable(drOff);
			ll_post.setVisibility(View.GONE);
			rl_money.setVisibility(View.GONE);
			isStateOn = false;
		} else {
			ibSwitch.setImageDrawable(drOn);
			ll_post.setVisibility(View.VISIBLE);
			rl_money.setVisibility(View.VISIBLE);
			isStateOn = true;
		}
	}

    /**
     * Called when leaving the view; with the switch off it submits -1 so no limit is stored. That
     * submit shows no dialogs, as the view is no longer showing.
     */
    public void cancelRechargeLimit(){
        isShowing=false;

        // With the switch on nothing is sent and the stored limit is left unchanged; a submit
        // already in flight also keeps the -1 from being sent.
        if(isStateOn==false){//开关关闭时设置成不限额
            rechargeLimit="-1";

            if(isPosting){
                return;
            }

            try{
                Integer.parseInt(rechargeLimit);
            }catch(Exception e){
                ToastUtil.show(this.getContext(), "请选择额度");
                return;
            }

            isPosting=true;
            new SetRechargeLimit().execute();
        }

    }

	public void showLimitDialog() {
		DebugLog.logObject("showLimitDialog");
		if (setLimitDialog == null) {
			setLimitDialog = new SetLimitDialog(this.getContext());
			setLimitDialog.setTitle("请输入额度");
			setLimitDialog.setAction("确定");

			setLimitDialog.setActionClick(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					rechargeLimit = setLimitDialog.getLimit();

					if (TextUtils.isEmpty(rechargeLimit)) {
						ToastUtil.show(getContext(), "请输入额度");
						return;
					}
					setLimitDialog.hide();

					// 将自定义替换为用户输入的
					limitList.remove(limitList.size() - 1);
					// The removed entry is the trailing 自定义 one, so typing 50 turns it into
					// "自定义额度：50", and a later custom amount replaces that entry in turn; the typed
					// text is not checked as a number here.
					limitList.add("自定义额度：" + rechargeLimit);

					setCurrentLimit(rechargeLimit);

				}
			});
		}
		setLimitDialog.show();
	}

	/**
	 * Numbers pick a label by sign: -1 shows the unlimited text, 0 shows 未设置, and 200 shows
	 * "当前额度：200". Non-numeric text is shown as is, except 不限额, which gets the unlimited label.
	 */
	private void setCurrentLimit(String limit) {
		if (kkk_sp_money != null) {
			try{
				int iLimit=Integer.parseInt(limit);
				if (iLimit < 0) {
					kkk_sp_money.setText("当前额度：不限额");
				}else if(iLimit==0){
					kkk_sp_money.setText("未设置");
				}
				else {
					kkk_sp_money.setText("当前额度：" + iLimit);
				}
			}catch(Exception e){
				if(limit.equals(LIMIT_NOLIMIT)){
					kkk_sp_money.setText("当前额度：不限额");
				} else{
					kkk_sp_money.setText(limit);
				}
			}

		}
	}

	class SetRechargeLimit extends AsyncTask<Void, Void, String> {
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isShowing) {
				return;
			}
			loadDialog = DialogUtil.createLoadingDialog(getContext(), "", false);
			loadDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			String resp = null;
			try {
				DebugLog.logObject("额度："+rechargeLimit);
				// A non-numeric rechargeLimit is caught and yields null, which onPostExecute
				// reports as an error.
				resp = ServerApi.getInstance(getContext()).setChargeLimit(
						Integer.parseInt(rechargeLimit));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return resp;
		}

		@Override
		protected void onPostExecute(String resp) {
			isPosting = false;
			if (loadDialog != null) {
				loadDialog.dismiss();
			}
			if (resp == null) {
				if (isShowing)
					showRechargeLimitErr();
			} else {

				try {
					JSONObject jsonObject = new JSONObject(resp);
					int code = jsonObject.getInt("code");
					// A non-zero code shows the same error as no reply; the server's msg is not
					// shown.
					if (code != 0) {
						if (isShowing)
							showRechargeLimitErr();
					} else {
						// Success with a session stores the limit on the session and the user and
						// rewrites an existing 当前额度 header, e.g. submitting 300 makes index 0
						// "当前额度：300". If the stored limit was 0 at load there is no header and
						// none is added.
						if (KkkService.mSession != null) {
							KkkService.mSession.chargeLimit = Integer.parseInt(rechargeLimit);
							AccountActivity.user
									.setChargeLimit(KkkService.mSession.chargeLimit);
                            //如果已设，则替换
                            if(limitList!=null && limitList.size()>0 && (limitList.get(0)).contains("当前额度")){
                                String newCurlimit="当前额度："+AccountActivity.user.getChargeLimit();
                                limitList.remove(0);
                                limitList.add(0,newCurlimit);
                            }
						}
						// After cancelRechargeLimit the limit is saved without a confirmation or
						// leaving the view.
						if (!isShowing) {
							return;
						}
						showRechargeLimitOk(new HintDialogCallback() {

							@Override
							public void dismiss() {
								accountActivity.popViewFromStack();
								accountActivity.showBottom();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

    //读取限额列表
	class GetRechargeLimit extends AsyncTask<Integer, Void, String> {

		@Override
		protected String doInBackground(Integer... params) {
			// parseResponse extracts the part read below as a JSON array of limit values; null
			// from it shows the fetch-error toast.
			String resp = ServerApi.getInstance(getContext()).getChargeLimit();

            //解析原始字符串
            return ServerApi.getInstance(getContext()).parseResponse(resp);
		}

		@Override
		protected void onPostExecute(String resp) {
			if (resp == null) {
				ToastUtil.show(getContext(), "获取限额出错");
			} else {
				try {
					JSONArray strArr=new JSONArray(resp);

					limitList=new ArrayList<String>();
					for(int i=0;i<strArr.length();i++){
						String value=strArr.getString(i);
						if(value.equals("-1")){
							limitList.add("不限额");
						}else{
							limitList.add(value);
						}
					}
					//在头部加入当前额度
					if(AccountActivity.user.getChargeLimit()!=0){
						if(AccountActivity.user.getChargeLimit()==-1){
							limitList.add(0, "当前额度：不限额");
						}else {
							limitList.add(0, "当前额度：" + AccountActivity.user.getChargeLimit());
						}
					}
					//在末尾加上自定义
					limitList.add("自定义");
					// Only the label reflects the stored limit; rechargeLimit stays unset, so
					// submitting still needs a choice. A JSONException skips this and the dialog
					// setup, leaving listDialog null.
					setCurrentLimit(AccountActivity.user.getChargeLimit() + "");
					initLimitListDialog();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
