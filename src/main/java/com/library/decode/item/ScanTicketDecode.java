/*
 * Decodes one scanned or typed ticket string into its parts and a status, checking it against the
 * logged-in user's venue and platform codes and against the list of performances. decode splits on
 * "-" and picks a per-format parser by part count, part lengths and leading letter. Each parser
 * fills ticket_id, no, date and the check characters, sets target (through check_no or the first
 * list entry) and sets status to a resource string. decode reads the user and the performance
 * list, so it needs the second or third constructor. The getters, getTicket_no, getCheck_Code and
 * toString read whatever the last decode left.
 */
package com.library.decode.item;

import android.content.Context;
import android.util.Log;

import com.library.common.SysPrefer;
import com.library.decode.R;
import com.seldeto.util.ChecksumV2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ScanTicketDecode {

    private Context context;
    /**
     * scan is the raw input. bf and pl hold the user's venue and platform codes loaded in init,
     * not values read from the scan. no is the performance number and date a ddHHmmss stamp.
     * checksum and checksum_new are the two check characters that are accepted.
     */
    private String scan, type_string, bf, pl, no, ticket_id, date, checksum, checksum_new, status;
    private long loacaltime;
    private int type;
    private String performance_name, staff_account, staff_name;
    private LoginUserParameter user;
    private PerformanceParameter target;
    private List<PerformanceParameter> alltarget;
    /**
     * Set only by the type 4 parsers, to the whole scan; getCheck_Code_13 hashes it.
     */
    private String ticket_id_13 = "";

    /**
     * Leaves user and alltarget null, so decode, check_no and getTicket_no cannot run on an
     * instance built this way.
     */
    public ScanTicketDecode(Context context) {
        this.context = context;
        type = -1;
        type_string = "";
        bf = "";
        pl = "";
        staff_account = staff_name = "";
        no = "";
        ticket_id = "";
        date = "";
        checksum = "";
        checksum_new = "";
        status = "";
        loacaltime = 0;
        performance_name = "";
    }

    public ScanTicketDecode(Context context, LoginData u, List<PerformanceParameter> alltarget) {
        this.context = context;
        user = u.getUser();
        this.alltarget = alltarget;
        type = -1;
        type_string = "";
        bf = "";
        pl = "";
        staff_account = staff_name = "";
        no = "";
        ticket_id = "";
        date = "";
        checksum = "";
        checksum_new = "";
        status = "";
        loacaltime = 0;
        performance_name = "";
    }

    /**
     * Decodes s at once, so the getters are usable as soon as the constructor returns.
     */
    public ScanTicketDecode(Context context, LoginData u, List<PerformanceParameter> alltarget, String s) {
        this.context = context;
        user = u.getUser();
        this.alltarget = alltarget;
        type = -1;
        type_string = "";
        bf = "";
        pl = "";
        staff_account = staff_name = "";
        no = "";
        ticket_id = "";
        date = "";
        checksum = "";
        checksum_new = "";
        status = "";
        loacaltime = 0;
        performance_name = "";
        decode(s);
    }

    public void decode(String scan) {
        init();
        this.scan = scan;
        // Two parts are the dated or suffixed formats and one part the plain formats; any other
        // count is an error.
        String subscan[] = scan.split("-");
        if (subscan.length == 2) {//type 2/3/5/7/8

            int sub_part1 = subscan[0].length();
            int sub_part2 = subscan[1].length();
            // Type 2 is an 8-character ticket number, a dash and 13 more characters, e.g.
            // ABCDEFGH-ABCDEFGHIJKLM; only the first part is kept.
            if (sub_part1 == 8 && sub_part2 == 13) {//type 2
                detype2();
            } else if ((sub_part1) == 12 && (sub_part2) == 9 && subscan[0].substring(0, 1).equals("B")) {//type 3
                detype3();
            } else if ((sub_part1 == 14 || sub_part1 == 24)) {
                Log.e("scanContent", "decode 5: len:" + sub_part2 + " " + scan);
                String ticketType =  subscan[0].substring(0, 1);
                // A second part with an am/pm marker does not hold a ddHHmmss time, so it goes to
                // a copy parser, which skips the checksum and stamps the current time.
                if(isIllegal(subscan[1])){
                    switch (ticketType){
                        case "C":
                            detype5_copy();
                            break;
                        case "E":
                            detype7_copy();
                            break;
                        case "F":
                            detype8_copy();
                            break;
                        default:
                            goerrorscan();
                    }
                }
                else {
                    // 11 characters is date + platform code + check character (C), 9 is date +
                    // check character (E), 10 is date + two check characters (F).
                    switch (sub_part2) {
                        case 11:
                            if (ticketType.equals("C")) {
                                Log.e("scanContent", "decode 6");
                                detype5();
                                break;
                            }else goerrorscan();
                            break;
                        case 9:
                            if (ticketType.equals("E")) {
                                Log.e("scanContent", "decode 7");
                                detype7();
                                break;
                            }else goerrorscan();
                            break;
                        // A 10-character second part with a letter other than F has no break here,
                        // so it falls into default and a C or E ticket of that shape is taken by
                        // its copy parser.
                        case 10:
                            if (ticketType.equals("F")) {
                                Log.e("scanContent", "decode 8");
                                detype8();
                                break;
                            }
                        default: {
                            if(ticketType.equals("C")){
                                detype5_copy();
                            }else if(ticketType.equals("E")){
                                detype7_copy();
                            }else if(ticketType.equals("F")){
                                detype8_copy();
                            }else{
                                goerrorscan();
                            }
                        }
                    }
                }
            } else {
                goerrorscan();
            }

        } else if (subscan.length == 1) {//type 1/4/6
            int sub_part1 = scan.length();
            if (sub_part1 == 8) {//type 1
                detype1();
            } else if (sub_part1 == 13) {//type 4
                if (scan.substring(0, 1).equals("A")) {

                    detype4_13();
                } else {
                    goerrorscan();
                }


            } else if (sub_part1 == 15) {
                if (scan.substring(0, 1).equals("A")) {//type 4
                    detype4_15();
                } else if (scan.substring(0, 1).equals("D")) {//type6
                    detype6();
                } else {
                    goerrorscan();
                }
            } else {
                goerrorscan();
            }

        } else {
            goerrorscan();
        }
    }

    /**
     * True when the lower-cased text contains am, pm or the Chinese morning or afternoon marker,
     * e.g. "1510am0512" gives true.
     */
    private boolean isIllegal(String str){
        String lower = str.toLowerCase();
        boolean isIllegal = lower.contains("am") || lower.contains("pm")
                || lower.contains("上午") || lower.contains("下午");
        return isIllegal;
    }

    /**
     * Keeps the whole scan as the ticket id, sets L000 and falls back to the first performance.
     * type stays at -1 from init.
     */
    private void goerrorscan() {
        ticket_id = scan;
        status = getstring(R.string.L000);
        target = alltarget.get(0);
    }

    /**
     * Takes the 8-character scan whole with status L000 and the first performance.
     */
    private void detype1() {
        Log.e("scanContent", "detype1");
        ticket_id = scan;
        type = 1;
        status = getstring(R.string.L000);
        target = alltarget.get(0);
        no = target.getPerformance_no();
    }

    /**
     * 手動輸票號(不需判定演出場次)
     */
    private void detype2() {
        Log.e("scanContent", "detype2");
        ticket_id = scan.split("-")[0];
        type = 2;
        status = getstring(R.string.S000);
        target = alltarget.get(0);
        no = target.getPerformance_no();
    }

    /**
     * Example: "B001ABCDEFGH-15143005X" gives no "001", ticket_id "ABCDEFGH", date "15143005" and
     * check "X". X must equal either check character, and then the time window must hold.
     */
    private void detype3() {
        Log.e("scanContent", "detype3");
        type_string = "B";
        type = 3;
        String[] subscan = scan.split("-");
        ticket_id = subscan[0].substring(4, 12);
        no = subscan[0].substring(1, 4);
        date = subscan[1].substring(0, 8);
        boolean isIllegal = isIllegal(subscan[1]);
        if(isIllegal){
            // The printed time is unusable, so the device time takes its place; getQrTime and
            // getTimeDiff later need a ddHHmmss value.
            date = new SimpleDateFormat("ddHHmmss").format(new Date());
        }
        // check_no also sets target; an unknown performance number gives L000 without checking the
        // checksum.
        if (check_no(no)) {
            // the check character covers the date as printed on the ticket
            CheckSum2 check = new CheckSum2(subscan[0] + subscan[1].substring(0, 8));
            checksum = check.getSum();
            checksum_new = check.getSumNew();
            String checksume = subscan[1].substring(8, 9);
            if (!checksume.equals(checksum) && !checksume.equals(checksum_new)) {
                status = getstring(R.string.L002);
            } else {
                // Scans with an am/pm marker skip the time window because their printed time was
                // replaced above.
                if (isIllegal || check_time(date)) {
                    status = getstring(R.string.S000);
                } else {
                    status = getstring(R.string.L001);
                }
            }
        } else {
            status = getstring(R.string.L000);
        }
    }

    /**
     * Example: "A001ABCDEFGHX" gives no "001", ticket_id "ABCDEFGH" and check "X" over the first
     * 12 characters. There is no date, so there is no time check, and there is no venue check.
     */
    private void detype4_13() {
        Log.e("scanContent", "detype4_13");
        type_string = "A";
        type = 4;
        ticket_id = scan.substring(4, scan.length() - 1);
        ticket_id_13 = scan;
        no = scan.substring(1, 4);
        if (check_no(no)) {
            CheckSum2 check = new CheckSum2(scan.substring(0, scan.length() - 1));
            checksum = check.getSum();
            checksum_new = check.getSumNew();
            String checksume = scan.substring(12, 13);
            if (!checksume.equals(checksum) && !checksume.equals(checksum_new)) {
                Log.e("scanContent", "" + getstring(R.string.L002));
                status = getstring(R.string.L002);
            } else {
                Log.e("scanContent", "" + getstring(R.string.S000));
                status = getstring(R.string.S000);
            }
        } else {
            Log.e("scanContent", "" + getstring(R.string.L000));
            status = getstring(R.string.L000);
        }
    }

    /**
     * Layout: "A", a 2-character venue code, a 3-character performance number, an 8-character
     * ticket id and a check character computed over the first 14.
     */
    private void detype4_15() {
        type_string = "A";
        type = 4;
        ticket_id = scan.substring(6, scan.length() - 1);
        ticket_id_13 = scan;
        no = scan.substring(3, 6);
        Log.e("detype4_15","ticket_id:"+ticket_id);
        Log.e("detype4_15","p_no:"+no);

        String this_bf = scan.substring(1, 3);

        // A venue mismatch returns before the performance lookup, with the first performance as
        // target.
        if (!user.getBf_code().equals(this_bf)) {
            target = alltarget.get(0);
            status = getstring(R.string.L000);
            return;
        }

        if (check_no(no)) {
            CheckSum2 check = new CheckSum2(scan.substring(0, scan.length() - 1));
            checksum = check.getSum();
            checksum_new = check.getSumNew();
            Log.e("detype4_15 c",""+checksum);
            Log.e("detype4_15 c_new",""+checksum_new);
            String checksume = scan.substring(14, 15);
            if (!checksume.equals(checksum) && !checksume.equals(checksum_new)) {
                Log.e("scanContent", "" + getstring(R.string.L002));
                status = getstring(R.string.L002);
            } else {
                Log.e("scanContent", "" + getstring(R.string.S000));
                status = getstring(R.string.S000);
            }
        } else {
            Log.e("scanContent", "" + getstring(R.string.L000));
            status = getstring(R.string.L000);
        }
    }

    /**
     * For a 14-character first part, positions 1-3 are the venue, 3-6 the performance number and
     * 6-14 the ticket id. For 24 characters the number spans 3-16 and the ticket id 16-24. Both
     * venue and platform must match the user's.
     */
    private void detype5() {
        Log.e("scanContent", "detype5");
        type_string = "C";
        type = 5;
        String[] subscan = scan.split("-");
        ticket_id = subscan[0].length() == 14 ? subscan[0].substring(6, 14) : subscan[0].substring(16, 24);

        no = subscan[0].length() == 14 ? subscan[0].substring(3, 6) : subscan[0].substring(3, 16);
        String this_bf = subscan[0].substring(1, 3);
        date = subscan[1].substring(0, 8);
        String this_pl = subscan[1].substring(8, 10);
        if (user.getBf_code().equals(this_bf) && user.getPlatform_code().equals(this_pl)) {//場地號碼 + 平台代碼
            Log.e("scanContent", "detype5-1");
            if (check_no(no)) {
                Log.e("scanContent", "detype5-2");
                // The checked string is letter + number + ticket id + date; the venue and platform
                // codes are not part of it.
                CheckSum2 check = new CheckSum2(type_string + no + ticket_id + date);
                checksum = check.getSum();
                checksum_new = check.getSumNew();
                String checksume = subscan[1].substring(subscan[1].length() - 1, subscan[1].length());
                if (!checksume.equals(checksum) && !checksume.equals(checksum_new)) {
                    status = getstring(R.string.L002);
                } else {
                    Log.e("scanContent", "detype5-3");
                    if (check_time(date)) {
                        status = getstring(R.string.S000);
                    } else {
                        status = getstring(R.string.L001);
                    }
                }
            } else {
                Log.e("scanContent", "detype5-4");
                status = getstring(R.string.L000);
            }
        } else {
            Log.e("scanContent", "detype5-5");
            target = alltarget.get(0);
            status = getstring(R.string.L000);
        }
    }

    /**
     * Performs no venue, platform, checksum or time check; status depends only on whether the
     * performance number is known.
     */
    private void detype5_copy(){
        Log.e("scanContent", "detype5_copy");
        type_string = "C";
        type = 5;
        String[] subscan = scan.split("-");
        ticket_id = subscan[0].length() == 14 ? subscan[0].substring(6, 14) : subscan[0].substring(16, 24);

        no = subscan[0].length() == 14 ? subscan[0].substring(3, 6) : subscan[0].substring(3, 16);
        String this_bf = subscan[0].substring(1, 3);
        // The scan's time is not used; the current device time becomes the date.
        date = new SimpleDateFormat("ddHHmmss").format(new Date());
        Log.e("detype5_copy","date: "+date);
        if (check_no(no)) {
            status = getstring(R.string.S000);
        } else {
            status = getstring(R.string.L000);
        }
    }

    /**
     * Layout: "D", 2-character venue, 3-character performance number, ticket id and one final
     * check character. There is no date, so there is no time check.
     */
    private void detype6() {
        type_string = "D";
        type = 6;
        no = scan.substring(3, 6);
        ticket_id = scan.substring(6, scan.length() - 1);
        Log.e("detype6","ticket_id: "+ticket_id);
        Log.e("detype6","p_no: "+no);
        String this_bf = scan.substring(1, 3);

        if (!user.getBf_code().equals(this_bf)) {
            target = alltarget.get(0);
            status = getstring(R.string.L000);
            return;
        }
        // If the SysPrefer switch is on, the number must be in the list. Otherwise the scanned
        // number is written into the first list entry, which is an object in the caller's list,
        // and getTicket_no then uses it.
        if (SysPrefer.getExaminePno(context)) {//有開關選項決定是否要檢查演出號碼(p_no)
            if (!check_no(no)) {
                status = getstring(R.string.L000);
                return;
            }
        } else {//否則將扫描的p_no寫進去
            target = alltarget.get(0);
            target.setPerformance_no(no);
        }


        // The check character covers everything except itself, venue code included.
        String strToWeight = scan.substring(0, scan.length() - 1);
        CheckSum2 check = new CheckSum2(strToWeight);
        checksum = check.getSum();
        checksum_new = check.getSumNew();
        Log.e("detype6 checksume",""+checksum);
        Log.e("detype6 checksume_new",""+checksum_new);
        String checksume = scan.substring(scan.length() - 1);
        if (!checksume.equals(checksum) && !checksume.equals(checksum_new)) {
            status = getstring(R.string.L002);
        } else {
            status = getstring(R.string.S000);
        }
    }

    /**
     * ticket_id runs to the end of the first part: 8 characters for a 14-character part, 18 for a
     * 24-character part. Only the venue is compared here, not the platform.
     */
    private void detype7() {
        type_string = "E";
        type = 7;
        String[] subscan = scan.split("-");
        ticket_id = subscan[0].substring(6);
        no = subscan[0].substring(3, 6);
        String this_bf = subscan[0].substring(1, 3);
        date = subscan[1].substring(0, 8);
        Log.e("detype7 scan", "" + scan);
        Log.e("detype7 no", "" + no);
        Log.e("detype7 ticket_id", "" + ticket_id);
        Log.e("detype7 date", "" + date);
        Log.e("detype7 bf", "" + this_bf);
        Log.e("detype7 getBf_code", "" + user.getBf_code());
        if (user.getBf_code().equals(this_bf)) {//場地號碼
            Log.e("detype7", "detype7-1");
            if (check_no(no)) {
                Log.e("detype7", "detype7-2");
                CheckSum2 check = new CheckSum2(type_string + no + ticket_id + date);
                checksum = check.getSum();
                checksum_new = check.getSumNew();
                String checksume = subscan[1].substring(subscan[1].length() - 1, subscan[1].length());
                if (!checksume.equals(checksum) && !checksume.equals(checksum_new)) {
                    status = getstring(R.string.L002);
                } else {
                    Log.e("detype7", "detype7-3");
                    if (check_time(date)) {
                        status = getstring(R.string.S000);
                    } else {
                        status = getstring(R.string.L001);
                    }
                }
            } else {
                Log.e("scanContent", "detype7-4");
                status = getstring(R.string.L000);
            }
        } else {
            Log.e("scanContent", "detype7-5");
            target = alltarget.get(0);
            status = getstring(R.string.L000);
        }
    }

    private void detype7_copy() {
        type_string = "E";
        type = 7;
        String[] subscan = scan.split("-");
        ticket_id = subscan[0].substring(6);
        no = subscan[0].substring(3, 6);
        date = new SimpleDateFormat("ddHHmmss").format(new Date());
        Log.e("detype7_copy","date: "+date);
        if (check_no(no)) {
            status = getstring(R.string.S000);
        } else {
            status = getstring(R.string.L000);
        }
    }

    /**
     * The last two characters of the second part are the check value. Verification goes to
     * ChecksumV2.isChecksum over letter + number + ticket id + date + those two characters.
     */
    private void detype8() {
        type_string = "F";
        type = 8;
        String[] subscan = scan.split("-");

        ticket_id = subscan[0].substring(6);
        no = subscan[0].substring(3, 6);
        String this_bf = subscan[0].substring(1, 3);
        date = subscan[1].substring(0, 8);
        Log.e("detype8 scan", "" + scan);
        Log.e("detype8 no", "" + no);
        Log.e("detype8 ticket_id", "" + ticket_id);
        Log.e("detype8 date", "" + date);
        Log.e("detype8 bf", "" + this_bf);
        Log.e("detype8 getBf_code", "" + user.getBf_code());
        if (user.getBf_code().equals(this_bf)) {
            Log.e("detype8", "detype8-1");
            if (check_no(no)) {
                Log.e("detype8", "detype8-2");
                String checksume = subscan[1].substring(subscan[1].length() - 2, subscan[1].length());
                String strToWeight = type_string + no + ticket_id + date + checksume;
                Log.e("detype8",checksume+" subStr");
                Log.e("detype8",strToWeight +" strToBeChecked");
                if(ChecksumV2.isChecksum("strToWeight",strToWeight)){
                    Log.e("detype8", "detype8-3");
                    if (check_time(date)) {
                        status = getstring(R.string.S000);
                    } else {
                        status = getstring(R.string.L001);
                    }
                }
                else{
                    status = getstring(R.string.L002);
                }
            } else {
                Log.e("scanContent", "detype8-4");
                status = getstring(R.string.L000);
            }
        } else {
            Log.e("scanContent", "detype8-5");
            target = alltarget.get(0);
            status = getstring(R.string.L000);
        }
    }

    private void detype8_copy(){
        type_string = "F";
        type = 8;
        String[] subscan = scan.split("-");
        ticket_id = subscan[0].substring(6);
        no = subscan[0].substring(3, 6);
        date = new SimpleDateFormat("ddHHmmss").format(new Date());
        Log.e("detype8_copy","date: "+date);
        if (check_no(no)) {
            status = getstring(R.string.S000);
        } else {
            status = getstring(R.string.L000);
        }
    }


    /**
     * 初始化
     */
    private void init() {
        type = -1;
        type_string = "";
        bf = user.getBf_code();
        pl = user.getPlatform_code();
        no = "";
        ticket_id = "";
        date = "";
        checksum = "";
        status = "";
        staff_account = user.getStaff_account();
        staff_name = user.getStaff_name();
    }

    /**
     * 檢查no
     */
    public boolean check_no(String this_no) {
        for (int i = 0; i < alltarget.size(); i++) {
            PerformanceParameter pp = alltarget.get(i);
            Log.e("check_no p_no", pp.getPerformance_no());
            Log.e("check_no this_no", this_no);
            if (pp.getPerformance_no().equals(this_no)) {
                target = pp;
                return true;
            }
        }

        target = alltarget.get(0);
        return false;
    }

    /**
     * 轉換QR票的時間字串
     */
    public String getQrTime(String format) {
        SimpleDateFormat s = new SimpleDateFormat(format);

        try {
            Calendar nowc = Calendar.getInstance();
            nowc.set(Calendar.DATE, Integer.parseInt(this.date.substring(0, 2)));
            nowc.set(Calendar.HOUR_OF_DAY, Integer.parseInt(this.date.substring(2, 4)));
            nowc.set(Calendar.MINUTE, Integer.parseInt(this.date.substring(4, 6)));
            nowc.set(Calendar.SECOND, Integer.parseInt(this.date.substring(6)));
            return s.format(nowc.getTime());
        } catch (Exception e) {
            e.printStackTrace();
            return s.format(new Date());
        }
    }

    /*
    * 票與手機時間差
    * */
    public String getTimeDiff() {
        String result = "";
        try {
            Calendar nowc = Calendar.getInstance();
            nowc.set(Calendar.DATE, Integer.parseInt(this.date.substring(0, 2)));
            nowc.set(Calendar.HOUR_OF_DAY, Integer.parseInt(this.date.substring(2, 4)));
            nowc.set(Calendar.MINUTE, Integer.parseInt(this.date.substring(4, 6)));
            nowc.set(Calendar.SECOND, Integer.parseInt(this.date.substring(6)));
            Date ticketTime = nowc.getTime();
            Date phoneTime = new Date();
            long diff = Math.abs(ticketTime.getTime() - phoneTime.getTime());
            long sec = diff / 1000;
            long min = sec / 60;
            result = "" + min;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /*
    @param time : 票的時間
     */
    public boolean check_time(String time) {
        int t;
        try{
            // Characters 2-8 of ddHHmmss are HHmmss; "15143005" gives 143005. The day is not
            // compared.
            t = Integer.parseInt(time.substring(2,8));
        }
        catch (Exception e){
            return false;
        }

        Calendar nowc = Calendar.getInstance();

        // The same Calendar is moved back 10 minutes and then forward 20, so f is now-10 min and l
        // is now+10 min, both as HHmmss integers.
        nowc.add(Calendar.MINUTE, -10);
        int f = getdate(nowc.get(Calendar.HOUR_OF_DAY), nowc.get(Calendar.MINUTE), nowc.get(Calendar.SECOND));

        nowc.add(Calendar.MINUTE, 20);
        int l = getdate(nowc.get(Calendar.HOUR_OF_DAY), nowc.get(Calendar.MINUTE), nowc.get(Calendar.SECOND));

        Log.e("check_time time", "" + t);
        Log.e("check_time start", "" + f);
        Log.e("check_time end", "" + l);

        // 時間範圍跨午夜
        if (f > l)
            return t >= f || t <= l;
        if (t >= f && t <= l)
            return true;
        else
            return false;
    }

    private String getstring(int id) {
        return context.getResources().getString(id);
    }

    /**
     * Minute and second are padded to two digits; the hour is not, which matches the integer
     * parse: 9, 5, 3 gives "90503", the same value as "090503".
     */
    private int getdate(int h, int m, int s) {
        String hour = String.valueOf(h);
        String min = String.valueOf(m);
        String sec = String.valueOf(s);
        if (min.length() == 1)
            min = "0" + min;
        if (sec.length() == 1)
            sec = "0" + sec;

        String t = hour + min + sec;
        return Integer.parseInt(t);
    }

    //************************************************************************

    public String getType_string() {
        return type_string;
    }

    public String getBf() {
        return bf;
    }

    public String getPl() {
        return pl;
    }

    public String getNo() {
        return no;
    }

    public String getTicket_id() {
        return ticket_id;
    }

    public String getDate() {
        return date;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getStatus() {
        return status;
    }

    public String getStaff_account() {
        return staff_account;
    }

    public String getStaff_name() {
        return staff_name;
    }
    public String getCheck_Code() {
        // MD5.md5 of the user's interface token id followed by getTicket_no.
        return MD5.md5(user.getInterface_token_id() + getTicket_no());
    }
    public String getCheck_Code_13() {
        return MD5.md5(user.getInterface_token_id()+ getTicket_id_13());
    }

    public String getTicket_id_13() {
        return ticket_id_13;
    }

    public String getTicket_no() {
        // The user's venue code, then the target's performance number, then ticket_id. target is
        // set by decode, so this needs a decode first.
        return bf + target.getPerformance_no() + ticket_id;
    }

    public String getPerformance_name() {
        return performance_name;
    }

    public void setPerformance_name(String name) {
        this.performance_name = name;
    }

    public PerformanceParameter getTarget() {
        return target;
    }

    public long getLoacaltime() {
        return loacaltime;
    }

    public void setLoacaltime(long l) {
        this.loacaltime = l;
    }

    @Override
    public String toString() {
        // Calls target.toString(), so it needs a prior decode.
        return "ScanTicketDecode{" +
                "context=" + context +
                ", scan='" + scan + '\'' +
                ", type=" + type +
                ", type_string='" + type_string + '\'' +
                ", bf='" + bf + '\'' +
                ", pl='" + pl + '\'' +
                ", staff_account='" + staff_account + '\'' +
                ", staff_name='" + staff_name + '\'' +
                ", no='" + no + '\'' +
                ", ticket_id='" + ticket_id + '\'' +
                ", date='" + date + '\'' +
                ", checksum='" + checksum + '\'' +
                ", status='" + status + '\'' +
                ", performance_name='" + performance_name + '\'' +
                ", user=" + user +
                ", target=" + target.toString() +
                '}';
    }
}
