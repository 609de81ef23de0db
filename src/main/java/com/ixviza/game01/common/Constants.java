/*
 * Resolves where the app stores its files. Storage names are kept as string constants used to
 * build paths under that root.
 */
package com.ixviza.game01.common;

import android.content.Context;
import android.os.Environment;

public class Constants {
    public static final String dir = "macao";

    public static final String image = "image";
    public static final String temp = "temp";
    public static final String apk = "apk";

    public static final String avatar = "avatar";
    public static final String ad = "ad";
    public static final String brand = "brand";
    public static final String product = "product";
    public static final String comment = "comment";
    public static final String act = "act";
    public static final String icon = "icon";

    /**
     * Returns a folder named macao on external storage when it is mounted. Otherwise it returns
     * the app's internal files directory, which gets no macao subfolder.
     */
    public static String getStoreDir(Context context) {
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        if (sdCardExist)
            return Environment.getExternalStorageDirectory().toString() + "/" + dir;

        return context.getFilesDir().getAbsolutePath();
    }
}
