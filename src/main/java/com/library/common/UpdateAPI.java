/*
 * Builds the two update endpoints: VERSION returns the version-check address plus a query string
 * made from the app version and device details, and APK appends a file name to the download base.
 * Each constant overrides only the methods it supports, and the base methods throw
 * AbstractMethodError, so calling an unsupported method fails at run time.
 */
package com.library.common;

import android.content.Context;
import android.os.Build;

public enum UpdateAPI {
    /*
     * 新版本通知
     * bf_code = BF 官方分銷商號
     * app_version = APP版本號
     * mobile_type = 手機型號
     * os_version = 作業系統版本
     * api_ver = 1.1
     * registrationIds = registration_ids 註冊手機(可空白) 
     * */
    VERSION {
        @Override
        public String getMethod() {
            return API.version;
        }

        @Override
        public String getParam(Context c, String BfCode, String registrationIds) {

            // A version name with a space is reduced to its second token below, so "Beta 1.3" is
            // sent as "1.3"; anything after a second space is dropped.
            String version = PageUtils.getVersionName(c);
            String Apiver = "1.1";
            String mod = Build.BRAND + " " + Build.MODEL;
            String OSver = Build.VERSION.RELEASE;

            if (version.contains(" ")) {
                String[] Vs = version.split(" ");
                version = Vs[1];//vx
            }
            // Fields are joined in a fixed order, with no encoding, into a single "key=value&..."
            // string.
            String Params = "bf_code=" + BfCode + "&registration_ids=" + registrationIds + "&app_version=" + version
                    + "&mobile_type=" + mod + "&os_version=" + OSver + "&api_ver=" + Apiver;
            return Params;
        }
    },

    /*apk 下載*/
    APK {
        @Override
        public String getUrl(String name) {
            return API.apk + name;
        }
    };

    /**
     * Only APK overrides this, so VERSION.getUrl throws.
     */
    public String getUrl(String name) {
        throw new AbstractMethodError();
    }

    public String getMethod() {
        throw new AbstractMethodError();
    }

    public String getParam(Context c, String BfCode, String registrationIds) {
        throw new AbstractMethodError();
    }

    /**
     * Base addresses shared by both constants.
     */
    interface API {
        String version = "https://update.example/jQueryFileUpload/api/uploadlist.aspx";
        String apk = "https://download.example/jQueryFileUpload/temp/";
    }
}
