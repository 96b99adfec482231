/*
 * Handles a package broadcast: it reads the package name from the intent and, only if a download
 * reservation was stored within the last 20 minutes, sends a conversion request for that package.
 * The request includes a saved user id and a hashed ANDROID_ID. The server's reply, if not empty,
 * is shown as a toast. ReservationHandler.schedule is called on every broadcast, whether or not a
 * conversion was sent.
 */
package com.selnetia.publishersdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.selnetia.publishersdk.interfaces.ResultCallback;

import unnamed.ConversionParamsBuilder;
import unnamed.ConversionTask;
import unnamed.DeviceIdHasher;
import unnamed.ParamMapBuilder;
import unnamed.ReservationHandler;

public class InstallReceiver extends BroadcastReceiver {

    /**
     * 1000 * 60 * 20 = 1,200,000 ms, which is 20 minutes.
     */
    private static final long RECENT_RESERVATION_THRESHOLD_MS = 1000 * 60 * 20;
    private static final String DL_RESERVATION_KEY = "last_dl_reservation";

    /**
     * Extract the app's pkg name from the incoming system broadcast.
     */
    private String extractPackageName(Intent intent) {
        String pkgName = null;
        Uri intentData = intent.getData();
        if (intentData != null) {
            // For intent data such as "package:com.example.app", this returns "com.example.app".
            // It returns null when the intent has no data.
            pkgName = intentData.getSchemeSpecificPart();
        }
        return pkgName;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String packageName = extractPackageName(intent);
        //only do if it has a reservation in the last 20min
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored reservation the value is 0, so the elapsed time equals the current epoch
        // millis, which is far above the threshold, and no conversion is sent.
        long lastResTime = prefs.getLong(DL_RESERVATION_KEY, 0);

        if (System.currentTimeMillis() - lastResTime < RECENT_RESERVATION_THRESHOLD_MS) {

            Context appContext = context.getApplicationContext();
            // This reads from a separate preferences file named "default", not the default shared
            // preferences used above. If no id is saved, an empty string is sent.
            SharedPreferences p = appContext.getSharedPreferences("default", Context.MODE_PRIVATE);
            String sharedUserAid = p.getString("shared_user_aid", "");

            ResultCallback cb = new ResultCallback() {
                @Override
                public void onResult(boolean success, String responseBody) {
                    // Both outcomes show the response body the same way. An empty or null body
                    // shows nothing.
                    if (success == false && responseBody != null && responseBody.length() > 0) {
                        Toast.makeText(context, responseBody, Toast.LENGTH_SHORT).show();
                    } else if (success == true && responseBody != null && responseBody.length() > 0) {
                        Toast.makeText(context, responseBody, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            new ConversionTask(context, "Offers/sdk_conversion", ParamMapBuilder.build("identifier",
                    ConversionParamsBuilder.build(context, packageName, sharedUserAid, DeviceIdHasher.hash(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))))).execute(cb);
        }

        // This runs after the conversion check on every broadcast.
        new ReservationHandler().schedule(context);
    }
}
