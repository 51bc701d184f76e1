/*
 * Turns a ticket-verification JSON response into a TicketVerify and maps its status code to one of
 * three display outcomes. getData reads the top-level fields, then parses the dynamic_data array
 * and keeps only pairs whose key is listed in USED_DYNAMIC_DATA_PAIR_KEY. RST names the JSON
 * fields and holds the COLOR_BG table, which ties each colour name to a background resource and
 * three text-colour resources. Lookups go from name to background and from background to each text
 * colour, so callers first resolve the background id and then pass it back in.
 */
package com.library.decode.item;

import android.util.Log;

import com.library.decode.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketVerifyParser {
    /**
     * "S000" maps to SUCCESS_BLUE, "E004" to REPEAT_RED, and every other code to FAIL_RED. A null
     * status throws NullPointerException from the string switch.
     */
    public static RST_STATUS getRstStatus(String status) {
        RST_STATUS rstStatus = RST_STATUS.FAIL_RED;

        switch (status) {
            case "S000":
                rstStatus = RST_STATUS.SUCCESS_BLUE;
                break;

            case "E004":
                rstStatus = RST_STATUS.REPEAT_RED;
                break;

            default:
                rstStatus = RST_STATUS.FAIL_RED;
                break;
        }

        return rstStatus;
    }

    public enum RST_STATUS {
        SUCCESS_BLUE,
        FAIL_RED,
        REPEAT_RED
    }

    /**
     * A malformed top-level document throws JSONException to the caller. Errors inside
     * dynamic_data are caught here, so the status, message and ip already set are still returned.
     */
    public static TicketVerify getData(String json) throws JSONException {
        TicketVerify t = new TicketVerify();
        JSONObject root = new JSONObject(json);
        Log.e("UpTicketTask json", "" + root);

        t.setStatus(JsonDecode.decode(root, RST.STATUS));
        t.setMessage(JsonDecode.decode(root, RST.MESSAGE));
        t.setIp(JsonDecode.decode(root, RST.IP));

        String key = "";
        String value = "";

        try {
            TicketVerify.DynamicDataEntity D;
            List<TicketVerify.DynamicDataEntity> DLst = new ArrayList<TicketVerify.DynamicDataEntity>();
            // The raw dynamic_data text is stored before it is parsed, so it stays on the result
            // even when parsing the array fails.
            t.setDynamicDataJsonstr(JsonDecode.decode(root, RST.DYNAMIC_DATA));
            JSONArray dynamic_data_json = new JSONArray(t.getDynamicDataJsonstr());

            for (int i = 0; i < dynamic_data_json.length(); i++) {
                JSONObject arrayObj = dynamic_data_json.getJSONObject(i);
                key = JsonDecode.decode(arrayObj, RST.DYNAMIC_DATA_PAIR.KEY);
                value = JsonDecode.decode(arrayObj, RST.DYNAMIC_DATA_PAIR.VALUE);

                // Pairs with unknown keys, including those in UNUSED_DYNAMIC_DATA_PAIR_KEY, are
                // dropped here. The list keeps the response order for the rest.
                if (isUsedPair(key)) {
                    D = new TicketVerify.DynamicDataEntity();
                    D.setKey(key);
                    // Embedded newlines become "<br>" so multi-line values render as line breaks
                    // in TicketVerify's HTML output.
                    D.setValue(value.replaceAll("\n", "<br>"));
                    DLst.add(D);
                }
            }
            // Reached only when every element parsed. An exception mid-loop skips this line and
            // leaves the result's list null.
            t.setDynamic_data(DLst);

        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        } catch (Exception ex) {
        }
        return t;
    }

    /**
     * String case labels must be compile-time constants, which the interface fields are. Matching
     * is exact and case-sensitive.
     */
    private static boolean isUsedPair(String key) {
        boolean isUsed = false;
        switch (key) {
            case RST.USED_DYNAMIC_DATA_PAIR_KEY.descp1:
            case RST.USED_DYNAMIC_DATA_PAIR_KEY.descp2:
            case RST.USED_DYNAMIC_DATA_PAIR_KEY.descp3:
            case RST.USED_DYNAMIC_DATA_PAIR_KEY.descp4:
            case RST.USED_DYNAMIC_DATA_PAIR_KEY.descp5:
            case RST.USED_DYNAMIC_DATA_PAIR_KEY.descp6:
            case RST.USED_DYNAMIC_DATA_PAIR_KEY.descp7:
            case RST.USED_DYNAMIC_DATA_PAIR_KEY.descp8:
            case RST.USED_DYNAMIC_DATA_PAIR_KEY.descp9:
            case RST.USED_DYNAMIC_DATA_PAIR_KEY.strColor:
            case RST.USED_DYNAMIC_DATA_PAIR_KEY.strSound:
            case RST.USED_DYNAMIC_DATA_PAIR_KEY.order_detail:
                isUsed = true;
                break;

            default:
                isUsed = false;
                break;
        }

        return isUsed;
    }

    public interface RST {
        String STATUS = "status";
        String MESSAGE = "message";
        String IP = "ip";
        String DYNAMIC_DATA = "dynamic_data";

        /**
         * Constructor order is name, background, success-message colour, failure-message colour,
         * dynamic-text colour; all but the name are resource ids.
         */
        enum COLOR_BG {
            RED("red", R.color.ticket_red, R.color.yellow, R.color.red, R.color.white),
            BLUE("blue", R.color.ticket_blue, R.color.white, R.color.red, R.color.white),
            BROWN("brown", R.color.ticket_brown, R.color.white, R.color.red, R.color.white),
            PURPLE("purple", R.color.ticket_purple, R.color.white, R.color.red, R.color.white),
            YELLOW("yellow", R.color.ticket_yellow, R.color.blue, R.color.red, R.color.black),
            GREEN("green", R.color.ticket_green, R.color.blue, R.color.red, R.color.black),
            WHITE("white", R.color.ticket_white, R.color.blue, R.color.red, R.color.black),
            GRAY("gray", R.color.ticket_gray, R.color.blue, R.color.red, R.color.black);

            private String strBg;
            private int bg;
            private int msg_success;
            private int msg_fail;
            private int dynamic;

            COLOR_BG(String strBg, int bg, int msg_success, int msg_fail, int dynamic) {
                this.strBg = strBg;

                this.bg = bg;
                this.msg_success = msg_success;
                this.msg_fail = msg_fail;

                this.dynamic = dynamic;
            }

            public String getStrBg() {
                return this.strBg;
            }

            public int getValBg() {
                return this.bg;
            }

            public int getValMsgSucc() {
                return this.msg_success;
            }

            public int getValMsgFail() {
                return this.msg_fail;
            }

            public int getValDynamic() {
                return this.dynamic;
            }

            /**
             * Exact, case-sensitive name match. A null or unknown name, for example "Blue",
             * returns WHITE's background.
             */
            public static int getStr2BgColor(String str) {

                for (COLOR_BG e : COLOR_BG.values()) {
                    if (e.getStrBg().equals((str))) {
                        return e.getValBg();
                    }
                }

                return WHITE.getValBg();
            }

            /**
             * Finds the first constant, in declaration order, whose background id equals colorVal.
             * When none matches, R.color.black is returned; the two methods below use the same
             * rule.
             */
            public static int getMsgSuccessColor(int colorVal) {
                for (COLOR_BG rstColor : COLOR_BG.values()) {
                    if (rstColor.getValBg() == colorVal) {
                        return rstColor.getValMsgSucc();
                    }
                }
                return R.color.black;
            }

            public static int getMsgFailColor(int colorVal) {
                for (COLOR_BG rstColor : COLOR_BG.values()) {
                    if (rstColor.getValBg() == colorVal) {
                        return rstColor.getValMsgFail();
                    }
                }
                return R.color.black;
            }

            public static int getDynamicColor(int colorVal) {
                for (COLOR_BG rstColor : COLOR_BG.values()) {
                    if (rstColor.getValBg() == colorVal) {
                        return rstColor.getValDynamic();
                    }
                }
                return R.color.black;
            }
        }

        /**
         * Field names inside each element of the dynamic_data array.
         */
        interface DYNAMIC_DATA_PAIR {
            String KEY = "key";
            String VALUE = "value";
        }

        /**
         * The only keys getData keeps; isUsedPair must list every one of them.
         */
        interface USED_DYNAMIC_DATA_PAIR_KEY {
            String strColor = "color";
            String strSound = "sound";
            String descp1 = "description_1";
            String descp2 = "description_2";
            String descp3 = "description_3";
            String descp4 = "description_4";
            String descp5 = "description_5";
            String descp6 = "description_6";
            String descp7 = "description_7";
            String descp8 = "description_8";
            String descp9 = "description_9";
            String order_detail = "order_detail";
        }

        interface UNUSED_DYNAMIC_DATA_PAIR_KEY {
            String bg1 = "background_1";
            String bg2 = "background_2";
            String fore1 = "foreground_1";
            String fore2 = "foreground_2";
        }
    }
}
