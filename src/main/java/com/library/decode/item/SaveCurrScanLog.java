/*
 * Plain holder for one scan-log entry: the log type, a stack frame, a status string, the API name
 * and a message. Each field has a getter and a setter with no validation, and every field is null
 * until it is set.
 */
package com.library.decode.item;

import com.library.log.LogType;

/**
 * 掃描紀錄 (由 DecodeScan 廣播給 MainActivity 寫入)
 */
public class SaveCurrScanLog {
    private LogType logType;
    /**
     * A StackTraceElement carries the class, method, file and line of a single frame.
     */
    private StackTraceElement traceElement;
    private String stdStatus;
    private String api;
    private String msg;

    public LogType getLogType() {
        return logType;
    }

    public void setLogType(LogType logType) {
        this.logType = logType;
    }

    public StackTraceElement getTraceElement() {
        return traceElement;
    }

    public void setTraceElement(StackTraceElement traceElement) {
        this.traceElement = traceElement;
    }

    public String getStdStatus() {
        return stdStatus;
    }

    public void setStdStatus(String stdStatus) {
        this.stdStatus = stdStatus;
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
