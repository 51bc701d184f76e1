/*
 * Runs one form-encoded HTTP request in the background and reports the outcome through a callback
 * on the UI thread. onPreExecute notifies the callback and may show a spinner dialog.
 * doInBackground builds the URL and body, calls ConnUtils with a timeout, retries timeouts, and
 * parses the reply into a JSONObject. onPostExecute then picks one callback method by result and
 * closes the dialog. The callback and the parameter object are dereferenced without null checks.
 */
package com.library.decode.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.library.common.ConnUtils;
import com.library.common.Utils;
import com.library.ping.MyApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAsyncTask extends AsyncTask<String, String, MyAsyncTask.MYASYNCTASK_RESULT> {
    private MyasyncTaskonPostExecuteInterface callback = null;
    private Context context = null;
    private ProgressDialog alert = null;
    private boolean alertflag = true;
    /**
     * Passed unchanged to ConnUtils.getPostWithTimeout; the default is 10.
     */
    private int forced_timeout = 10;
    /**
     * Extra attempts allowed after a timeout; it is decremented on each retry.
     */
    private int retry = 0;
    /**
     * The full URL plus query, rebuilt on each attempt and handed to every outcome callback.
     */
    private String api = "";
    /**
     * Set only on ExecutionException and passed to onExecutionException.
     */
    private String errMsg = "";

    public enum MYASYNCTASK_RESULT {NORMAL, JSONException, TimeoutException, ExecutionException}

    private MyAsyncTaskParameter myAsyncTaskParameter;
    private JSONObject json;
    private MYASYNCTASK_RESULT result;
    private String bf_code;
    private String platform_code;

    public MyAsyncTask(Context context, String bf_code, String platform_code, MyAsyncTaskParameter myAsyncTaskParameter, MyasyncTaskonPostExecuteInterface callback) {
        this.context = context;
        this.bf_code = bf_code;
        this.platform_code = platform_code;
        this.callback = callback;
        this.myAsyncTaskParameter = myAsyncTaskParameter;
    }

    public MyAsyncTask(Context context, String bf_code, String platform_code, MyAsyncTaskParameter myAsyncTaskParameter, MyasyncTaskonPostExecuteInterface callback, int forced_timeout, int retry) {
        this(context, bf_code, platform_code, myAsyncTaskParameter, callback);
        this.forced_timeout = forced_timeout;
        this.retry = retry;
    }

    public MyAsyncTask(Context context, String bf_code, String platform_code, boolean alertflag, MyAsyncTaskParameter myAsyncTaskParameter, MyasyncTaskonPostExecuteInterface callback) {
        this(context, bf_code, platform_code, myAsyncTaskParameter, callback);
        this.alertflag = alertflag;
    }

    /**
     * Runs on the UI thread before doInBackground; the progress values come from
     * MyAsyncTaskParameter.setProgress.
     */
    protected void onPreExecute() {
        this.callback.onPreExecute(myAsyncTaskParameter.getCurrent(), myAsyncTaskParameter.getTotal());
        if (alertflag) {
            alert = new ProgressDialog(context);
            alert.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            alert.setMessage(myAsyncTaskParameter.getLodingword());
            alert.show();
            alert.setCanceledOnTouchOutside(myAsyncTaskParameter.isAlertcannel());
        }
    }

    protected MYASYNCTASK_RESULT doInBackground(String... aurl) {
        System.gc();
        HashMap<String, String> RequestBody = null;
        // The params are copied into a new map; null params leave RequestBody null, so getQuery
        // adds only the codes.
        if (myAsyncTaskParameter.getParams() != null) {
            RequestBody = new HashMap<>();
            for (Map.Entry<String, String> entry : myAsyncTaskParameter.getParams().entrySet()) {
                RequestBody.put(entry.getKey(), entry.getValue());
            }

        }

        // The URL is host_base + method + "?" + the transaction pair. The query goes to ConnUtils
        // separately, and api joins both only for reporting.
        String tx_no = "?" + Utils.getTxNoKeyPair(context);
        String bb = myAsyncTaskParameter.getHost_base() + myAsyncTaskParameter.getMethod();
        String url = bb + tx_no;
        String query = getQuery(RequestBody);
        api = url + "&" + query;
        String result = "";
        try {
            result = ConnUtils.getPostWithTimeout(context, url, query, forced_timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return MYASYNCTASK_RESULT.TimeoutException;
        } catch (ExecutionException e) {
            e.printStackTrace();
            Log.e("ExecutionException",""+e);
            errMsg = e.toString();
            return MYASYNCTASK_RESULT.ExecutionException;
        } catch (TimeoutException e) {
            e.printStackTrace();
            // Post-decrement gives retry + 1 attempts in all. With retry 2: the first timeout sees
            // 2, the second 1, the third 0 and returns TimeoutException. Each retry recurses and
            // rebuilds the URL and transaction pair.
            if (retry-- > 0)
                return doInBackground(aurl);
            return MYASYNCTASK_RESULT.TimeoutException;
        }
        Log.e("MyAsyncTask result",""+result);
        try {
            // Stored in a field because onPostExecute receives only the result enum.
            json = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
            return MYASYNCTASK_RESULT.JSONException;
        }
        return MYASYNCTASK_RESULT.NORMAL;
    }

    protected void onPostExecute(MYASYNCTASK_RESULT result) {

        switch (result){
            case NORMAL :
                this.callback.Execute(json, api);
            break;
            case JSONException:
                // Invalid JSON still goes to Execute, with json null, so implementations must
                // handle null.
                this.callback.Execute(null, api);
                break;
            case TimeoutException:
                this.callback.onTimeoutException(api);
                break;
            case ExecutionException:
                this.callback.onExecutionException(api,errMsg);
                break;
        }
        // The dialog is dismissed after the callback returns, so it is still showing while the
        // callback runs.
        if (alertflag) {
            alert.dismiss();
        }
    }

    /**
     * Cancelling only closes the dialog; no callback method is invoked.
     */
    protected void onCancelled(MYASYNCTASK_RESULT result) {
        if (alertflag) {
            alert.dismiss();
        }
    }

    protected void onProgressUpdate(String... progress) {
    }

    /**
     * Keys and values are URL-encoded (UTF-8). bf_code always comes first, so the length check
     * always adds '&'. Example: bf_code "B1", platform_code "P", old login format and params {a=1}
     * give "bf_code=B1&platform_code=P&a=1". HashMap order is unspecified.
     */
    private String getQuery(HashMap<String,String> params)
    {
        StringBuilder postData = new StringBuilder("");

        postData.append("bf_code=");
        postData.append(encode(bf_code));

        if (!MyApplication.getIsNewLoginFromat()) {
            postData.append("&platform_code=");
            postData.append(encode(platform_code));
        }

        if(params!=null){
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (postData.length() != 0) postData.append('&');
                postData.append(encode(param.getKey()));
                postData.append('=');
                postData.append(encode(param.getValue()));
            }
        }
        return postData.toString();
    }

    /** A null value is sent as the text "null", as before. */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The Java platform always supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
