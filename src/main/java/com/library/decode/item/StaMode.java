/*
 * Names the scan and upload modes, each paired with a fixed string key returned by getVal; for
 * example, ONLINE_SCAN gives "onlineScanMode".
 */
package com.library.decode.item;

public enum StaMode {
    AUTO_SWITCH_ONLINE_SCAN("AutoSwitchOnlineScanMode"),AUTO_SWITCH_ONLINE_FAIL_2_OFFLINE_SCAN("AutoSwitchOnlineFail2OfflineScanMode")
    ,AUTO_SWITCH_OFFLINE_SCAN("AutoSwitchOfflineScanMode"),ONLINE_SCAN("onlineScanMode")
    ,OFFLINE_SCAN("offlineScanMode"),SCAN_VERIFY("scanVerifyMode")
    ,MANUAL("manualMode"),MANUAL_VERIFY("manualVerifyMode"),BATCH_UPLOAD("offlineUploadMode");

    private String value;

    StaMode(String val){
        this.value = val;
    }

    public String getVal(){
        return  this.value;
    }
}
