/*
 * Holds one login response. The KEY_ constants are the JSON names that LoginData reads, and every
 * string field starts as "". addPerformance appends performances to a list, and
 * getPerformance(int) filters that list through PerformanceParameter.checkTodayInDate. The worker
 * start and end strings are turned into millisecond values by one formatter shared by both
 * getters.
 */
package com.library.decode.item;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class LoginUserParameter {
    public static final String KEY_status = "status";
    public static final String KEY_message = "message";
    public static final String KEY_bf_code = "bf_code";
    public static final String KEY_platform_code = "platform_code";
    public static final String KEY_staff_name = "staff_name";
    public static final String KEY_interface_token_id = "interface_token_id";
    public static final String KEY_staff_account = "staff_account";
    public static final String KEY_W_START_TIMEt = "worker_start_time";
    public static final String KEY_W_END_TIME = "worker_end_time";
    // 管理员密码
    public static final String KEY_MGR_PWD = "manager_password";

    public static final String KEY_performance = "performance";

    private String status = "";
    private String message = "";
    private String bf_code = "";
    private String platform_code = "";
    private String staff_name = "";
    private String interface_token_id = "";
    private String staff_account = "";

    // 工作开始和结束时间
    private String worker_start_time = "";
    private String worker_end_time = "";
    private String manager_password = "";

    /**
     * setPerformance replaces this list object itself, and later addPerformance calls append to
     * whichever list was given.
     */
    private List<PerformanceParameter> performance = new ArrayList<>();

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getBf_code() {
        return bf_code;
    }

    public void setBf_code(String bf_code) {
        this.bf_code = bf_code;
    }

    public String getPlatform_code() {
        return platform_code;
    }

    public void setPlatform_code(String platform_code) {
        this.platform_code = platform_code;
    }

    public String getInterface_token_id() {
        return interface_token_id;
    }

    public void setInterface_token_id(String interface_token_id) {
        this.interface_token_id = interface_token_id;
    }

    public String getStaff_account() {
        return staff_account;
    }

    public void setStaff_account(String staff_account) {
        this.staff_account = staff_account;
    }

    public String getWorkerStartTime() {
        return worker_start_time;
    }

    public void setWorkerStartTime(String start_time) {
        this.worker_start_time = start_time;
    }

    public String getWorkerEndTime() {
        return worker_end_time;
    }

    public void setWorkerEndTime(String end_time) {
        this.worker_end_time = end_time;
    }

    public String getMgrPwd() {
        return manager_password;
    }

    public void setMgrPwd(String pwd) {
        this.manager_password = pwd;
    }

    public List<PerformanceParameter> getPerformance() {
        return performance;
    }

    /**
     * 当天演出
     */
    public List<PerformanceParameter> getPerformance(int from) {
        // Builds a new list, so the stored performances stay unchanged. from is passed through to
        // each check as is.
        List<PerformanceParameter> todays = new ArrayList<>();
        for (PerformanceParameter p : performance) {
            if (p.checkTodayInDate(from))
                todays.add(p);
        }
        return todays;
    }

    public void setPerformance(List<PerformanceParameter> performance) {
        this.performance = performance;
    }

    public void addPerformance(PerformanceParameter p) {
        this.performance.add(p);
    }

    public String getStaff_name() {
        return staff_name;
    }

    public void setStaff_name(String staff_name) {
        this.staff_name = staff_name;
    }

    @Override
    public String toString() {
        // The worker times and manager password are not included in the text.
        return "LoginUserParameter{" +
                "status='" + status + '\'' +
                ", message='" + message + '\'' +
                ", bf_code='" + bf_code + '\'' +
                ", platform_code='" + platform_code + '\'' +
                ", staff_name='" + staff_name + '\'' +
                ", interface_token_id='" + interface_token_id + '\'' +
                ", staff_account='" + staff_account + '\'' +
                ", performance=" + performance.toString() +
                '}';
    }


    /**
     * A 12-hour pattern: hh runs from 1 to 12, and a is the half-day marker, read in its
     * Chinese-locale form.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd a hh:mm:ss", Locale.CHINESE);

    /**
     * 作用：获取开始时间的long值
     */
    public long getWorkerStartTimeInMills() {
        // Any string that does not fit the pattern, including the default "", yields 0 instead of
        // a time.
        Date date = null;
        try {
            date = sdf.parse(worker_start_time);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date == null ? 0 : date.getTime();
    }


    /**
     * 作用：获取结束时间的long值
     */

    public long getWorkerEndTimeInMills() {
        // Same rule as the start time: an unparseable end time gives 0, so 0 also stands for a
        // time that was not parsed.
        Date date = null;
        try {
            date = sdf.parse(worker_end_time);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date == null ? 0 : date.getTime();
    }
    /**
     * 判断是否为数字
     */
    public static boolean isNumeric(String str) {
        // Same pattern as ImageUtils.isNumeric. It accepts signed integers or decimals, also
        // several in a row such as 1+2, and never an empty string.
        Pattern pattern = Pattern.compile("((-|\\+)?[0-9]+(\\.[0-9]+)?)+");
        return pattern.matcher(str).matches();
    }

}
