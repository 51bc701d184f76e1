/*
 * Writes text lines to log files on external storage and reads them back, with helpers that turn
 * class names and call sites into log tags. Each write variant checks that storage is mounted
 * writable and creates one folder level. It then hands off to writeIntoFolder, which always opens
 * the file for appending. The variants differ only in the folder (a given path or logPath) and the
 * file name (given, or dated by getFileName). Write failures are logged, and reads return whatever
 * was gathered before an error.
 */
package com.library.log;

import android.os.Environment;
import android.util.Log;

import com.library.common.FileUtil;
import com.library.common.UnicodeUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SaveLog {

    private static final String logPath = FileUtil.dwnloadSDCardPath;

    /**
     * Name suffixes; both the daily log and the crash log end in pingLog.
     */
    public interface Extension {
        String scanLog = ".scan.log";
        String batchLog = ".batch.log";
        String pingLog = ".log";
    }

    /**
     * Returns null and prints the stack trace when no class has that name.
     */
    public static Class getClass(String name) {
        Class cls = null;
        try {
            cls = Class.forName(name);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return cls;
    }

    /**
     * An unknown name makes getClass return null, so this throws NullPointerException.
     */
    public static String getTag(String name) {
        return getClass(name).getSimpleName();
    }

    public static String getTag(Class cls) {
        return cls.getSimpleName();
    }

    /**
     * Index 0 is this method's own frame, so index 1 is its caller, giving
     * "ClassName.method:line".
     */
    public static String getTagWithMethod() {
        final StackTraceElement[] ste = new Throwable().fillInStackTrace().getStackTrace();

        final String caller_clz = ste[1].getClassName() + "." + ste[1].getMethodName() + ":" + ste[1].getLineNumber();

        return caller_clz;
    }

    /**
     * Names the day's log as year, month and day digits followed by .log, so one file collects a
     * whole day's entries.
     */
    public static String getFileName() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

        String curDate = format.format(new Date()) + Extension.pingLog;

        return curDate;
    }

    public static void write(String path, String fileName, String data, boolean append) {
        if(!isExternalStoragePresent()) {
            return;
        }

        try {
            File folder = new File(path);

            // mkdir makes only the last level and ignores an existing folder; if the parent is
            // missing, the write fails inside writeIntoFolder and is only logged.
            folder.mkdir();

            writeIntoFolder(folder, fileName, data, append);

        } catch(Exception ex) {
            Log.e("SaveLogData write", ex.getMessage());
        }
    }



    public static void write(String fileName, String data, boolean append) {

        if(!isExternalStoragePresent()) {
            return;
        }

        try {
            File folder = new File(logPath);

            folder.mkdir();

            writeIntoFolder(folder, fileName, data, append);

        } catch(Exception ex) {
            Log.e("SaveLogData write", ex.getMessage());
        }
    }


    /**
     * Behaves exactly like the three-argument write, with the name used as given.
     */
    public static void writeSepcName(String fileName, String data, boolean append) {
        if(!isExternalStoragePresent()) {
            return;
        }

        try {
            File folder = new File(logPath);

            folder.mkdir();

            writeIntoFolder(folder, fileName, data, append);

        } catch(Exception ex) {
            Log.e("SaveLogData write", ex.getMessage());
        }
    }

    /**
     * Appends to the dated file from getFileName inside logPath.
     */
    public static void write(String data, boolean append) {
        if(!isExternalStoragePresent()) {
            return;
        }

        try {
            File folder = new File(logPath);

            folder.mkdir();

            writeIntoFolder(folder, getFileName(), data, append);

        } catch(Exception ex) {
            Log.e("SaveLogData write", ex.getMessage());
        }
    }

    /**
     * A missing file also has length 0 and so counts as blank; with no mounted storage the answer
     * is false.
     */
    public static boolean isFileBlank(final String fileName){
        if(!isExternalStoragePresent()) {
            return false;
        }
        boolean isBlank = false;
        try {
            File folder = new File(logPath);

            folder.mkdir();

            File file = new File(folder, fileName);
            if(file.length() == 0){
                isBlank = true;
            } else {
                isBlank = false;
            }

        }catch(Exception ex) {
            Log.e("isFileBlank", ex.getMessage());
        }

        return isBlank;
    }

    private static void writeIntoFolder(File folder, String fileName, String data, boolean append) {

        // Every entry is echoed to logcat at error level before the file is touched.
        Log.e("write log", "" + data);
        try {
            File file = new File(folder, fileName);
            String text = data;

            // The append flag only chooses whether the text is passed through UnicodeUtil.convert
            // from its UTF-16 bytes; it does not pick the file mode.
            if(append) {
                byte[] by = UnicodeUtil.convert(data.getBytes("UTF-16"), "UTF-8");


                text = new String(by, "UTF-8");
            }




            // Opened with append true in every case, so an existing file is extended, never
            // truncated; each write adds the text plus one line separator.
            OutputStreamWriter output = new OutputStreamWriter(new FileOutputStream(file, true),"UTF-8");

            BufferedWriter writer = new BufferedWriter(output);

            try {
                writer.write(text);
                writer.newLine();
            } finally {
                // Closing in finally flushes the buffer and releases the stream even when writing
                // throws.
                writer.close();
            }

        } catch(Exception e) {
            Log.e("", "Error: " + e.getMessage());
        }
    }

    /**
     * Only MEDIA_MOUNTED counts as present; every other state gives false.
     */
    private static boolean isExternalStoragePresent() {
        String state = Environment.getExternalStorageState();
        boolean isAvailable = false;

        if(Environment.MEDIA_MOUNTED.equals(state)) {
            isAvailable = true;

        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // read-only storage cannot take log writes
            isAvailable = false;

        } else {
            isAvailable = false;
        }

        return isAvailable;
    }


    /**
     * Joins logPath and the file name by plain concatenation, so logPath needs a trailing
     * separator. Each line comes back ending in "\n", and a missing file yields "".
     */
    public static String read() {
        String data = "";
        File logFle;
        try {
            logFle = new File(logPath + getFileName());
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(logFle)));
            String str;
            while( (str = reader.readLine()) != null) {
                data += str + "\n";
            }
            reader.close();
        } catch (IOException e) {
        }

        return data;
    }

    /**
     * Same as read() but for any path and name, again joined without a separator.
     */
    public static String read(String path,String fileName) {
        String data = "";
        File logFle;
        try {
            logFle = new File(path+ fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(logFle)));
            String str;
            while( (str = reader.readLine()) != null) {
                data += str + "\n";
            }
            reader.close();
        } catch (IOException e) {
        }

        return data;
    }
}
