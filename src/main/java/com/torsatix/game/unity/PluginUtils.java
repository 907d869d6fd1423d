package com.torsatix.game.unity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class PluginUtils {

    /**
     * Null, an empty List, an empty String or an empty Map counts as empty. Any other object, such
     * as a blank string or an empty array, does not.
     */
    public static boolean isEmpty(Object object) {
        if (object == null) {
            return true;
        }
        if ((object instanceof List) && (((List) object).isEmpty())) {
            return true;
        }
        if ((object instanceof String) && (object.equals(""))) {
            return true;
        }
        if ((object instanceof Map) && (((Map) object).isEmpty())) {
            return true;
        }
        return false;
    }



    /**
     * fileBytes must not be null. Returns null for an empty array or for bytes BitmapFactory
     * cannot decode.
     */
    public static Bitmap byte2BitMap(byte[] fileBytes) {
        Bitmap bm = null;
        if (fileBytes.length != 0) {
            bm = BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length);
        }
        return bm;
    }

    /**
     * dirName is both a folder under the external storage root and a file prefix: "shots" and
     * "a.png" give shots/shots_a.png. Only names ending in "png" or "jpg" get image data. The
     * returned path points to a file already deleted; null means the file could not be written.
     */
    public static String saveImageToGallery(Context context, Bitmap bmp, String dirName, String fileName) {
        File appDir = new File(Environment.getExternalStorageDirectory(),
                dirName);
        if (!appDir.exists()) {
            // mkdir creates only the last level, so dirName must be a single folder name.
            appDir.mkdir();
        }
        fileName = dirName +"_"+ fileName;
        File file = new File(appDir, fileName);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            if(fileName.endsWith("png")){
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }else if (fileName.endsWith("jpg")){
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getPath())));
        // The gallery keeps its own copy, so the temporary file is removed
        try {
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file.getPath();
    }

    // Converts a period such as "P1M" into a number of days
    public static Integer getPurchasePeriodDay(String subscriptionPeriod) {
        Integer periodDay = 0;
        if (!isEmpty(subscriptionPeriod)) {
            char[] charArray = subscriptionPeriod.toCharArray();
            // Only P, one digit, unit is handled: "P3D" gives 3, "P1Y" 365, "P1M" 30, "P1W" 7.
            // "P12W" matches no unit and yields 0, and strings under three characters throw.
            int n1 = Integer.parseInt(String.valueOf(charArray[1]));
            switch (charArray[2]) {
                case 'D':
                    periodDay = n1;
                    break;
                case 'Y':
                    periodDay = 365 * n1;
                    break;
                case 'M':
                    periodDay = 30 * n1;
                    break;
                case 'W':
                    periodDay = 7 * n1;
                    break;
            }
        }
        return periodDay;
    }

    public static boolean checkAppInstalled(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }
        return packageInfo != null;
    }

}
