/*
 * Runs the whole app end to end under Robolectric against a local StubServer: it follows each
 * started screen until none is started, then simulates package installs. The choices come from the
 * system properties email, password, terms and install. Screens, permission requests, dialogs,
 * Snackbars and toasts are printed rather than asserted. The fields record what was already
 * printed, so that settle reports only new UI.
 */
package com.pellerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

import stubserver.StubServer;

/**
 * The app's start in its host (see README): starts the stub server, launches the app as its launcher
 * does, plays the user (Allow, the login screen's email and password, the terms dialog's answer) and
 * installs the packages named by -Dinstall, printing each screen, dialog, Snackbar and Toast.
 * Kept out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Count of toasts already printed, compared with the running total.
     */
    private int toastsSeen;
    /**
     * The last dialog printed; open() also uses it to find and answer the terms dialog.
     */
    private Dialog dialogSeen;
    private View snackbarSeen;

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(Paths.get("stubs/data"));
        // The app's API and the SDK both go to the same local server.
        System.setProperty("api.url", server.url());
        System.setProperty("sdk.url", server.url());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A fixed ANDROID_ID, so anything derived from it is the same on each run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        try {
            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // Each open() returns the screen that the last one started; the loop ends when a
            // screen starts nothing.
            while (next != null) {
                next = open(next);
            }
            // -Dinstall=a,b installs a and then b. "".split(",") gives one empty string, so an
            // unset property or a doubled comma installs nothing.
            for (String packageName : System.getProperty("install", "").split(",")) {
                if (!packageName.isEmpty()) {
                    install(packageName);
                }
            }
        } finally {
            // Stops the server even when a screen throws.
            server.stop();
        }
    }

    /** Opens the screen an intent names, plays the user on it and answers the next screen started. */
    private Intent open(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; asSubclass throws ClassCastException if that class is
        // not an Activity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        System.out.println("screen: " + screen.getSimpleName());
        // Only the last permission request is answered; it is null when the screen asked for
        // nothing.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("permissions asked (" + request.requestCode + "): "
                    + String.join(", ", request.requestedPermissions) + " -> Allow");
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // new int[n] is all zeros, which is PERMISSION_GRANTED for every permission asked.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
            // Drops the screens started so far, so only what follows the grant counts as next.
            shadowOf(app).clearNextStartedActivities();
        }
        settle(activity);
        String email = System.getProperty("email");
        // The login screen is filled only when -Demail is given; the password defaults to empty.
        if (activity instanceof ActivityLogin && email != null) {
            ((EditText) activity.findViewById(R.id.email)).setText(email);
            ((EditText) activity.findViewById(R.id.password)).setText(System.getProperty("password", ""));
            System.out.println("log in as " + email);
            activity.findViewById(R.id.btnLogin).performClick();
        }
        String terms = System.getProperty("terms");
        // A dialog is taken for the terms dialog when it has a btnOk view. Any -Dterms value other
        // than agree, such as no, presses Cancel.
        if (dialogSeen != null && dialogSeen.isShowing() && dialogSeen.findViewById(R.id.btnOk) != null && terms != null) {
            System.out.println("terms: " + terms);
            dialogSeen.findViewById("agree".equals(terms) ? R.id.btnOk : R.id.btnCancel).performClick();
        }
        // A second settle picks up what the login click or the terms answer started or showed.
        settle(activity);
        Intent next = shadowOf(app).getNextStartedActivity();
        // A screen that finishes without starting another is reported as closed; a null next ends
        // the loop either way.
        if (next == null && activity.isFinishing()) {
            System.out.println("closed: " + screen.getSimpleName());
        }
        return next;
    }

    private void install(String packageName) {
        // A fresh reservation time before each install, since handling one removes the key;
        // commit() stores it before the broadcast goes out.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("last_dl_reservation", System.currentTimeMillis()).commit();
        System.out.println("installed: " + packageName);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
        // as the system does: each receiver whose manifest filter matches gets the broadcast
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(added, 0)) {
            // setClassName makes each copy explicit, addressed to that one receiver.
            app.sendBroadcast(new Intent(added).setClassName(app, receiver.activityInfo.name));
        }
        // No activity is passed, so no Snackbar is looked for.
        settle(null);
    }

    /** Runs what is due on the main thread, then prints each new dialog, Snackbar and Toast. */
    private void settle(Activity activity) {
        // Runs the work posted to the main thread, including AsyncTask results, before the UI is
        // looked at.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog that has not been printed yet.
        if (dialog != null && dialog != dialogSeen && dialog.isShowing()) {
            dialogSeen = dialog;
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        // A Snackbar is found by the id of its text view; its parent also holds the action button,
        // so both texts are printed.
        View snackbar = activity == null ? null : activity.findViewById(android.support.design.R.id.snackbar_text);
        if (snackbar != null && snackbar != snackbarSeen) {
            snackbarSeen = snackbar;
            System.out.println("snackbar: " + texts((View) snackbar.getParent()));
        }
        // If several toasts came up since the last check, only the latest one's text is printed.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Depth-first text of every TextView in a tree, each followed by " | ". Buttons are TextViews,
     * so a title and an OK button give "Title | OK | "; the children of a TextView are not
     * searched.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " | ";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
