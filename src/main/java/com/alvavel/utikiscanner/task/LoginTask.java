/*
 * Sends login credentials and device details to the server through MyAsyncTask and reports the
 * outcome to a DoSomething handler. execute assembles the form fields, starts the request, and
 * routes the reply by its status field. A S000 reply goes to action with the whole JSONObject;
 * anything else goes to action with a text message or 0.
 */
package com.alvavel.utikiscanner.task;

import android.content.Context;
import android.os.Build;

import com.alvavel.utikiscanner.MainActivity;
import com.alvavel.utikiscanner.R;
import com.alvavel.utikiscanner.item.DoSomething;
import com.library.common.PageUtils;
import com.library.common.SysPrefer;
import com.library.decode.item.JsonDecode;
import com.library.decode.task.MyAsyncTask;
import com.library.decode.task.MyAsyncTaskParameter;
import com.library.decode.task.MyasyncTaskonPostExecuteInterface;
import com.library.decode.task.Shared;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginTask {

    private Context context;
    private String bf_code, platform_code, authentication;
    private DoSomething doSomething;

    public LoginTask(Context context, String bf_code, String platform_code, String authentication, DoSomething doSomething) {
        this.context = context;
        this.bf_code = bf_code;
        this.platform_code = platform_code;
        this.authentication = authentication;
        this.doSomething = doSomething;
    }

    public void execute() {

        // set the parameters
        HashMap<String, String> map = new HashMap<String, String>();

        map.put("authentication"  , authentication);
        // The api version is a fixed literal here, not looked up through UpTicketTask.
        map.put("api_ver"     , "1.1");
        // device_sn comes from MainActivity.getUUID and registration_ids from SysPrefer; both are
        // read when execute runs.
        map.put("device_sn"       , MainActivity.getUUID(context));
        map.put("app_version"     , PageUtils.getVersionName(context));
        map.put("mobile_type"     , Build.BRAND + " " + Build.MODEL);
        map.put("os_version"      , Build.VERSION.RELEASE);
        map.put("registration_ids"    , SysPrefer.getRegId(context)) ;
        MyAsyncTaskParameter para = new MyAsyncTaskParameter(context.getString(R.string.data_lodding), false,
                Shared.getDomain(context), "DI0505_.aspx", map);

        // Do it Starting the Asynctask
        new MyAsyncTask(context, bf_code, platform_code, para, new MyasyncTaskonPostExecuteInterface() {


            @Override
            public void onTimeoutException(String api) {
                // Timeout and execution failures pass straight through, with the endpoint name.
                doSomething.onTimeoutException(api);
            }

            @Override
            public void onExecutionException(String api, String errMsg) {
                doSomething.onExecutionException(api, errMsg);
            }

            @Override
            public void onPreExecute(int process, int total) {

            }

            @Override
            public void Execute(JSONObject jo, String api) {

                // action receives a JSONObject on status S000, the server's message string for any
                // other status, and the exception's message if decoding throws. It receives the
                // int 0 for a null or empty reply. The handler tells these cases apart by argument
                // type.
                if (jo != null && !jo.toString().equals("")) {
                    try {
                        if (JsonDecode.decode(jo, "status").equals("S000")) {
                            doSomething.action(jo, api);
                        } else {
                            doSomething.action(JsonDecode.decode(jo, "message"), api);
                        }
                    } catch (Exception e) {
                        doSomething.action(e.getMessage(), api);
                    }
                } else {
                    doSomething.action(0, api);
                }
            }
        }).execute();
    }

}
