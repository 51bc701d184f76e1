/*
 * Fetches a list of sound file URLs from the server in the background and hands them, sorted, to
 * the hosting Activity. The constructor requires the Context to implement DwnSoundUrlListener.
 * onPreExecute shows a spinner dialog, and doInBackground calls dwnSound, which posts the request,
 * parses the reply and fills message and soundList. onPostExecute then passes those, with a
 * TaskResult, to the listener.
 */
package com.alvavel.utikiscanner.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.alvavel.utikiscanner.Model.DwnSound;
import com.alvavel.utikiscanner.R;
import com.alvavel.utikiscanner.item.DwnSoundParser;
import com.library.common.ConnUtils;
import com.library.common.PageUtils;
import com.library.common.Utils;
import com.library.decode.task.Shared;
import com.library.decode.task.UpTicketTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class DwnSoundUrlTask extends AsyncTask<String, String, DwnSoundUrlTask.TaskResult> {

    /**
     * api is appended to the shared domain to form the request URL. message is filled from every
     * parsed reply, whether it succeeds or not.
     */
    private String  api = "", bf_code = "", destPath = "", message = "";

    private DwnSoundUrlListener callback;

    private Context context;

    /**
     * Stays null unless the result is DO_DOWNLOAD.
     */
    private ArrayList<String> soundList;

    // 宣告跳出的進度視窗
    private ProgressDialog alert;

    public DwnSoundUrlTask(Context context, String api, String bf_code, String destPath) {
        this.context = context;
        this.api     = api;
        this.bf_code = bf_code;
        this.destPath= destPath ;
        try {
            // The listener is the Context itself, so a Context that doesn't implement it fails
            // here at construction rather than at delivery.
            callback = (DwnSoundUrlListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("must implement DwnSoundListener");
        }
    }

    protected void onPreExecute() {
        alert = new ProgressDialog(context);
        alert.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // 設定進度內容
        alert.setMessage(context.getString(R.string.download_sound));
        alert.show();
        // Touches outside the dialog don't close it, so it stays up until the task reports back.
        alert.setCanceledOnTouchOutside(false);

    }

    protected void onCancelled(TaskResult taskResult) {
        alert.dismiss();
    }

    /**
     * The urls argument is ignored; all request data comes from the constructor.
     */
    protected TaskResult doInBackground(String... urls) {
        System.gc();
        return dwnSound();
    }

    public ArrayList<String> getSoundList(DwnSound.SoundEntity sound) {
        ArrayList<String> list = new ArrayList<>();
        // Every declared field of the entity contributes the string form of its value.
        // getDeclaredFields returns fields in no guaranteed order, so the sort below is what gives
        // the list a fixed order.
        Field[] fields = sound.getClass().getDeclaredFields();
        for (Field field : fields) {
            try {
                // 設置存取權
                field.setAccessible(true);
                list.add(field.get(sound).toString());
            } catch (IllegalArgumentException ex) {
                Log.e("IlleArgumentException", "" + ex);
            } catch (IllegalAccessException ex) {
                Log.e("IllegalAccessException", "" + ex);
            }
        }
        Collections.sort(list, new SortFileName());
        return list ;
    }

    private TaskResult dwnSound() {
        TaskResult taskResult;
        try {
            String strRand = "?" + Utils.getTxNoKeyPair(context) ;
            String apiurl = Shared.getDomain(context) + api + strRand;
            // Brand and model, OS release, app version and api version are sent with bf_code as a
            // form-encoded POST body.
            String params = "bf_code=" + bf_code
                    + "&mobile_type=" +
                    android.os.Build.BRAND + " " + android.os.Build.MODEL
                    + "&os_version=" + android.os.Build.VERSION.RELEASE
                    + "&app_version=" + PageUtils.getVersionName(context)
                    + "&api_ver=" + UpTicketTask.getApiVer("DI0515_.aspx"); ;
            String strJson = ConnUtils.getPostWithTimeout(context, apiurl, params).trim();
            Log.e("dwnSound strJson", "" + strJson);
            DwnSound dwnSound =  DwnSoundParser.getData(strJson);
            // Taken before the status check, so the listener also gets the server's message on
            // API_ERROR.
            message = dwnSound.getMessage() ;
            // The status is upper-cased first, so "s000" also counts as success.
            if (dwnSound.getStatus().toUpperCase().equals("S000")) {
                List<DwnSound.SoundEntity> sounds = dwnSound.getSound() ;
                if (sounds==null || sounds.size() ==0) {
                    taskResult = TaskResult.NOT_ESTALISH_SOUND_LINK ;
                } else {
                    // Only the first entity is read.
                    soundList = getSoundList(sounds.get(0)) ;
                    taskResult = TaskResult.DO_DOWNLOAD ;
                }
            } else {
                taskResult = TaskResult.API_ERROR;
            }
        } catch (JSONException e) {
            taskResult =  TaskResult.JSONEXCEPTION;
            e.printStackTrace();
        } catch (InterruptedException e) {
            // An interrupted wait is reported as TIMEOUT, the same as a real timeout.
            taskResult =  TaskResult.TIMEOUT;
            e.printStackTrace();
        } catch (ExecutionException e) {
            taskResult =  TaskResult.EXECEXCEPTION;
            e.printStackTrace();
        } catch (TimeoutException e) {
            taskResult =  TaskResult.TIMEOUT;
            e.printStackTrace();
        }
        return taskResult;
    }

    protected void onPostExecute(TaskResult taskResult) {
        // The dialog is not dismissed here. It is passed on, and the listener must close it after
        // acting on the result.
        Log.e(DwnSoundUrlTask.class.getSimpleName(), "" + taskResult);
        // 回傳產生結果給傳入的Activity
        if (callback != null) callback.onDwnSoundUrlCompleted(alert, taskResult, message, soundList);
    }

    public enum TaskResult {API_ERROR,  NOT_ESTALISH_SOUND_LINK, DO_DOWNLOAD,
                            JSONEXCEPTION, TIMEOUT, EXECEXCEPTION} ;

    public interface DwnSoundUrlListener {
        void onDwnSoundUrlCompleted(ProgressDialog alert, TaskResult taskResult, String message
                , ArrayList<String> soundList);
    }

    /**
     * Orders by last path segment without extension. Two all-numeric names compare as integers, so
     * .../0010.mp3 follows .../0002.mp3. Any other pair compares as plain strings, where "10"
     * sorts before "9".
     */
    public static  class SortFileName implements Comparator<String> {
        // numeric file names are ordered by value, e.g. 0001-0010-0002 to 0001-0002-0010.
        public int compare(String file1, String file2) {
            String fileA = Utils.getLastPathSegment(file1) ; // include extension.
            fileA = Utils.removeExtension(fileA) ; // remove extension.
            String fileB = Utils.getLastPathSegment(file2) ; // include extension.
            fileB = Utils.removeExtension(fileB) ; // remove extension.
            if (Utils.isNumeric(fileA) && Utils.isNumeric(fileB) ) {
                return Integer.compare(Integer.parseInt(fileA), Integer.parseInt(fileB));
            }
            return fileA.compareTo(fileB);
        }
    }


}
