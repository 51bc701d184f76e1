/*
 * Uploads one stored offline ticket scan to the server and reports the reply to an
 * OnOfflineTicketUpload listener. The constructor keeps the ticket, its place in the batch and the
 * batch count. execute picks the endpoint and ticket fields by ticket id length, builds the form
 * fields and sets the progress title, then starts MyAsyncTask, whose callbacks are forwarded to
 * the listener.
 */
package com.alvavel.utikiscanner.task;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.alvavel.utikiscanner.R;
import com.alvavel.utikiscanner.item.OfflineData;
import com.library.common.PageUtils;
import com.library.decode.task.MyAsyncTask;
import com.library.decode.task.MyAsyncTaskParameter;
import com.library.decode.task.MyasyncTaskonPostExecuteInterface;
import com.library.decode.task.Shared;
import com.library.decode.task.UpTicketTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class UpOfflineTicketTask {

    private Context context ;

    private String method = "" ;

    private OfflineData data ;

    private int  position = 0,  count = 0, type = 0 ;

    private OnOfflineTicketUpload callback ;

    public UpOfflineTicketTask(Context context, OfflineData data, int position, int count, int type, OnOfflineTicketUpload callback){
        this.context = context ;
        this.data = data;
        this.position = position+1 ; // 上傳從1開始；實際存入從0開始。
        this.count = count ;
        this.callback = callback ;
        this.type = type ;
    }

    public void execute() {
        String ticket_no="", check_code="";
        // A 13-character ticket id selects DI0513_.aspx, together with the _13 ticket number and
        // check code. Any other length uses DI0508_.aspx with the plain fields.
        method = (data.getTicket_id().length()== 13) ? "DI0513_.aspx" : "DI0508_.aspx";
        ticket_no = data.getTicket_no() ;
        check_code = data.getCheck_Code() ;
        if (data.getTicket_id().length()== 13) {
            ticket_no = data.getTicket_id_13() ;
            check_code = data.getCheck_Code_13() ;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("staff_account"  ,data.getStaff_account());
        map.put("check_code", check_code);
        map.put("ticket_no", ticket_no);
        map.put("scan_time" ,data.getLocal_time());
        map.put("check_sum" ,"true");
        map.put("type"  ,   "2");
        map.put("scan_time"  , String.valueOf(data.getLocal_time()));
        map.put("status_code", "M005");
        map.put("mobile_type"    , PageUtils.getMobileType());
        map.put("os_version"     , android.os.Build.VERSION.RELEASE);

        map.put("app_version"    , PageUtils.getVersionName(context));
        map.put("api_ver"        , UpTicketTask.getApiVer(method)) ;
        // Only DI0508_.aspx carries sub_id, taken from the first selected sub item. With no list
        // or nothing selected, the field is left out.
        if (method.contains("DI0508_.aspx")) {
            List<OfflineData.TicketSubItemBean> subList = data.getTicketSubItem();
            if (subList != null) {
                for (OfflineData.TicketSubItemBean s : subList) {
                    if (s.getSelected()) {
                        map.put("sub_id", s.getSub_id());
                        break;
                    }
                }
            }
        }

        // With position 2 and count 5 passed to the constructor, the stored position is 3, so the
        // title ends in 3/5. setProgress gets the same pair.
        String title = context.getString(R.string.upload_offline_ticket) + position + "/" + count;
        Log.e("upload",title);
        MyAsyncTaskParameter para = new MyAsyncTaskParameter(title, false,
                Shared.getDomain(context), method, map);
        para.setProgress(position, count);

        // The fourth argument is true for every type except 2.
        new MyAsyncTask(context ,data.getBf_code() , data.getPlatform_code(), type!=2, para, new MyasyncTaskonPostExecuteInterface() {

            @Override
            public void onTimeoutException(String api) {
                callback.onTimeoutException(api);
            }

            @Override
            public void onExecutionException(String api, String errMsg) {
                callback.onExecutionException(api, errMsg);
            }

            @Override
            public void onPreExecute(int process, int total) {
                // Progress from MyAsyncTask is forwarded to the listener.
                callback.onPreExecute(process, total) ;
            }

            @Override
            public void Execute(JSONObject jo, String api) {

                // If the listener throws while handling the JSON, the exception's message is
                // delivered through onJsonReceived a second time, so that method can receive plain
                // text instead of JSON. A null or empty reply goes to onSystemError.
                if (jo != null && !jo.toString().equals("")) {
                    try {
                        callback.onJsonReceived(jo.toString(), api);
                    } catch (Exception e) {
                        callback.onJsonReceived(e.getMessage(), api);
                    }
                } else {
                    callback.onSystemError(api);
                }
            }
        }).execute();
    }

    public interface OnOfflineTicketUpload {
        void onExecutionException(String api, String msg);
        void onTimeoutException(String api);
        void onJsonReceived(String json, String api);
        void onSystemError(String api) ; // for MyAsyncTask().execute().
        void onPreExecute(int position, int count) ;
    }

}
