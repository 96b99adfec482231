package com.commonutility;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.pellerel.R;

/**
 * Whether the app can reach its server now, and its shared helpers for the API key, errors and messages.
 */
public class SessionManager {

    private final Context context;
    private boolean connected;

    public SessionManager(Context context) {
        this.context = context;
    }

    /** Re-reads the device's network state. */
    public void refresh() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        connected = network != null && network.isConnected();
    }

    /** Whether the session can reach the server, as of the last refresh(). */
    public boolean isLoggedIn() {
        return connected;
    }

    public static String authHeader(Context context) {
        return context.getString(R.string.api_key);
    }

    public static void logError(Application application, String tag, String body) {
        Log.e(tag, String.valueOf(body));
    }

    public static void showMessage(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
