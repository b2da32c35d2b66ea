/*
 * Static helpers for screens: readable byte sizes, title shortening, a network check, short toasts
 * and email validation. isNetworkConnected also stores its latest answer in the public
 * isNetworkAvailable flag, which can then be read without a Context.
 */
package com.telvalor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import java.util.regex.Pattern;

public class Utility {

    private static final String TAG = "Utility";
    public static boolean isNetworkAvailable = false;
    /*
     * This method returns the size in bytes, KB, MB or GB depending on the length
     * passed as an argument.
     */
    public static String getSize(String size) {

        // Non-numeric text throws NumberFormatException. Units step by 1024 and round to the
        // nearest whole unit; for example, 1536 gives 1.5 and so "2 KB", and 1048575 gives "1024
        // KB".
        final long length = Long.parseLong(size);
        String result = "";
        if (length >= 1073741824) {
            double gigabytes = length / Math.pow(1024, 3);
            result = Math.round(gigabytes) + " GB";
        } else if (length >= 1048576) {
            double megaBytes = length / Math.pow(1024, 2);
            result = Math.round(megaBytes) + " MB";
        } else if (length >= 1024) {
            double kiloBytes = length / Math.pow(1024, 1);
            result = Math.round(kiloBytes) + " KB";
        } else {
            result = length + " bytes";
        }

        return result;
    }

    /*
     * This method logs the date and returns it unchanged.
     */
    public static String formatDate(String date) {
        
        Log.d(TAG, " Date: " + date);

        return date;
    }

    /*
     * This method trims the text to a max length of 25 characters,
     * appending "..." when it is cut.
     */
    public static String trimTitle(String title) {

        int maxlength = 25;
        String result;

        // A 30-character title keeps its first 25 characters plus "...", 28 in all; a title of
        // exactly 25 is returned unchanged, and null throws.
        result = (title.length() > maxlength)
                ? (title.substring(0, maxlength) + "...")
                : title;

        return result;
    }

    public static boolean isNetworkConnected(Context context){
        ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        boolean result = false;
        // With no active network, the method returns false and leaves isNetworkAvailable at its
        // previous value.
        if (networkInfo != null) {
            isNetworkAvailable = networkInfo.isConnected();
            result = isNetworkAvailable;
        }

        return result;
    }

    public static void showToast(Context context, int message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isValidEmailAddress(String email){
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        // matches() requires the whole string to fit the pattern, so text around a valid address
        // fails.
        return emailPattern.matcher(email).matches();
    }
}
