/*
 * Holds the settings MyAsyncTask reads for one request: the dialog text and whether a touch
 * outside cancels it, the base URL and method path joined into the URL, the form parameters, and a
 * progress pair. current and total stay 0 unless setProgress is called, and they reach the
 * callback's onPreExecute. The params map is kept by reference and copied only when the task runs,
 * so changes made before then are sent.
 */
package com.library.decode.task;

import java.util.HashMap;

public class MyAsyncTaskParameter {
    private String lodingword;
    private boolean alertcannel;
    private String host_base;
    private String method;
    private HashMap<String, String> params;
    private int current;
    private int total;

    /**
     * The constructor does not set progress; call setProgress before executing if the callback
     * shows it.
     */
    public MyAsyncTaskParameter(String lodingword, boolean alertcannel, String host_base, String method, HashMap<String, String> params) {
        this.lodingword = lodingword;
        this.alertcannel = alertcannel;
        this.method = method;
        this.host_base = host_base;
        this.params = params;
    }

    public void setProgress(int current, int total) {
        this.current = current;
        this.total = total;
    }

    public int getCurrent() {
        return current;
    }

    public int getTotal() {
        return total;
    }

    public String getLodingword() {
        return lodingword;
    }

    public void setLodingword(String lodingword) {
        this.lodingword = lodingword;
    }

    public boolean isAlertcannel() {
        return alertcannel;
    }

    public void setAlertcannel(boolean alertcannel) {
        this.alertcannel = alertcannel;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getHost_base() {
        return host_base;
    }

    public void setHost_base(String host_base) {
        this.host_base = host_base;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }
}
