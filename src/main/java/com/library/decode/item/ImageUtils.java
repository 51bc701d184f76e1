/*
 * Captures views into bitmaps, overlays a trimmed second view onto a full-screen capture, and
 * saves and reloads screenshots as JPEG files named prefix, numeric time, then extension.
 * takeScreen renders each view with viewToBmp, trims the second one with cropBitmapTransparency
 * and merges the two in combineImages, and write stores a bitmap. getScreenshot lists files by
 * extension, sorts them by name and reads the numeric middle of each name as epoch milliseconds to
 * fill a ScreenshotPager. deleteFileExt applies the same naming rule to remove all but the last
 * files in name order.
 */
package com.library.decode.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

@SuppressWarnings("Duplicates")
public class ImageUtils {
    /**
     * The naming parts that getScreenshot and deleteFileExt strip off. screenPath ends with a
     * separator, which getSDCardImage needs because it joins path and name directly.
     */
    public interface HistroyScreenshot {
        String screenPath = Environment.getExternalStorageDirectory() + File.separator + "download"
                + File.separator;
        String fexten = ".jpg";
        String prefix = "histroy_screen_";
    }

    /**
     * Shared instance that getScreenshotPager copies from; getScreenshot fills the copy it gets
     * back.
     */
    private static ScreenshotPager screenshotPager = new ScreenshotPager();

    /**
     * The two lists are parallel: entry i of drawableList and entry i of timeList come from the
     * same file, because getScreenshot always appends to both together.
     */
    public static class ScreenshotPager {
        public ArrayList<Drawable> drawableList;
        public ArrayList<String> timeList;

        public ScreenshotPager() {
            drawableList = new ArrayList<Drawable>();
            timeList = new ArrayList<String>();
        }

        /**
         * When clone throws CloneNotSupportedException, the catch prints it and a new empty pager
         * is returned instead.
         */
        public static ScreenshotPager getScreenshotPager() {
            try {
                Log.e("getScreenshotPager size", "" + screenshotPager.drawableList.size());
                return (ScreenshotPager) screenshotPager.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            return new ScreenshotPager();
        }


    }

    /**
     * The result is screen-sized and RGB_565, so it has no alpha. The background is drawn at the
     * origin, and the foreground is moved 8 dp right and centred vertically on the background's
     * height. Example: density 2 gives movex 16 px; a 1920 px background with a 700 px foreground
     * puts the foreground top at 960 - 350 = 610.
     */
    public static Bitmap combineImages(Context context, Bitmap background, Bitmap foreground) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int height = dm.heightPixels;// 高
        int width = dm.widthPixels;
        float density = dm.density;
        float movex = density * 8;// 向右移8dp
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // 当前屏幕的截屏
        canvas.drawBitmap(background, 0, 0, null);
        // 产品说明信息页面截屏
        canvas.drawBitmap(foreground, movex, background.getHeight() / 2 - foreground.getHeight() / 2, null);
        return bitmap;
    }


    // 获取界面截图
    public static Bitmap takeScreen(Context context, View view0, View view1) {
        // Without a main view there is nothing to capture, so null is returned.
        if (view0 == null) {
            return null;
        }

        Bitmap bitmap1 = null;
        // view1 is rendered at the fixed 380 x 350 dp size and cut down to its visible pixels. If
        // it is fully transparent the crop returns null, and only the view0 capture is returned.
        if (view1 != null) {
            bitmap1 = viewToBmp(context, view1, false);
            bitmap1 = cropBitmapTransparency(bitmap1);
        }
        Bitmap bitmap0 = viewToBmp(context, view0, true);

        if (bitmap1 == null)// 如果为空返回bitmap0
            return bitmap0;

        return combineImages(context, bitmap0, bitmap1);
    }

    /**
     * Truncates toward zero: 350 dp at density 2.625 is 918.75, which gives 918.
     */
    private static int dpToPx(Context context, int dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The view is measured at exactly the screen size and laid out at the origin, so it can be
     * drawn without being attached to a window. With isSize true the bitmap matches the measured
     * size. Otherwise the bitmap is a fixed 380 x 350 dp, and any part of the view beyond it is
     * clipped.
     */
    public static Bitmap viewToBmp(Context context, View orignialView, boolean isSize) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int w = View.MeasureSpec.makeMeasureSpec(dm.widthPixels,
                View.MeasureSpec.EXACTLY);
        int h = View.MeasureSpec.makeMeasureSpec(dm.heightPixels,
                View.MeasureSpec.EXACTLY);
        orignialView.measure(w, h);

        orignialView.layout(0, 0, orignialView.getMeasuredWidth(),
                orignialView.getMeasuredHeight());
        Bitmap cacheBitmap = null;
        if (isSize) {
            cacheBitmap = Bitmap.createBitmap(orignialView.getMeasuredWidth(),
                    orignialView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        } else {
            cacheBitmap = Bitmap.createBitmap(dpToPx(context, 380),
                    dpToPx(context, 350), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(cacheBitmap);
        // The canvas wraps cacheBitmap, so the two sizes are equal and left and top both come out
        // as 0.
        int left = (canvas.getWidth() - cacheBitmap.getWidth()) >> 1;
        int top = (canvas.getHeight() - cacheBitmap.getHeight()) >> 1;

        if (isSize) {
            canvas.drawBitmap(cacheBitmap, left, top, null);
        } else {
            canvas.drawBitmap(cacheBitmap, left, top, null);// 居中
        }
        orignialView.draw(canvas);
        return cacheBitmap;
    }

    // 裁切图片透明区域
    public static Bitmap cropBitmapTransparency(Bitmap source) {
        // The bounds start inverted, min at the size and max at -1, so the first visible pixel
        // sets all four. A bitmap with no visible pixel keeps max below min.
        int minX = source.getWidth();
        int minY = source.getHeight();
        int maxX = -1, maxY = -1;
        // Every pixel is read once. Example: if the visible pixels lie only within x 10..19 and y
        // 5..9, the crop is 10 x 5 at (10, 5).
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                // Alpha is the top byte of the ARGB int, and any nonzero alpha counts as content.
                int alpha = (source.getPixel(x, y) >> 24) & 255;
                if (alpha > 0)
                {
                    if (x < minX)
                        minX = x;
                    if (x > maxX)
                        maxX = x;
                    if (y < minY)
                        minY = y;
                    if (y > maxY)
                        maxY = y;
                }
            }
        }

        if ((maxX < minX) || (maxY < minY))
            return null; // Bitmap is entirely transparent

        // crop bitmap to non-transparent area and return:
        return Bitmap.createBitmap(source, minX, minY, (maxX - minX) + 1,
                (maxY - minY) + 1);
    }

    // 获得getScreenshot
    public static ScreenshotPager getScreenshot(Context context, String path, String prefix, String exite) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        ScreenshotPager pager = ScreenshotPager.getScreenshotPager();
        GenericExtFilter filter = new GenericExtFilter(exite);
        // list file
        File[] files = new File(path).listFiles(filter);
        if (files == null)
            return pager;

        List<File> listFiles = new ArrayList<File>();
        listFiles.addAll(Arrays.asList(files));
        if (listFiles.size() == 0)
            return pager;
        // 排序
        Collections.sort(listFiles, new SortFileName());
        // Names compare character by character, so numeric parts of equal length come out oldest
        // first, but 9 would sort after 10.
        for (File file : listFiles) {
            String fileName = file.getName();
            // Every occurrence of prefix and exite is removed, so prefix_123.jpg leaves 123.
            String time = fileName.replace(prefix, "").replace(exite, "");
            Log.e("histroy", fileName);
            if (!isNumeric(time))
                continue;

            Date date;
            // isNumeric also accepts signs, decimals and chains such as 12+3, which parseLong
            // rejects. Those files are skipped here.
            try {
                date = new Date(Long.parseLong(time));
            } catch (NumberFormatException e) {
                continue;
            }
            // An undecodable file is skipped before either list grows, which keeps the lists
            // aligned.
            Drawable icon = getSDCardImage(context, path, fileName);
            if (icon == null)
                continue;

            pager.drawableList.add(icon);
            pager.timeList.add(sdf.format(date));
        }
        return pager;
    }

    /**
     * 判断是否为数字
     */
    public static boolean isNumeric(String str) {
        // Matches one or more signed integer or decimal groups in a row, so 42, -7, 1.5 and 12+3
        // match, while an empty string or 1. does not.
        Pattern pattern = Pattern.compile("((-|\\+)?[0-9]+(\\.[0-9]+)?)+");
        return pattern.matcher(str).matches();
    }

    /**
     * 获取图片
     */
    public static Drawable getSDCardImage(Context context, String path,
                                          String name) {

        Bitmap bm;
        // The parts are joined without a separator, so path must end with one.
        String sign = path + name;
        // 实现 BitmapFactory.Options类 灵活创建位图
        try {
            // RGB_565 uses 2 bytes per pixel instead of 4, so a 1080×1920 image takes about 4.1MB
            // instead of 8.3MB. null is returned on OutOfMemoryError or for a file that cannot be
            // decoded.
            BitmapFactory.Options option = new BitmapFactory.Options();
            // 图片加载类型
            option.inPreferredConfig = Bitmap.Config.RGB_565;
            bm = BitmapFactory.decodeFile(sign, option);
            if (bm == null)
                return null;

        } catch (OutOfMemoryError e) {
            return null;
        }

        return new BitmapDrawable(context.getResources(), bm);

    }

    /**
     * 删除过期文件具体判断方法可更改
     *
     * @param path         路径
     * @param saveNum      要保留多少个文件
     * @param prifex       图片名前缀
     * @param fileExtender 扩展名
     */
    public static void deleteFileExt(String path, int saveNum, String prifex,
                                     String fileExtender) {
        // 过滤图片文件
        GenericExtFilter filter = new GenericExtFilter(fileExtender);

        File[] files = new File(path).listFiles(filter);
        if (files == null)
            return;

        List<File> rmvList = new ArrayList<File>();
        // Only files named with the prefix are counted and may be deleted.
        for (File file : files)
            if (file.getName().startsWith(prifex))
                rmvList.add(file);
        if (rmvList.size() == 0)
            return;

        // 排序
        Collections.sort(rmvList, new SortFileName());
        int total = rmvList.size();
        // With fewer files than saveNum nothing is removed, and with exactly saveNum target is 0.
        if (total < saveNum)
            return;

        int target = total - saveNum;

        // The candidates are the first total - saveNum files in name order, so 12 files with
        // saveNum 10 give the first 2. A candidate with a non-numeric middle is kept and no newer
        // file is taken in its place.
        for (File file : rmvList.subList(0, target)) {
            String fileName = file.getName();
            String time = fileName.replace(prifex, "").replace(fileExtender, "");

            if (!isNumeric(time))
                continue;

            boolean rm = file.delete();
            Log.e("file delete", file.getName() + " deleted: " + rm);
        }
    }

    // 扩展名过滤
    private static class GenericExtFilter implements FilenameFilter {
        private String ext;

        public GenericExtFilter(String ext) {
            this.ext = ext;
        }

        @Override
        public boolean accept(File dir, String name) {
            // The suffix match is case-sensitive, so .JPG names do not pass a .jpg filter.
            return (name.endsWith(ext));
        }
    }

    // 文件排序
    private static class SortFileName implements Comparator<File> {

        @Override
        public int compare(File lhs, File rhs) {

            String lhsName = lhs.getName();
            String rhsName = rhs.getName();

            return lhsName.compareTo(rhsName);
        }
    }

    // 保存图片到SD
    public static void write(String path, String name, Bitmap image) {
        // Nothing is written unless external storage is mounted for writing.
        boolean isHaveSdcard = isExternalStoragePresent();
        if (!isHaveSdcard)
            return;

        // 将固有图片保存到SD卡中
        try {
            File file = new File(path);
            // mkdir creates only the last directory level and its result is ignored. If a parent
            // is missing, opening the stream fails inside writeIntoFolder.
            file.mkdir();
            writeIntoFolder(file, name, image);

        } catch (Exception e) {
            Log.e("SaveLogData write", e.getMessage());
        }
    }

    private static void writeIntoFolder(File file, String name,
                                        Bitmap image) {
        // 在指定的文件夹中创建文件
        File file2 = new File(file, name);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file2);
            // A file of the same name is overwritten. JPEG at quality 80 drops alpha, and the
            // compress result is not checked.
            image.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing again in finally releases the stream when compress or flush throws. A
                // second close on a closed FileOutputStream has no effect.
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /* 检查sdcard是否存在且可写 */
    private static boolean isExternalStoragePresent() {
        boolean mExternalStorageAvailable;
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED allows writing, so read-only and every other state give false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media, which is not enough for writing
            mExternalStorageAvailable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but
            // all we need
            // to know is we can neither read nor write
            mExternalStorageAvailable = false;
        }
        return mExternalStorageAvailable;
    }
}
