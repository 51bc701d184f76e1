/*
 * Holds the result of one ticket verification: status, message, ip, and a list of key/value pairs
 * that TicketVerifyParser.getData has already filtered to the keys it uses. The accessors turn
 * that list into display data: plain text joined with newlines, HTML with emphasis, and single-key
 * lookups for background colour, sound index and order detail. Each lookup scans the list in order
 * and returns the first matching key. It falls back to a default when the list is null, empty or
 * lacks the key.
 */
package com.library.decode.item;

import java.util.List;

public class TicketVerify {
    /**
     * All three strings start as "", so the getters return "" rather than null until a setter
     * runs.
     */
    private String message = "";
    private String status = "";
    private String ip = "";

    public TicketVerify() {

    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setDynamic_data(List<DynamicDataEntity> dynamic_data) {
        this.dynamic_data = dynamic_data;
    }

    public void setDynamicDataJsonstr(String dynamic_data_jsonstr) {
        this.dynamic_data_jsonstr = dynamic_data_jsonstr;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public String getIp() {
        return ip;
    }

    public List<DynamicDataEntity> getDynamic_data() {
        return dynamic_data;
    }

    public String getDynamicDataJsonstr() {
        return dynamic_data_jsonstr;
    }

    /**
     * Starts with one leading newline and appends each value with a newline after it; empty values
     * add nothing. Example: values "A", "" and "B" give "\nA\nB\n". Because getData replaced
     * newlines inside values with "<br>", the newlines here only separate entries.
     */
    public String getDynamicDataStr() {
        String str = "";

        if (dynamic_data == null || dynamic_data.size() == 0) {
            return "";
        }

        StringBuffer buf = new StringBuffer("\n");
        for (DynamicDataEntity D : dynamic_data) {
            str = D.getValue();
            str = addWrap(str);

            buf.append(str);
        }
        return "" + buf.toString();
    }

    /**
     * HTML variant: it starts with "<br>" and ends every kept value with "<br>". The colour int is
     * written in decimal, so color 255 gives "color=255".
     */
    public String getDynamicDataStr(int color, String skip1, String skip2, String skip3) {
        String str = "";
        String key = "";

        if (dynamic_data == null || dynamic_data.size() == 0) {
            return "";
        }

        StringBuffer buf = new StringBuffer("<br>");
        for (DynamicDataEntity D : dynamic_data) {
            key = D.getKey();
            str = D.getValue();

            // Entries whose key equals any skip argument are dropped; a null skip argument never
            // matches, because equals(null) is false.
            if (key.equals(skip1) || key.equals(skip2) || key.equals(skip3))
                continue;

            // The first branch wins when a value contains markers of both kinds; matching is by
            // substring, not by key.
            if (str.contains("票別") || str.contains("座位")) {
                str = "<big><font size=3 color=" + color + ">" + str + "</font></big>";
                buf.append(str + "<br>");
            } else if (str.contains("品名")) {
                str = "<b><font size=3 color=" + color + ">" + str + "</font></b>";
                buf.append(str + "<br>");
            } else {
                buf.append(str + "<br>");
            }
        }
        return "" + buf.toString();
    }

    /**
     * Returns a colour resource id, not a colour value. It is looked up by name from the "color"
     * pair, and missing or unknown names give WHITE's background.
     */
    public int getBgColor() {
        String key = "";
        String value = "";

        if (dynamic_data == null || dynamic_data.size() == 0) {
            return TicketVerifyParser.RST.COLOR_BG.WHITE.getValBg();
        }

        for (DynamicDataEntity D : dynamic_data) {
            key = D.getKey();
            value = D.getValue();
            if (key.equals(TicketVerifyParser.RST.USED_DYNAMIC_DATA_PAIR_KEY.strColor)) {
                return TicketVerifyParser.RST.COLOR_BG.getStr2BgColor(value);
            }
        }
        return TicketVerifyParser.RST.COLOR_BG.WHITE.getValBg();
    }

    /**
     * The sound index stays a string; "1" is the default when there is no "sound" pair.
     */
    public String getSoundIdx() {
        String key = "";
        String value = "";

        if (dynamic_data == null || dynamic_data.size() == 0) {
            return "1";
        }

        for (DynamicDataEntity D : dynamic_data) {
            key = D.getKey();
            value = D.getValue();
            if (key.equals(TicketVerifyParser.RST.USED_DYNAMIC_DATA_PAIR_KEY.strSound)) {
                return value;
            }
        }
        return "1";
    }

    public String getOrderDetail() {
        String key = "";
        String value = "";

        if (dynamic_data == null || dynamic_data.size() == 0) {
            return "";
        }

        for (DynamicDataEntity D : dynamic_data) {
            key = D.getKey();
            value = D.getValue();
            if (key.equals(TicketVerifyParser.RST.USED_DYNAMIC_DATA_PAIR_KEY.order_detail)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Leaves an empty string empty, so blank values add no blank lines.
     */
    private String addWrap(String str) {
        if (!str.isEmpty()) {
            str += "\n";
        }
        return str;
    }

    /**
     * Stays null until setDynamic_data is called. getData leaves it null when parsing the array
     * fails, so the derived accessors return their defaults.
     */
    private List<DynamicDataEntity> dynamic_data;
    private String dynamic_data_jsonstr = "";

    /**
     * One key/value pair from the response; both fields default to "".
     */
    public static class DynamicDataEntity {

        public DynamicDataEntity() {

        }

        public void setValue(String value) {
            this.value = value;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public String getKey() {
            return key;
        }

        private String value = "";
        private String key = "";

    }
}
