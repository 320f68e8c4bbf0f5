/*
 * Reads and writes the KYC surname and status as strings in the private "xunPreferences" file, the
 * same file the broadcast receiver reads the username from. The getters return "" and "NOT_FOUND"
 * when nothing was stored.
 */
package net.meltetro.util;

import android.content.Context;
import android.content.SharedPreferences;

public class KycSharePreferences {
    public static String getKYCSurname(Context context){
        SharedPreferences prefs = context.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        return prefs.getString("kycSurname", "");
    }
    public static void setKYCSurname(Context context, String newSurname) {
        SharedPreferences prefs = context.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("kycSurname", newSurname);
        // apply queues an asynchronous write to disk. The commit that follows writes synchronously
        // on the calling thread, and its boolean result is discarded.
        editor.apply();
        editor.commit();
    }
    public static String getKYCStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        return prefs.getString("kycStatus", "NOT_FOUND");
    }
    public static void setKYCStatus(Context context,String newStatus) {
        SharedPreferences prefs = context.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("kycStatus", newStatus);
        editor.apply();
        editor.commit();
    }
}
