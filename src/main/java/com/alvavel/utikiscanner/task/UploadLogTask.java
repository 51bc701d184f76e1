/*
 * Zips the app's log files on a background thread and uploads the archive over FTPS, reporting one
 * TaskResult to a listener. onPreExecute shows a spinner dialog on the UI thread. doInBackground
 * zips the logs and then calls uploadLog, which parses connection settings through getFtpConnParam
 * before it connects, uploads and disconnects. The dialog field is shared across these callbacks
 * and is handed to the listener in onPostExecute, so closing it after a normal finish is the
 * listener's job, while onCancelled dismisses it itself.
 */
package com.alvavel.utikiscanner.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alvavel.utikiscanner.R;
import com.library.common.CallByRef;
import com.library.common.FileUtil;
import com.library.common.FtpsUtil;
import com.library.common.SysPrefer;
import com.library.common.Utils;
import com.library.common.ZipUtil;

public class UploadLogTask extends AsyncTask<String, String, UploadLogTask.TaskResult> {

    /**
     * Created in onPreExecute, so it stays null until the task has been executed.
     */
    private ProgressDialog alert;
    private Context context;
    /**
     * May be null, in which case onPostExecute skips the notification.
     */
    private UploadLogListener callback;

    public UploadLogTask(Context _context, UploadLogListener listener) {
        this.context = _context;
        this.callback = listener;
    }

    public interface UploadLogListener {
        void onUploadLogCompleted(ProgressDialog alert, UploadLogTask.TaskResult result);
    }

    @Override
    protected void onPreExecute() {
        alert = new ProgressDialog(context);
        alert.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        alert.setMessage(context.getString(R.string.upload_log_ing));
        alert.show();
        // Set after show(), so taps outside the spinner do not dismiss it while the upload runs.
        alert.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCancelled(TaskResult result) {
        // Dismissed here because onPostExecute is not called for a cancelled task, so no listener
        // receives the dialog.
        alert.dismiss();
    }

    @Override
    protected TaskResult doInBackground(String... params) {
        System.gc();
        String fileName = ZipUtil.getFileName(context);
        // The same name is used for the zip's path under the download folder and as the remote
        // file name in uploadLog.
        String sourceFilePath = FileUtil.dwnloadSDCardPath + fileName;
        // zipSpec writes the archive to sourceFilePath, and only SUCCESS goes on to the upload. A
        // zip result other than the three handled ones falls through to UPLOAD_SUCC.
        switch (ZipUtil.zipSpec(sourceFilePath, FileUtil.dwnloadSDCardPath, "log")) {
            case SUCCESS:
                return uploadLog(sourceFilePath, fileName);
            case ErrCreate:
                return TaskResult.ZIP_ERROR;
            case FileNotFoundException:
                return TaskResult.ZIP_NO_LOG;
            default:
                break;
        }
        return TaskResult.UPLOAD_SUCC;
    }

    // Connection string format: "user:password@host:port"
    private boolean getFtpConnParam(CallByRef<String> hostNameStr, CallByRef<Integer> portInt, CallByRef<String> userNameStr, CallByRef<String> passwordStr){
        // In official mode the string stays empty, fails the "@" check below and makes uploadLog
        // return FORMAT_ERR. Other modes use the fixed string.
        String ftpConnStr = "";
        if (SysPrefer.getSwitchOfficial(context)) {
            ftpConnStr = "";
        } else {
            ftpConnStr = "test:FTP_PASSWORD@192.168.0.154:21";
        }

        if (!ftpConnStr.contains("@")) {
            return false;
        }
        // Only the parts before and after the first "@" are used.
        String userPasswordStr = ftpConnStr.split("@")[0];
        String hostPortStr = ftpConnStr.split("@")[1];

        // A missing or empty user name defaults to "anonymous" with an empty password.
        String username = "anonymous";
        String password = "";
        if (!userPasswordStr.contains(":")) {
            username = "anonymous";
            password = "";
        } else {
            String[] userPasswordArr = userPasswordStr.split(":");
            if (userPasswordArr.length > 0) {
                username = userPasswordArr[0].isEmpty() ? username : userPasswordArr[0];
                // A password is kept only when a user name comes before it. "user:pw" gives user
                // and pw, while ":pw" gives anonymous with an empty password.
                password = (userPasswordArr.length > 1 && !userPasswordArr[0].isEmpty()) ? userPasswordArr[1] : password;
            }
        }

        if (hostPortStr.isEmpty()) {
            return false;
        }
        // The host part must contain a colon. "host" fails, but "host:" splits to ["host"] and
        // gets the default port 21.
        if (!hostPortStr.contains(":")) {
            return false;
        }
        String[] hostPortArr = hostPortStr.split(":");
        // A bare ":" splits to an empty array, because String.split drops trailing empty strings.
        if (hostPortArr.length == 0) {
            return false;
        }
        if (hostPortArr[0].isEmpty()) {
            return false;
        }
        String hostname = hostPortArr[0];
        int port = 21;
        // For example, "host:2121" sets port 2121, while a non-numeric port such as "host:ftp"
        // fails the whole parse.
        if (hostPortArr.length > 1 && !hostPortArr[1].isEmpty()) {
            if (!Utils.isNumeric(hostPortArr[1])) {
                return false;
            }
            port = Integer.parseInt(hostPortArr[1]);
        }

        // The holders are written only after every check passes, so on false they keep the values
        // the caller gave them.
        hostNameStr.set(hostname);
        portInt.set(port);
        userNameStr.set(username);
        passwordStr.set(password);

        return true;
    }

    private UploadLogTask.TaskResult uploadLog(String sourceFilePath, String fileName) {
        CallByRef<String> hostNameStr = new CallByRef<>("");
        CallByRef<Integer> portInt = new CallByRef<>(0);
        CallByRef<String> userNameStr = new CallByRef<>("");
        CallByRef<String> passwordStr = new CallByRef<>("");
        if (!getFtpConnParam(hostNameStr, portInt, userNameStr, passwordStr)) {
            return UploadLogTask.TaskResult.FORMAT_ERR;
        }

        // In official mode the host, port and user name are logged, but the password is not.
        if (SysPrefer.getSwitchOfficial(context)) {
            Log.e("ftpConn hostname", hostNameStr.get() + " <<");
            Log.e("ftpConn port", portInt.get() + " <<");
            Log.e("ftpConn username", userNameStr.get() + " <<");
        }
        FtpsUtil ftpUtil = new FtpsUtil();
        // A failed connect returns at once. Only the upload path reaches the finally block that
        // calls ftpDisconn.
        if (!ftpUtil.connect(hostNameStr.get(), portInt.get(), userNameStr.get(), passwordStr.get())) {
            return UploadLogTask.TaskResult.UPLOAD_CONN_ERR;
        } else {
            try {
                boolean uploaded = ftpUtil.upload(fileName, sourceFilePath);
                if (uploaded) {
                    return UploadLogTask.TaskResult.UPLOAD_SUCC;
                } else {
                    return UploadLogTask.TaskResult.UPLOAD_ERR;
                }
            } finally {
                // Runs whether upload returns true, returns false or throws, so the connected
                // session is closed on every exit from the upload.
                ftpUtil.ftpDisconn();
            }
        }
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        Log.e("UploadLogTask", result + "");
        if (callback != null) {
            // The listener receives the still-open dialog together with the result.
            callback.onUploadLogCompleted(alert, result);
        }
    }

    /**
     * Outcomes returned by doInBackground and uploadLog and passed to the listener.
     */
    public enum TaskResult {
        FORMAT_ERR,
        ZIP_NO_LOG,
        ZIP_ERROR,
        UPLOAD_SUCC,
        UPLOAD_ALREADY_EXIST,
        UPLOAD_CONN_ERR,
        UPLOAD_ERR
    }

}
