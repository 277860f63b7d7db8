/*
 * Gives web page scripts two calls. One returns the current role data as JSON with the session's
 * user id and name added. The other takes the age reported by a real-name page, records it in the
 * KkkService session and closes the hosting activity with a result code.
 */
package cn.draritro.sdk.api;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import cn.draritro.sdk.KkkService;
import cn.draritro.sdk.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptImp {
	private Activity context;

    public JavaScriptImp(Activity activity) {
        this.context = activity;
    }

    public void copy() {
    }

    @JavascriptInterface
    public String getUserInfo() {
        // Stays empty when there is no role data or when its text fails to parse as JSON.
        String jsonString = "";
        if(KkkService.roleData != null){
            try {
                JSONObject obj = new JSONObject(KkkService.roleData.toString());
                if (KkkService.mSession != null) {
                    obj.put("userId", KkkService.mSession.userId);
                    obj.put("userName", KkkService.mSession.userName);
                }
                jsonString = obj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        DebugLog.logObject("android to js value :" + jsonString);
        return jsonString;
    }
    @JavascriptInterface
    public void onRealNameFinish(String age) {
        if (context == null || context.isFinishing()) {
            return;
        }
        DebugLog.logObject("android to js onRealNameFinish :" + age);
        
        // An age already stored in the session takes precedence: the result is 2 and the incoming
        // value is ignored.
        if (KkkService.mSession.age != 0) {
			context.setResult(2);
			context.finish();
			return;
		}

        // Trace: "18" stores 18, sets realNameStatus to 1, notifies commonCallBack and sets result
        // 2; "0" or "abc" sets result 5. The finally block finishes the activity in every case,
        // including the early return.
        try {
        	KkkService.mSession.age = Integer.parseInt(age);
			if (KkkService.mSession.age == 0) {
				context.setResult(5);
				return;
			} else {
				KkkService.mSession.realNameStatus = 1;
				if (KkkService.commonCallBack != null) {
					KkkService.commonCallBack.realNameOnFinish(KkkService.mSession.age);
				}
				context.setResult(2);
			}
		} catch (NumberFormatException e) {
			context.setResult(5);
			e.printStackTrace();
		} finally {
			context.finish();
		}
        
    }
}
