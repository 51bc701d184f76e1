/*
 * Downloads a new app APK by its release file name, checks the downloaded package's version
 * against the expected one, and reports the outcome to the hosting Activity, which must implement
 * UpgradeListener. onPreExecute shows a spinner, then doInBackground runs dwnApkOnly. It validates
 * the name and target path, streams the file to storage and compares versions. onPostExecute
 * dismisses the dialog and passes the result, with the file path, to the listener.
 */
package com.alvavel.utikiscanner.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alvavel.utikiscanner.R;
import com.library.common.ConnUtils;
import com.library.common.FileUtil;
import com.library.common.UpdateAPI;
import com.library.common.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class UpgradeNewVerTask extends AsyncTask<String, String, UpgradeNewVerTask.TaskResult>  {
    /**
     * strNewVerOrg is the file name to fetch. strNewVer is the version the download is compared
     * with, in the numeric form getPostfixVer produces.
     */
    private String strNewVer = "" ;
    private String strNewVerOrg = "" ;
    /**
     * Stays empty if the name checks fail before the path is built.
     */
    private String strFullPath = "" ;

    private UpgradeListener callback;

    private Context context;

    // 宣告跳出的進度視窗
    private ProgressDialog alert;

    public UpgradeNewVerTask (Context context, String newVerOrg, String newVer) {
        this.context = context;
        this.strNewVerOrg = newVerOrg ;
        this.strNewVer = newVer ;
        try {
            callback = (UpgradeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("must implement CheckListener");
        }
    }

    protected void onPreExecute() {
        alert = new ProgressDialog(context);
        alert.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // 設定進度內容
        alert.setMessage(context.getString(R.string.upgrade_down));
        alert.show();
        alert.setCanceledOnTouchOutside(false);

    }

    protected void onCancelled(TaskResult taskResult) {
        alert.dismiss();
    }

    protected TaskResult doInBackground(String... urls) {
        System.gc();
        return dwnApkOnly();
    }

    private TaskResult dwnApkOnly() {
       TaskResult taskResult;

        try {
            String fileName       = strNewVerOrg;
            // 先檢查是否新版名稱中有 SCAN 和 APK 兩個字 , 也就是抓到最新版本是否是 APK 檔
            if (!strNewVerOrg.contains("SCAN"))
                return  TaskResult.DWN_APK_FAILED ;
            // Both checks are case-sensitive, so a name containing only lower-case scan or apk
            // fails.
            if (!strNewVerOrg.contains("APK"))
                return  TaskResult.DWN_APK_FAILED ;
            strFullPath = FileUtil.newApkSDCardPath + fileName;
            Log.e("strFullPath", ""+ strFullPath);
            // Refuses a name whose resolved location leaves the APK folder, such as one with ../
            // segments, before anything is downloaded or written.
            if (!isInApkFolder(strFullPath))
                return  TaskResult.DWN_APK_FAILED ;
            InputStream is = ConnUtils.getInputStreamWithTimeout(UpdateAPI.APK.getUrl(fileName));
            // 如果網路路連不到，就抓不到來源流
            if (is == null)
                return  TaskResult.DWN_APK_FAILED ;

            if (FileUtil.isWriteStreamToFile(is, strFullPath)) {
                String strDwnApkVer = FileUtil.getNewVerArchiveAPK(context, strFullPath);
                strDwnApkVer = getPostfixVer(strDwnApkVer) ;
                Log.e("strNewVerOrg"  , "" + strNewVerOrg ) ;
                Log.e("strNewVer" , "" + strNewVer ) ;
                Log.e("strDwnApkVer", "" + strDwnApkVer ) ;
                if (!isVerEqual(strNewVer, strDwnApkVer)) {
                    // The file is deleted by the call inside this log statement; removing the log
                    // line would leave the mismatched APK on storage.
                    Log.e("isDeleted"  , "" + FileUtil.isDeleted(strFullPath) ) ;
                    taskResult =   TaskResult.VERSION_NOT_EQUAL ;
                } else {
                    taskResult =  TaskResult.DO_UPDATE;
                }
            } else {
                taskResult =  TaskResult.DWN_APK_FAILED ;
            }
        } catch (InterruptedException e) {
            taskResult =  TaskResult.TIMEOUT;
            e.printStackTrace();
        } catch (ExecutionException e) {
            // Execution failures are also reported as TIMEOUT here.
            taskResult =  TaskResult.TIMEOUT;
            e.printStackTrace();
        } catch (TimeoutException e) {
            taskResult =  TaskResult.TIMEOUT;
            e.printStackTrace();
        }
        return taskResult;
    }

    private boolean isInApkFolder(String fullPath) {
        try {
            // The parent of the path with a dummy name appended is the folder that
            // newApkSDCardPath plus a file name lands in. Both sides are resolved canonically, so
            // links and .. segments compare equal. An IOException during resolution counts as
            // outside the folder.
            File apkDir = new File(FileUtil.newApkSDCardPath + "a").getCanonicalFile().getParentFile();
            File target = new File(fullPath).getCanonicalFile().getParentFile();
            return apkDir != null && apkDir.equals(target);
        } catch (IOException e) {
            return false;
        }
    }

    private String getPostfixVer(String ver) {

        if (ver == null || ver.isEmpty())
            return "" ;
        // 取空白後的版本號並去掉小數點
        if (ver.contains(" ")) {
            // Keeps only the second space-separated token and drops its dots, so "SCAN 1.2.3"
            // becomes "123". A string without a space comes back unchanged, dots included.
            ver = ver.split(" ")[1];
            ver = ver.replace(".", "");
        }
        return ver ;
    }

    private boolean isVerEqual(String newVer, String postfixVer) {

        if (newVer == null ||  newVer.isEmpty()) return false ;
        if (postfixVer == null ||  postfixVer.isEmpty()) return false ;
        // Both strings must be non-empty and numeric, and they are compared as integers, so "0123"
        // and "123" match.
        return (Utils.isNumeric(postfixVer) && (Utils.isNumeric(newVer)))
                                            ? (Integer.parseInt(postfixVer)==Integer.parseInt(newVer)) : false ;
    }

    protected void onPostExecute(TaskResult taskResult) {
        alert.dismiss();
        Log.e(UpgradeNewVerTask.class.getSimpleName(), "" + taskResult);
        // 回傳產生結果給傳入的Activity
        if (callback != null) callback.onUpgradeCompleted(taskResult, strFullPath);
    }

    public enum TaskResult {DO_UPDATE, VERSION_NOT_EQUAL, DWN_APK_FAILED, TIMEOUT} ;

    public interface UpgradeListener {
        void onUpgradeCompleted(TaskResult taskResult, String Fullpath);
    }


}
