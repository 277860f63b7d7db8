/*
 * Presents a form for editing the signed-in user's gender, occupation, birthday and province/city,
 * prefilled from AccountActivity.user, and submits it through ServerApi.updateInfo. init inflates
 * the layout by resource name, fills the views and starts two AsyncTasks. GetJobs rebuilds the job
 * spinner from the server's list. GetZone fills the shared static provinces and cities lists, then
 * posts to a Handler that loads them into the area picker and marks them ready. Spinner and picker
 * selections write into the gender, job, birthday, province and city fields, which onClick
 * validates and SaveUserInfo sends.
 */
package cn.draritro.sdk.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.draritro.sdk.AccountActivity;
import cn.draritro.sdk.api.ServerApi;
import cn.draritro.sdk.ui.picker.IPickerViewData;
import cn.draritro.sdk.ui.picker.OptionsPickerView;
import cn.draritro.sdk.ui.picker.TimePickerView;
import cn.draritro.sdk.util.DialogUtil;
import cn.draritro.sdk.util.DebugLog;
import cn.draritro.sdk.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoUpdateView extends BaseAccountView implements View.OnClickListener {

    int color = 0x00;
    private String[] genderItems = null;
    private String[] jobItems = null;
    private Button updateView;
    private LinearLayout areaView;

    private LinearLayout birthdayView;

    private TextView tvBirthday;
    private TextView tvZone;

    private TextView tvGender;
    private Spinner genderSpinner;
    private Spinner jobSpinner;
    private DatePickerDialog datePickerDialog;
    /**
     * gender holds the profile code "0" or "1" until a spinner selection replaces it with the
     * shown label; onClick turns the label back into a code before sending.
     */
    String gender = null;

    String job = null;

    /**
     * Once the user picks a date, birthday holds the yyyy-MM-dd text produced by getTime.
     */
    String birthday = null;
    //滚轮Dialog
    public OptionsPickerView pvOptions;
    public TimePickerView pvTime;
    /**
     * province and city are sent as they are; when they are displayed, the value "0" counts as
     * unset.
     */
    private String province = null;
    private String city = null;
    /**
     * Set when a save starts and cleared when its response arrives, so taps on the update button
     * in between are ignored.
     */
    private boolean isSending;
    /**
     * Static, so the lists outlive this view; each zone load replaces their contents.
     */
    static ArrayList<Zone> provinces = new ArrayList<>();
    /**
     * cities.get(i) is the city list of provinces.get(i); GetZone keeps both lists the same
     * length.
     */
    static ArrayList<ArrayList<Zone>> cities = new ArrayList<>();
    /**
     * Becomes true only after the handler has loaded the zone lists into the picker; until then,
     * tapping the area row shows a loading toast.
     */
    private boolean isArealoaded;
    /**
     * Created without a looper argument, so it runs on the thread that builds the view. It ignores
     * the message contents, and any message loads both lists into the picker, passes true for all
     * three cyclic flags and selects the first entries.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            pvOptions.setPicker(provinces, cities, true);
            pvOptions.setCyclic(true, true, true);
            pvOptions.setSelectOptions(0, 0, 0);
            isArealoaded = true;
        }
    };
    public UserInfoUpdateView(Context context) {
        super(context);
        init(context);
    }

    public UserInfoUpdateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserInfoUpdateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Copies only the profile fields that are not null; fields with no profile value stay null,
     * and a null gender falls back to the placeholder list.
     */
    private void initUserInfo(){
        if (AccountActivity.user != null){
            if(AccountActivity.user.sex != null){
                gender = AccountActivity.user.sex;
            }
            if(AccountActivity.user.occupation != null){
                job = AccountActivity.user.occupation;
            }
            if(AccountActivity.user.birthday != null){
                birthday = AccountActivity.user.birthday;
            }
            if(AccountActivity.user.province != null){
                province = AccountActivity.user.province;
            }
            if(AccountActivity.user.city != null){
                city = AccountActivity.user.city;
            }
        }
    }

    private void init(Context context) {

        // User data is read before the views are filled so the birthday, zone and job rows can
        // show the current values.
        initUserInfo();

        LayoutInflater.from(getContext()).inflate(getResources().getIdentifier("kkk_userinfo_update", "layout", getContext().getPackageName()), this);
        updateView = (Button) findViewById(getResources().getIdentifier("kkk_update", "id", getContext().getPackageName()));
        areaView = (LinearLayout) findViewById(getResources().getIdentifier("kkk_area", "id", getContext().getPackageName()));
        birthdayView = (LinearLayout) findViewById(getResources().getIdentifier("kkk_birthday", "id", getContext().getPackageName()));
        tvBirthday = (TextView) findViewById(getResources().getIdentifier("kkk_tv_birthday", "id", getContext().getPackageName()));
        tvZone = (TextView) findViewById(getResources().getIdentifier("kkk_tv_zone", "id", getContext().getPackageName()));
        genderSpinner = (Spinner) findViewById(getResources().getIdentifier("kkk_gender", "id", getContext().getPackageName()));
        jobSpinner = (Spinner) findViewById(getResources().getIdentifier("kkk_job", "id", getContext().getPackageName()));
        updateView.setOnClickListener(this);
        areaView.setOnClickListener(this);
        birthdayView.setOnClickListener(this);


        if(birthday != null) {
            tvBirthday.setText(birthday);
        }

        // A province of "0" means none is set, and a city is shown only together with a set
        // province, so province A with city B displays "AB".
        if(province != null && !province.equals("0")){
            tvZone.setText(province);
            if(city != null&& !city.equals("0")){
                tvZone.setText(province+city);
            }
        }


        // Until GetJobs finishes, the job spinner offers only the current job; with no current job
        // it has no adapter until then.
        if(job != null){
            jobItems = new String[]{job};
            initJobData(jobItems);
        }

        //性别选择
        initGenderData();


        // Both tasks deliver their results on the main thread after init returns, so pvOptions,
        // created below, exists by the time the zone handler uses it.
        new GetZone().execute();

        new GetJobs().execute();

    //地区选择器
        pvOptions = new OptionsPickerView(getContext());
        pvOptions.setTitle("选择城市");
        //监听确定选择按钮
        pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // City is reset to empty so that, for a province without cities, an empty city is
                // sent instead of the one picked before.
                province = "";
                city = "";
                //返回的分别是三个级别的选中位置
                province = provinces.get(options1).getPickerViewText();
                // The city is read only when the chosen province has cities; the third column's
                // index is never used.
                if (!cities.get(options1).isEmpty() &&cities.get(options1).get(option2)!=null) {
                    city = cities.get(options1).get(option2).getPickerViewText();
                }
                tvZone.setText(province+city);

            }
        });
        //日期时间选择器
        pvTime = new TimePickerView(getContext(), TimePickerView.Type.YEAR_MONTH_DAY);
        // The picker opens at today's date, and the callback uses checkDate to reject any date
        // that is not before the current moment.
        pvTime.setTime(new Date());
        pvTime.setCyclic(false);
        pvTime.setCancelable(true);
        //时间选择后回调
        pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                if(checkDate(date)){
                    birthday = getTime(date);
                    tvBirthday.setText(birthday);
                }else{
                    ToastUtil.show(getContext(),"生日不能是未来哦");
                }
            }
        });



    }
    /**
     * Compares against the moment of the call, so any date earlier than now passes, including one
     * earlier today.
     */
    private boolean checkDate(Date date){
        if(date.before(new Date())){
            DebugLog.logObject("早于今天");
            return true;
        }
        DebugLog.logObject("晚于今天");
        return false;
    }
    /**
     * Puts the user's current gender first so the spinner's initial position shows it. Code "0"
     * gives 女 then 男, code "1" gives 男 then 女, and an empty or other value puts a placeholder
     * first. The listener then stores the label itself, not the code.
     */
    private void initGenderData() {
        if (!TextUtils.isEmpty(gender)) {
            genderItems = new String[2];
            if (gender.equals("0")) {
                genderItems[0] = "女";
                genderItems[1] = "男";
            } else if (gender.equals("1")) {
                genderItems[0] = "男";
                genderItems[1] = "女";
            } else {
                genderItems = new String[]{"请选择", "男", "女"};
            }
        } else {
            genderItems = new String[]{"请选择", "男", "女"};
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                getResources().getIdentifier("kkk_gender_item", "layout", getContext().getPackageName()), genderItems);
        adapter.setDropDownViewResource(getResources().getIdentifier("kkk_spinner_dropdown_item", "layout", getContext().getPackageName()));
        genderSpinner.setAdapter(adapter);
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                gender = genderItems[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
    ArrayAdapter<String> adapterJob;
    /**
     * Reuses the gender item and dropdown layouts; the listener reads from the array passed here,
     * so each call replaces the adapter and the listener's array together.
     */
    private void initJobData(final String[] jobItems) {

        adapterJob = new ArrayAdapter<String>(getContext(),
                getResources().getIdentifier("kkk_gender_item", "layout", getContext().getPackageName()), jobItems);
        adapterJob.setDropDownViewResource(getResources().getIdentifier("kkk_spinner_dropdown_item", "layout", getContext().getPackageName()));
        jobSpinner.setAdapter(adapterJob);
        jobSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                job = jobItems[i];

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == updateView) {
            if (isSending) {
                return;
            }
            // Checks run in order: busy, missing gender, missing job, then gender mapping; each
            // failure shows a toast and sends nothing.
            if (gender == null || gender.equals("请选择")){
                ToastUtil.show(getContext(),"请选择性别");
                return;
            }

            if (job == null || job.equals("请选择")){
                ToastUtil.show(getContext(),"请选择职业");
                return;
            }

            // Accepts either the shown label or the original code, so an untouched profile value
            // "1" and a picked 男 both become "1".
            if(gender.equals("男")|| gender.equals("1")){
                gender = "1";
            }else if(gender.equals("女")|| gender.equals("0")){
                gender = "0";
            }else{
                ToastUtil.show(getContext(),"请选择性别");
                return;
            }


            // Set just before the task starts and cleared in its onPostExecute, which closes the
            // window for double submission.
            isSending = true;
            new SaveUserInfo().execute();
        }else if(view == areaView){
            // The area picker opens only after GetZone's handler has filled it.
            if(isArealoaded){
                pvOptions.show();
            }else{
                ToastUtil.show(getContext(),"数据正在加载");
            }

        }else if(view == birthdayView){

            pvTime.show();
        }else if(view == tvGender){

        }
    }
    /**
     * Formats in the device's default time zone; for example 3 May 1990 becomes 1990-05-03.
     */
    public String getTime(Date date) {//可根据需要自行截取数据显示
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }
    /**
     * Sends the current field values on a background thread; back on the main thread, it closes
     * the loading dialog and resets isSending before reading the response.
     */
    class SaveUserInfo extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadDialog = DialogUtil.createLoadingDialog(getContext(), "", false);
            loadDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // province, city and birthday can still be null here when the profile had no value and
            // the user picked none.
            return ServerApi.getInstance(getContext()).updateInfo(province,city,birthday,gender,job);

        }

        @Override
        protected void onPostExecute(String response) {
            if (loadDialog != null) {
                loadDialog.dismiss();
            }
            isSending = false;
            // A null response, a code other than 0, a missing code or msg, and invalid JSON all
            // end in showSaveUserinfoErr; a nonzero code also shows the server's msg as a toast.
            if (null == response) {
                showSaveUserinfoErr();
                return;
            }
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(response);
                if (0 == jsonObj.getInt("code")) {
                    // On success, the view leaves the account stack only once the success hint is
                    // dismissed.
                    showSaveUserinfoOk(new HintDialogCallback() {
                        @Override
                        public void dismiss() {
                            accountActivity.popViewFromStack();
                            accountActivity.showBottom();
                        }
                    });

                } else {
                    ToastUtil.show(getContext(), jsonObj.getString("msg"));
                    showSaveUserinfoErr();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showSaveUserinfoErr();
            }

        }
    }
    /**
     * 获取职业选择
     */
    class GetJobs extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... pars) {
            // onPostExecute reads parseResponse's result as a JSON array of job-name strings.
            String response = ServerApi.getInstance(getContext()).getOccupation();
            return ServerApi.getInstance(getContext()).parseResponse(response);
        }


        @Override
        protected void onPostExecute(String response) {
            if (null == response) {
                ToastUtil.show(getContext(), "获取职业列表出错");
                return;
            }
            JSONArray result = null;
            try {
                result = new JSONArray(response);
                // With no current job, the list gets a placeholder first, so [A, B] becomes [请选择,
                // A, B].
                if (TextUtils.isEmpty(job)){
                    jobItems = new String[result.length() + 1];
                    jobItems[0] = "请选择";
                    for (int i = 0; i < result.length(); i++) {
                        jobItems[i + 1] = result.getString(i);
                    }
                }else{
                    jobItems = new String[result.length()];
                    for (int i = 0; i < result.length(); i++) {
                        jobItems[i] = result.getString(i);
                    }
                    // move the user's current job to the first position; a job that the list no
                    // longer has takes the first slot
                    String temp = job;
                    // For job B and list [A, B, C], the loop finds index 1 and keeps A, and the
                    // two writes give [B, A, C]; for job D with the same list, both writes hit
                    // index 0 and give [D, B, C].
                    int selectedIndex = 0;
                    for (int i = 0;i< jobItems.length;i++){
                        if(jobItems[i].equals(job)){
                            selectedIndex = i;
                            temp = jobItems[0];
                        }
                    }

                    jobItems[0] = job;
                    jobItems[selectedIndex] = temp;
                }


                if(jobItems!= null && jobItems.length>0) {

                    initJobData(jobItems);
                }




            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * Holds one picker entry; the picker shows its name as the text.
     */
    class Zone implements IPickerViewData {

        String name;

        public String getPickerViewText() {
            return name;
        }


    }
    /**
     * 获取地区选择
     */
    class GetZone extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... pars) {
            // The parsed response is read as a JSON array of objects, each with a province name
            // and an optional city array.
            String response = ServerApi.getInstance(getContext()).getZone();
            return ServerApi.getInstance(getContext()).parseResponse(response);
        }


        @Override
        protected void onPostExecute(String response) {
            if (null == response) {
                ToastUtil.show(getContext(), "获取地区列表出错");
                return;
            }
            JSONArray result = null;
            try {
                result = new JSONArray(response);

                // Results are built in local lists first, so a JSON error partway through leaves
                // the shared lists and the picker unchanged.
                ArrayList<Zone> province_list = new ArrayList<>();
                ArrayList<ArrayList<Zone>> city_list = new ArrayList<>();
                for (int i = 0; i < result.length(); i++) {
                    JSONObject info = result.getJSONObject(i);
                    String zone = info.getString("province");
                    Zone province = new Zone();
                    province.name = zone;
                    // Each province gets a city list, empty when absent, so the city lists stay
                    // aligned with provinces.
                    if (info.has("city")) {
                        ArrayList<Zone> sub_list = new ArrayList<>();
                        JSONArray city = info.getJSONArray("city");

                        for (int j = 0; j < city.length(); j++) {
                            String name = city.getString(j);
                            Zone sub_zone = new Zone();
                            sub_zone.name = name;
                            sub_list.add(sub_zone);

                        }
                        city_list.add(sub_list);
                    } else {
                        city_list.add(new ArrayList<Zone>());
                    }
                    province_list.add(province);
                }
                // The lists' contents are replaced rather than the lists being reassigned, so
                // every holder of these static list objects sees the new data.
                provinces.clear();
                cities.clear();
                provinces.addAll(province_list);
                cities.addAll(city_list);
                // The handler ignores the message value; sending it hands picker setup to the
                // handler, which then sets isArealoaded.
                handler.sendEmptyMessage(291);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
