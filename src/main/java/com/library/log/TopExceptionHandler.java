/*
 * Catches uncaught exceptions and writes a report with the stack trace and one level of cause to a
 * dated crash file under logPath. It then passes the exception on to the handler that was the
 * default when this object was built. That handler is captured in the constructor, so construction
 * has to come before installing this one as the default.
 */
package com.library.log;

import android.app.Activity;
import android.os.Environment;

import com.library.common.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String logPath = FileUtil.dwnloadSDCardPath;

    /**
     * Receives every exception after the report is written.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;
    private Activity app = null;
    private final String developerEmail = "";

    public TopExceptionHandler(Activity app) {
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

        this.app = app;
    }

    /**
     * Always throws NullPointerException, since toString is called on a null reference.
     */
    public static void enableCrashLogTest() {
        String s = null;

        s.toString();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StackTraceElement[] arr = e.getStackTrace();
        String report = e.toString()+"\n\n";
        report += "--------- Stack trace ---------\n\n";
        for (int i=0; i<arr.length; i++) {
            report += "    "+arr[i].toString()+"\n";
        }
        report += "-------------------------------\n\n";

        // If the exception was thrown in a background thread inside
        // AsyncTask, then the actual exception can be found with getCause
        report += "--------- Cause ---------\n\n";
        // Only the direct cause is reported; deeper causes are left out.
        Throwable cause = e.getCause();
        if(cause != null) {
            report += cause.toString() + "\n\n";
            arr = cause.getStackTrace();
            for (int i=0; i<arr.length; i++) {
                report += "    "+arr[i].toString()+"\n";
            }
        }
        report += "-------------------------------\n\n";

        // append false only skips the UnicodeUtil conversion; the file is still appended to, so
        // several crashes on one day share it.
        SaveLog.write(logPath, getFileName(), report, false);

        defaultUEH.uncaughtException(t, e);
    }

    /**
     * The year, month and day digits plus .crash.log keep crash reports apart from the daily .log
     * file.
     */
    private static String getFileName() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

        return format.format(new Date()) + ".crash" + SaveLog.Extension.pingLog;
    }

    private void writeIntoActFile(String data){
        try{

            // MODE_PRIVATE replaces any earlier content of the same-day file in the app's internal
            // storage; IO errors are ignored.
            FileOutputStream fileOutputStream=app.openFileOutput(getFileName(),
                    Activity.MODE_PRIVATE);

            fileOutputStream.write(data.getBytes());
            fileOutputStream.close();
        } catch (IOException e) {
        }

    }

    private static String readFromActFile(Activity act) {

        String ret = "";

        try {

            // Returns "" when the file is missing or unreadable, and otherwise each line followed
            // by "\n".
            BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(act.openFileInput(getFileName())));
            String receiveString;
            while ( (receiveString = bufferedReader.readLine()) != null ) {
                ret += receiveString + "\n";
            }
        } catch (IOException e) {
        }

        return ret;
    }
}
