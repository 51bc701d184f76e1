/*
 * Callbacks from MyAsyncTask: progress first, then one outcome unless cancelled; Execute gets null
 * json for invalid JSON.
 */
package com.library.decode.task;

import org.json.JSONObject;

public interface MyasyncTaskonPostExecuteInterface {
    public abstract void Execute(JSONObject json, String api);

    public abstract void onPreExecute(int process, int total);

    public abstract void onTimeoutException(String api);

    public abstract void onExecutionException(String api,String errMsg);

}
