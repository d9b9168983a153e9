package com.fenrevel.slowfastmotionvideo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.DecimalFormat;

/**
 * State shared between the export service and the screens that follow it.
 */
public class AppFlags {

    /**
     * 0 while frames are recorded, 1 while the original sound is copied.
     */
    public static int vidProcess = 0;
    /**
     * Export progress in percent, 0 to 100.
     */
    public static int progressVal = 0;
    public static int frameValue = 24;
    public static boolean isVideoConversionProgress = false;
    /**
     * Set to cancel the running export.
     */
    public static boolean isVideoDeleteConversionProgress = false;
    /**
     * Source of the running export.
     */
    public static String strVidPath;
    /**
     * Output file of the running export.
     */
    public static String strname;

    private static final String[] UNITS = {"byte", "KB", "MB", "GB", "TB"};

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Size text in units of 1024, e.g. 1572864 gives "1.5 MB" and 0 gives "0 byte".
     */
    public String setBytes(long bytes) {
        if (bytes <= 0) {
            return "0 byte";
        }
        int unit = (int) (Math.log10(bytes) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, unit)) + " " + UNITS[unit];
    }
}
