/*
 * Packs files from one folder into a zip archive and extracts zip archives into a directory.
 * zipSpec is the public entry: it opens the output, checks the folder, then passes it to the
 * non-recursive helper with a listener that drops names not starting with the current year. The
 * other helpers are variants that either recurse into subfolders or invert the extension test.
 * getFileName builds an archive name from the date and a device id, and testUnzip uses that name
 * to extract from the download path. unzip skips any entry whose resolved path would fall outside
 * the output directory.
 */
package com.library.common;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    /**
     * The name is the date as yyyyMMdd, an underscore, and the last 6 characters of the id, for
     * example "yyyyMMdd_a1b2c3.zip". An id shorter than 6 characters makes substring throw.
     */
    public static String getFileName(Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String uuid = Utils.getUUID(context);
        String last6 = uuid.substring(uuid.length() - 6);
        Log.e("getFileName", "uuid: " + uuid);
        Log.e("getFileName", "last6: " + last6);
        return sdf.format(new Date()) + "_" + last6 + ".zip";
    }

    /**
     * Result codes returned by zipSpec. FileNotFoundException here is an enum constant, not the
     * java.io exception.
     */
    public enum ZIPInfo {
        SUCCESS, ErrCreate, FileNotFoundException
    }

    //--- 壓縮
    public static ZIPInfo zipSpec(String zipFile, String sourcePath, String extName) {
        ZipOutputStream zos = null;
        FileOutputStream dest = null;
        try {
            // Opening the stream creates or truncates zipFile before the folder is checked, so an
            // existing file at that path is replaced even when the method then returns
            // FileNotFoundException.
            dest = new FileOutputStream(zipFile);
            zos = new ZipOutputStream(dest);
            File folder = new File(sourcePath);
            // Only a missing or completely empty folder is reported. A folder where no file matches
            // still returns SUCCESS with an archive that has no entries.
            if (folder.listFiles() == null || folder.listFiles().length == 0) {
                zos.close();
                return ZIPInfo.FileNotFoundException;
            }
            // The listener answers true to reject a file, so only files whose extension equals
            // extName and whose name begins with the current year are archived.
            zipSpecWithoutSubFolder(zos, folder, "", extName, new OnZipFNameParseListener() {
                @Override
                public boolean onFnameGet(String fName) {
                    return isParseInvalid(fName);
                }
            });
            zos.close();
        } catch (IOException e) {
            Log.e("zip", "Error creating zip file: " + e);
            return ZIPInfo.ErrCreate;
        }
        return ZIPInfo.SUCCESS;
    }

    // true when the name does not start with the current year
    private static boolean isParseInvalid(String fName) {
        // A name under 8 characters is rejected before any year check, for example "2024.gz" at 7.
        // Otherwise only the first four characters are compared with the year from Calendar.
        if (fName.length() < 8)
            return true;

        String yearInfo = Calendar.getInstance().get(Calendar.YEAR) + "";
        String year = fName.substring(0, 4);
        boolean isInvalid = !year.equals(yearInfo);

        return isInvalid;
    }

    // No Recursion
    private static void zipSpecWithoutSubFolder(ZipOutputStream compress, File source, String pre, String extName, OnZipFNameParseListener onZipFNameParseListener) {
        Log.e("addDirToArchive", "Adding directory: " + source.getName());
        final int BUFFER = 1024;
        // One 1024-byte buffer is reused for every file in the folder.
        byte data[] = new byte[BUFFER];

        File[] files = source.listFiles();

        for (int i = 0; i < files.length; i++) {
            if (!files[i].isDirectory()) {// Add File Path
                try {
                    //Filter File 過濾
                    boolean isPass = true;

                    File file = files[i];
                    String fileName = file.getName();
                    String fileExtName = fileName.substring(fileName.lastIndexOf(".") + 1);
                    Log.e("addDirToArchive", "extName: " + fileExtName);
                    if (!fileExtName.equals(extName)) {
                        isPass = false;
                    } else { // 符合 副檔名
                        if (onZipFNameParseListener.onFnameGet(fileName)) {
                            isPass = false;
                        }
                    }

                    if (!isPass) continue;
                    //----End Filter
                    Log.e("addDirToArchive", "tAdding file: " + files[i].getName());
                    FileInputStream fi = new FileInputStream(file);
                    // The inner try makes sure the input file is closed even when writing the
                    // entry fails.
                    try {
                        ZipEntry zipEntry = new ZipEntry(pre + files[i].getName());
                        compress.putNextEntry(zipEntry);

                        int count;
                        // Stream read
                        while ((count = fi.read(data)) > 0) {
                            compress.write(data, 0, count);
                        }
                        compress.closeEntry();
                    } finally {
                        fi.close();
                    }
                } catch (IOException e) {
                    Log.e("addDirToArchive", "IOException :" + e);
                }
            }
        }
    }

    // SubFolder Recursion
    private static void zipSpecWithSubFolder(ZipOutputStream compress, File source, String pre, String extName) {
        Log.e("addDirToArchive", "Adding directory: " + source.getName());
        final int BUFFER = 1024;
        byte data[] = new byte[BUFFER];

        File[] files = source.listFiles();

        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {// Add Folder Path
                String prename = files[i].getName() + "/";
                zipSpecWithSubFolder(compress, files[i], prename, extName);
            } else {// Add File Path
                try {
                    //Filter File 過濾
                    boolean isPass = true;

                    File file = files[i];
                    String fileName = file.getName();
                    String fileExtName = fileName.substring(fileName.lastIndexOf(".") + 1);
                    Log.e("addDirToArchive", "extName: " + fileExtName);
                    if (!fileExtName.equals(extName))
                        isPass = false;
                    if (!isPass)
                        continue;
                    //----End Filter

                    Log.e("addDirToArchive", "tAdding file: " + files[i].getName());
                    FileInputStream fi = new FileInputStream(file);
                    ZipEntry zipEntry = new ZipEntry(pre + files[i].getName());
                    compress.putNextEntry(zipEntry);

                    int count;
                    // Stream read
                    while ((count = fi.read(data)) > 0) {
                        compress.write(data, 0, count);
                    }
                    compress.closeEntry();
                    fi.close();
                } catch (IOException e) {
                    Log.e("addDirToArchive", "IOException :" + e);
                }
            }
        }
    }

    // 排除規格 No Recursion
    private static void zipExludeWithoutSubFolder(ZipOutputStream compress, File source, String pre, String extName) {
        Log.e("addDirToArchive", "Adding directory: " + source.getName());
        final int BUFFER = 1024;
        byte data[] = new byte[BUFFER];

        File[] files = source.listFiles();

        for (int i = 0; i < files.length; i++) {
            if (!files[i].isDirectory()) {// Add File Path
                try {
                    //Filter File 過濾
                    boolean isPass = true;

                    File file = files[i];
                    String fileName = file.getName();
                    String fileExtName = fileName.substring(fileName.lastIndexOf(".") + 1);
                    Log.e("addDirToArchive", "extName: " + fileExtName);
                    if (fileExtName.equals(extName))
                        isPass = false;
                    if (!isPass)
                        continue;
                    //----End Filter

                    Log.e("addDirToArchive", "tAdding file: " + files[i].getName());
                    FileInputStream fi = new FileInputStream(file);
                    ZipEntry zipEntry = new ZipEntry(pre + files[i].getName());
                    compress.putNextEntry(zipEntry);

                    int count;
                    // Stream read
                    while ((count = fi.read(data)) > 0) {
                        compress.write(data, 0, count);
                    }
                    compress.closeEntry();
                    fi.close();
                } catch (IOException e) {
                    Log.e("addDirToArchive", "IOException :" + e);
                }
            }
        }
    }

    // 排除規格 SubFolder Recursion
    private static void zipExludeWithSubFolder(ZipOutputStream compress, File source, String pre, String extName) {
        Log.e("addDirToArchive", "Adding directory: " + source.getName());
        final int BUFFER = 1024;
        byte data[] = new byte[BUFFER];

        File[] files = source.listFiles();

        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {// Add Folder Path
                String prename = files[i].getName() + "/";
                zipExludeWithSubFolder(compress, files[i], prename, extName);
            } else {// Add File Path
                try {
                    //Filter File 過濾
                    boolean isPass = true;

                    File file = files[i];
                    String fileName = file.getName();
                    String fileExtName = fileName.substring(fileName.lastIndexOf(".") + 1);
                    Log.e("addDirToArchive", "extName: " + fileExtName);
                    if (fileExtName.equals(extName))
                        isPass = false;
                    if (!isPass)
                        continue;
                    //----End Filter

                    Log.e("addDirToArchive", "tAdding file: " + files[i].getName());
                    FileInputStream fi = new FileInputStream(file);
                    ZipEntry zipEntry = new ZipEntry(pre + files[i].getName());
                    compress.putNextEntry(zipEntry);

                    int count;
                    // Stream read
                    while ((count = fi.read(data)) > 0) {
                        compress.write(data, 0, count);
                    }
                    compress.closeEntry();
                    fi.close();
                } catch (IOException e) {
                    Log.e("addDirToArchive", "IOException :" + e);
                }
            }
        }
    }

    //--- 自動解壓縮
    private static int BUFFER_SIZE = 8192; //8k
    private static String TAG = "ZipUtil";

    /**
     * Extracts the archive named by getFileName from the download path into an "unzip" subfolder
     * there. unzip already catches most of its own failures.
     */
    public static void testUnzip(Context context) {
        String filePath = FileUtil.dwnloadSDCardPath + getFileName(context);
        try {
            unzip(FileUtil.dwnloadSDCardPath + "/unzip", filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * If setup fails, for example because the archive does not exist, the error is logged and the
     * method returns without throwing. Errors during extraction are also logged and not rethrown,
     * so files already written stay in place.
     */
    public static void unzip(final String outputPath,
                             final String filePath) throws IOException {
        String _outputPath = outputPath;
        byte[] buf = new byte[BUFFER_SIZE];
        ZipEntry zipEntry = null;
        int len = 0;
        BufferedOutputStream bos = null;
        String name = null;
        ZipInputStream zis = null;
        FileOutputStream os = null;
        File file = null;
        try {
            // The trailing separator lets each entry name be appended to form a child path, and
            // keeps the prefix check below consistent.
            if (!_outputPath.endsWith(File.separator)) {
                _outputPath += File.separator;
            }
            //create output dir if is not exists
            file = new File(_outputPath);
            if (!file.isDirectory()) {
                file.mkdirs();
            }
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(filePath), BUFFER_SIZE));
        } catch (Exception e) {
            Log.e(TAG, "Unzip exception", e);
            return;
        }
        try {
            try {
                // The separator is added so that an output of "/out" does not accept "/out2/x". An
                // entry such as "../x" resolves above the output directory, so it fails startsWith
                // and is skipped.
                String canonicalOutput = new File(_outputPath).getCanonicalPath() + File.separator;
                while ((zipEntry = zis.getNextEntry()) != null) {
                    name = _outputPath + zipEntry.getName();
                    file = new File(name);
                    // skip entries that would land outside the output directory
                    if (!file.getCanonicalPath().startsWith(canonicalOutput)) {
                        continue;
                    }
                    if (zipEntry.isDirectory()) {//directory
                        if (!file.isDirectory()) {
                            file.mkdirs();
                        }
                    } else {//is file
                        // Parents are created here because a file entry can come before its
                        // directory entry, or have none at all.
                        if (file.getParentFile() != null && !file.getParentFile().isDirectory()) {
                            file.getParentFile().mkdirs();
                        }
                        // append is false, so an existing file with the entry's name is
                        // overwritten.
                        os = new FileOutputStream(file, false);
                        bos = new BufferedOutputStream(os, BUFFER_SIZE);
                        try {
                            // At the end of the current entry, read returns -1, not at the end of
                            // the archive.
                            while ((len = zis.read(buf, 0, BUFFER_SIZE)) != -1) {
                                bos.write(buf, 0, len);
                            }
                            zis.closeEntry();
                        } finally {
                            // Flush and close run even if reading the entry fails, so each output
                            // file is released before the next entry.
                            bos.flush();
                            bos.close();
                        }
                    }
                }
            } finally {
                // The archive stream is closed however the loop exits; the outer catch then logs
                // the exception.
                zis.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Unzip exception", e);
        }
    }

    /**
     * Callback used by zipSpecWithoutSubFolder to let a caller reject files by name after the
     * extension test has passed.
     */
    public static interface OnZipFNameParseListener {
        boolean onFnameGet(String fName); // return true 代表要被過濾
    }
}
