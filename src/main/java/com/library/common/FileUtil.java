/*
 * Handles files in directories on external storage. It lists a directory in name order, compares
 * base names with and without extensions, and copies bundled asset files into a folder without
 * replacing existing ones. It also writes streams to files, deletes files, copies an app database
 * to the storage root, and reads or launches package archives. getFileList is the shared listing
 * step behind both name checks, and copyAssets relies on it through hasSameFileName to skip assets
 * whose base name already exists. copyAssets and isWriteStreamToFile do nothing unless
 * isExternalStoragePresent reports a writable mount.
 */
package com.library.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileUtil {
    /**
     * Each path is built once at class load from the external storage root and ends with a slash,
     * so callers can append a file name directly; the download and new-APK paths hold the same
     * string.
     */
    public static String soundSDCardPath = Environment.getExternalStorageDirectory() + "/Download/ScanSysSound/";
    public static String dwnloadSDCardPath = Environment.getExternalStorageDirectory() + "/Download/";
    public static String newApkSDCardPath = Environment.getExternalStorageDirectory() + "/Download/";

    /**
     * Returns true when any entry of SDPath, directories included, equals fname after
     * Utils.removeExtension is applied to both; String.equals makes the match case-sensitive. A
     * missing or unreadable directory gives an empty list and so false.
     */
    public static boolean hasSameFileName(String SDPath, String fname) {
        //沒有考量擴展名
        String tFname="";
        String tSDFname="";

        List<File> fileList = getFileList(SDPath);
        for (File file : fileList) {
            tSDFname = file.getName();
            tSDFname = Utils.removeExtension(tSDFname);
            tFname = Utils.removeExtension(fname);
            if (tFname.equals(tSDFname)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans entries in name order and stops at the first one whose base name matches fname but
     * whose extension from Utils.removeNameKeepExtension differs. That entry's full name goes into
     * existFname with the flag set. An entry with the identical full name does not count, and
     * scanning goes on past it. With no such entry a fresh FileInfo comes back with the flag false
     * and existFname empty.
     */
    public static FileInfo hasSameFileNameButDiffExtension(String SDPath, String fname) {
        //沒有考量擴展名
        FileInfo fileInfo = new FileInfo();
        String tFname="";
        String tExt="";
        String tSDFname="";
        String tSDExt="";

        List<File> fileList = getFileList(SDPath);
        for (File file : fileList) {
            tSDFname = file.getName();
            tSDFname = Utils.removeExtension(tSDFname);
            tFname = Utils.removeExtension(fname);
            if (tFname.equals(tSDFname)) {//主檔名相同
                // The full names are restored here because the base-name comparison above
                // overwrote both variables.
                tFname = fname;
                tSDFname = file.getName();
                tExt = Utils.removeNameKeepExtension(tFname);
                tSDExt = Utils.removeNameKeepExtension(tSDFname);
                if (!tExt.equals(tSDExt)) {
                    fileInfo.existFname = tSDFname;
                    fileInfo.hasSameFileNameButDiffExtension = true;
                    return fileInfo;
                }
            }
        }
        return fileInfo;
    }

    /**
     * Accepts any name ending with the given suffix, case-sensitive; no dot is added, so a suffix
     * like "mp3" also accepts a name ending in "xmp3".
     */
    private static class GenericExtFilter implements FilenameFilter {

        private String ext;
        public GenericExtFilter(String ext) {
            this.ext = ext;
        }
        public boolean accept(File dir, String name) {
            return (name.endsWith(ext));
        }
    }

    /**
     * When isNeedExten is true the name goes through Utils.removeExtension; when false the full
     * name, extension included, is returned.
     */
    public static String getFileName(File file, boolean isNeedExten){
        String fileNmae = file.getName();
        if(isNeedExten){
            return (Utils.removeExtension(fileNmae));
        }else{
            return (fileNmae);
        }
    }

    /**
     * 取得指定路徑中的檔案清單
     */
    public static List<File> getFileList(String path) {
        // listFiles returns null when the path is not a readable directory, and that case becomes
        // an empty list, so callers can loop without a null check.
        List<File> theList = new ArrayList<File>();
        File spath = new File(path);
        File[] fileList = spath.listFiles();
        if(fileList == null){
            return theList;
        }
        theList.addAll(Arrays.asList(fileList));
        // Sorting by SortFileName makes the scans above deterministic, so the first match reported
        // is the lexically smallest name.
        Collections.sort(theList, new SortFileName());

        return theList;
    }

    /**
     * Only MEDIA_MOUNTED returns true. A read-only mount sets available but not writeable, so the
     * conjunction is false, and every other state leaves both flags false.
     */
    public static boolean isExternalStoragePresent() {
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Read/Write
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // Read only
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }
        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

    /**
     * Starts a new thread and returns at once; no completion signal exists, so callers cannot tell
     * when the files have appeared in destPath.
     */
    public static void copyAssetsFile(final Context context, final String srcAssetFolderName, final String destPath){
        new Thread(new Runnable() {
            public void run() {
                copyAssets(context, srcAssetFolderName, destPath);
            }
        }).start();
    }

    /**
     * Copy all assets in the folder.
     */
    public static void copyAssets(Context context, String srcAssetFolderName, String destPath) {
        // Without a writable mount the whole copy is skipped silently.
        if(!isExternalStoragePresent()){
            return;
        }

        // The directory is created before the loop so FileOutputStream can create files in it; a
        // failure here is only logged, and each later copy then fails and is logged on its own.
        FileUtil.createDir(destPath);
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list(srcAssetFolderName);
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        // A listing failure leaves files null, and the method then returns without copying
        // anything.
        if (files == null) return;

        for (String filename : files) {
            File destfile = new File(destPath + "/" + filename);
            // The exists test is a quick path; the base-name test below also covers it, since an
            // identical name has an identical base name. Each call to hasSameFileName lists and
            // sorts destPath again, so the cost grows with assets times directory entries.
            if(destfile.exists()){//SD已存在檔不置換
                continue;
            }
            if(hasSameFileName(destPath, filename)){//主檔名相同不置換
                continue;
            }

            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(srcAssetFolderName + "/" + filename);
                out = new FileOutputStream(destfile);
                copyFile(in, out);
            } catch(IOException e) {
                // A failed copy is logged and the loop moves on to the next asset; bytes already
                // written stay in destfile, and the exists check then skips that file on later
                // calls.
                Log.e("tag", "Failed to copy asset file: " + filename, e);
            } finally {
                // The two streams are closed in separate try blocks, so an error closing one still
                // lets the other close; close errors are ignored.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1; neither stream is closed here, because the
     * caller owns both.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * mkdirs also creates any missing parents; a path that already exists, even as a plain file,
     * is left as it is.
     */
    public static void createDir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.e("tag", "could not create dir " + path);
            }
        }
    }

    //讀取版本號
    public static String getNewVerArchiveAPK(Context context, String apkPath){
        // getPackageArchiveInfo parses the archive at apkPath without installing it; a null
        // result, for example from an unreadable file, becomes an empty string.
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, 0);
        return (packageInfo!=null?packageInfo.versionName:"");
    }

    /**
     * ACTION_VIEW with the package-archive MIME type hands the file to whatever handles installs,
     * and FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
     */
    public static void installApk(Context context, String apkPath){
        Intent intent;
        File file = new File(apkPath);
        intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns false both when the file is absent and when delete fails; true only when it existed
     * and was removed.
     */
    public static boolean isDeleted(String apkPath){
        File file = new File(apkPath);
        if(file.exists()){
            return file.delete();
        }
        return false;
    }

    //inputStream to File
    public static boolean isWriteStreamToFile(InputStream input, String filePath) {
        // Once past these checks, input is closed on every path through the try and finally; the
        // storage check returns before that, leaving input open for the caller.
        if(input == null){
            return false;
        }
        if(!isExternalStoragePresent()){
            return false;
        }
        FileOutputStream fos = null;
        try {
            File file = new File(filePath);
            fos = new FileOutputStream(file);
            byte data[] = new byte[1024];
            int count;
            // The loop stops when read returns 0 or -1, since the test is count > 0.
            while ((count = input.read(data)) > 0) {
                fos.write(data, 0, count);
            }
            fos.flush();
            fos.close();
            input.close();
            return true;
        } catch (IOException e) {
            Log.e("isWriteStreamToFile",""+e);
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
                input.close();
            } catch (IOException e) {
                Log.e("isWriteStreamToFile",""+e);
            }
        }

        return false;
    }

    //將db匯出到外部儲存根目錄
    public static void exportDatabse(Context context, String databaseName) {
        // Copies the database file under the app's data directory to "backupname.db" at the
        // storage root, replacing any earlier copy. It does nothing when the root is not writable
        // or the database is absent. Every exception is logged and swallowed, so the caller gets
        // no result. The doubled slashes in the relative path are collapsed by File, giving
        // data/<package>/databases/<name> under the data directory.
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            if (sd.canWrite()) {
                String currentDBPath = "//data//" + context.getPackageName() + "//databases//" + databaseName;
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, "backupname.db");//备份后的名字
                if (currentDB.exists()) {
                    FileInputStream fis = new FileInputStream(currentDB);
                    FileOutputStream fos = null;
                    try {
                        FileChannel src = fis.getChannel();
                        fos = new FileOutputStream(backupDB);
                        FileChannel dst = fos.getChannel();
                        // Asks the target channel to take src.size() bytes from the source,
                        // starting at offset 0 in the backup file.
                        dst.transferFrom(src, 0, src.size());
                        src.close();
                        dst.close();
                    } finally {
                        fis.close();
                        if (fos != null) fos.close();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("exportDatabse", "" + e);

        }
    }

    /**
     * Uses String.compareTo, which compares UTF-16 code units and is case-sensitive, so uppercase
     * names sort before lowercase ones: "Zeta" comes before "alpha".
     */
    public static class SortFileName implements Comparator<File> {
        public int compare(File fa, File fb) {
            return fa.getName().compareTo(fb.getName());
        }
    }

    /**
     * Result holder for hasSameFileNameButDiffExtension; its defaults mean no differing-extension
     * match was found.
     */
    public static class FileInfo {
        public boolean hasSameFileNameButDiffExtension = false;
        public String existFname = "";
    }

}
