/*
 * Requests the scan status from the server through MyAsyncTask and maps the outcome onto the
 * OnTodayScanStatus callback. execute builds the form fields and wraps them, with the loading
 * message and the endpoint, in a MyAsyncTaskParameter. It then starts the request. Timeouts,
 * execution errors and the JSON reply each reach a matching callback method.
 */
package com.alvavel.utikiscanner.task;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.alvavel.utikiscanner.R;
import com.library.common.PageUtils;
import com.library.decode.task.MyAsyncTask;
import com.library.decode.task.MyAsyncTaskParameter;
import com.library.decode.task.MyasyncTaskonPostExecuteInterface;
import com.library.decode.task.Shared;
import com.library.decode.task.UpTicketTask;

import java.util.HashMap;

import org.json.JSONObject;

public class GetSacnStatusTask {

    private Context context;

    private String method = "DI0510_.aspx" ;

    private OnTodayScanStatus callback;

    private String bf, pl, interface_token_id ;

    public GetSacnStatusTask(Context context, String bf, String pl, String interface_token_id
            , OnTodayScanStatus callback) {
        this.context = context;
        this.bf = bf;
        this.pl = pl;
        this.interface_token_id = interface_token_id ;
        this.callback = callback;
    }

    public void execute() {
        Log.e("GetSacnStatusTask:exec", "GetSacnStatusTask:execute");
        HashMap<String, String> map = new HashMap<>();
        map.put("interface_token_id", interface_token_id);
        map.put("mobile_type"    , Build.BRAND + " " + Build.MODEL );
        map.put("os_version"     , android.os.Build.VERSION.RELEASE);
        map.put("app_version"    , PageUtils.getVersionName(context));
        map.put("api_ver"        , UpTicketTask.getApiVer(method));
        // The api version for this endpoint comes from UpTicketTask. The loading text is the
        // dialog message MyAsyncTask receives.
        MyAsyncTaskParameter para = new MyAsyncTaskParameter(context.getString(R.string.data_lodding),
                false, Shared.getDomain(context), method, map);
        new MyAsyncTask(context, bf, pl, para, new MyasyncTaskonPostExecuteInterface() {

            @Override
            public void onTimeoutException(String api) {
                callback.onTimeoutException();
            }

            @Override
            public void onExecutionException(String api, String errMsg) {
                callback.onExecutionException(errMsg);
            }

            @Override
            public void onPreExecute(int process, int total) {

            }

            @Override
            public void Execute(JSONObject jo, String api) {
                Log.e("MyAsyncTask:execute", "MyAsyncTask:execute");
                // A null or empty reply becomes onSystemError(0). An exception thrown while the
                // callback handles the JSON becomes onSystemError(1), so the listener's own
                // failure in onJsonReceived is reported back to it under code 1.
                if (jo != null && !jo.toString().equals("")) {
                    try {
                        callback.onJsonReceived(jo.toString());
                    } catch (Exception e) {
                        callback.onSystemError(1);
                    }
                } else {
                    callback.onSystemError(0);
                }
            }
        }).execute();
    }

    /**
     * onSystemError receives 0 when no usable reply arrived and 1 when onJsonReceived threw.
     */
    public interface OnTodayScanStatus {
        void onExecutionException(String msg);
        void onTimeoutException();
        void onJsonReceived(String json);
        void onSystemError(int causes) ;
    }

}
