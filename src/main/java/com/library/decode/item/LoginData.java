/*
 * Keeps the login response JSON in private shared preferences, encrypted with AESUtil under the
 * key USER, and turns it into a LoginUserParameter. The constructor decrypts and parses any stored
 * text at once, so getUser is ready right after construction. saveData encrypts and commits new
 * text, then reparses it. deLogindata reads the top-level fields, each performance and each ticket
 * sub-item, and on a JSONException leaves user null.
 */
package com.library.decode.item;

import android.content.Context;
import android.content.SharedPreferences;

import com.library.common.AESUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginData {
    public static final String TAG = "LoginData";
    public static final String USER = "USER";
    /**
     * Null until some text parses; a later failed parse sets it back to null.
     */
    private LoginUserParameter user = null;
    private Context context = null;

    public LoginData(Context context) {
        this.context = context;
        init();
    }

    public LoginUserParameter getUser() {
        return this.user;
    }

    private void init() {
        String token = getData();
        // A null or empty decrypted text means there is no user.
        if (token != null && !token.equals(""))
            deLogindata(token);
        else
            user = null;
    }

    public void saveData(String user) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        // 保存前加密
        editor.putString(USER, AESUtil.encrypt(user));
        // commit writes synchronously, so the text is stored before it is parsed. It stays stored
        // even if it then fails to parse.
        editor.commit();
        deLogindata(user);
    }

    // 获取后解密
    public String getData() {
        // When nothing is stored, the default "0" is what gets passed to decrypt.
        return AESUtil.decrypt(getSharedPreferences().getString(USER, "0"));
    }

    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    /**
     * Returns this for chaining. user is assigned only after the whole text parses, so a partly
     * read object is never assigned.
     */
    public LoginData deLogindata(String loginData) {

        try {
            // 解析外层大数据
            JSONObject jSon = new JSONObject(loginData);
            LoginUserParameter user = new LoginUserParameter();

            // A missing top-level string key becomes "" through JsonDecode and does not fail the
            // parse.
            user.setStatus(JsonDecode.decode(jSon, LoginUserParameter.KEY_status));
            user.setMessage(JsonDecode.decode(jSon, LoginUserParameter.KEY_message));
            user.setBf_code(JsonDecode.decode(jSon, LoginUserParameter.KEY_bf_code));
            user.setPlatform_code(JsonDecode.decode(jSon, LoginUserParameter.KEY_platform_code));

            user.setStaff_name(JsonDecode.decode(jSon, LoginUserParameter.KEY_staff_name));
            user.setInterface_token_id(JsonDecode.decode(jSon, LoginUserParameter.KEY_interface_token_id));
            user.setStaff_account(JsonDecode.decode(jSon, LoginUserParameter.KEY_staff_account));
            user.setWorkerStartTime(JsonDecode.decode(jSon, LoginUserParameter.KEY_W_START_TIMEt));
            user.setWorkerEndTime(JsonDecode.decode(jSon, LoginUserParameter.KEY_W_END_TIME));
            user.setMgrPwd(JsonDecode.decode(jSon, LoginUserParameter.KEY_MGR_PWD));

            // optJSONArray gives null for an absent or non-array key, and the response then has no
            // performances.
            JSONArray perforJson = jSon.optJSONArray(LoginUserParameter.KEY_performance);
            for (int i = 0; perforJson != null && i < perforJson.length(); i++) {
                // getJSONObject throws when an element is not an object, and that aborts the whole
                // parse.
                JSONObject perJson = perforJson.getJSONObject(i);
                PerformanceParameter per = new PerformanceParameter();
                per.setPerformance_name(JsonDecode.decode(perJson, "performance_name"));
                per.setPerformance_no(JsonDecode.decode(perJson, "performance_no"));
                per.setPlace_name(JsonDecode.decode(perJson, "place_name"));
                per.setStart_time(JsonDecode.decode(perJson, "start_time"));
                per.setEnd_time(JsonDecode.decode(perJson, "end_time"));
                per.setProduct_image_content(JsonDecode.decode(perJson, "product_image_content"));
                per.setHtml_string(JsonDecode.decode(perJson, "html_string"));


                List<PerformanceParameter.TicketSubItemBean> children = new ArrayList<>();
                JSONArray chirenJson = perJson.optJSONArray("ticketSubItem");
                if (chirenJson != null) {
                    for (int j = 0; j < chirenJson.length(); j++) {
                        JSONObject chJson = chirenJson.getJSONObject(j);
                        String subID = JsonDecode.decode(chJson, "sub_id");
                        String subName = JsonDecode.decode(chJson, "sub_name");
                        String subHtml = JsonDecode.decode(chJson, "html_string");
                        PerformanceParameter.TicketSubItemBean item = new PerformanceParameter.TicketSubItemBean();
                        item.setSub_id(subID);
                        item.setSub_name(subName);
                        item.setSelected(false);// 标记为未选中
                        item.setHtml_string(subHtml);
                        children.add(item);
                    }
                }
                // Each performance gets its own list, which is empty when ticketSubItem is absent.
                per.setTicketSubItem(children);
                user.addPerformance(per);

            }
            this.user = user;
        } catch (JSONException e) {
            this.user = null;
        }
        return this;
    }
}
