/*
 * Robolectric tests of the splash screen's start against a MockWebServer: the permission request,
 * the config download into settings, routing to the login screen, and for a remembered user the
 * login call and its outcomes (no-network dialog, terms dialog, suspended account, server message,
 * retry Snackbar). AsyncTasks run inline and the main looper is idled so that each round trip
 * finishes before the assertions run. Responses must be queued in the order the splash asks for
 * them: the config first, then the login.
 */
package com.pellerel;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.commonutility.Prefs;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplashTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test gets its own server and queue.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws IOException {
        server.start();
        // Points the app's API base at this server; server.url("/") ends in a slash, matching the
        // request paths that are asserted, such as /json/data1.json.
        System.setProperty("api.url", server.url("/").toString());
        // Runs each AsyncTask's background work on the calling thread; its result reaches the
        // activity when the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /** The stub server's config file, which holds every key that the splash reads. */
    private static String config() throws IOException {
        // Relative path, resolved against the working directory, so the tests must run from the
        // directory that holds stubs/data.
        return Files.readString(Paths.get("stubs/data/data1.json"));
    }

    /** A login answer with the given status and the profile of a user record in stubs/data/users. */
    private static String login(int status, String user) throws Exception {
        JSONObject answer = new JSONObject(Files.readString(Paths.get("stubs/data/users/" + user + ".json")));
        return answer.put("error", false).put("message", "Welcome").put("status", status).toString();
    }

    /** Starts the splash with its permissions granted and a remembered user whose login answers loginBody. */
    private ActivitySplash signIn(String loginBody) throws IOException {
        // Remembered credentials are written before launch, so the splash takes the login path
        // instead of opening the login screen.
        Prefs.put(app, "isremember", true);
        Prefs.put(app, "username", "ann@example.com");
        Prefs.put(app, "password", "secret");
        // Two answers in request order: the config fetch, then the login POST.
        server.enqueue(new MockResponse().setBody(config()));
        server.enqueue(new MockResponse().setBody(loginBody));
        return launch();
    }

    private ActivitySplash launch() {
        // Granting up front lets the splash go on without a permission answer, unlike the first
        // test, where nothing is fetched until onRequestPermissionsResult.
        shadowOf(app).grantPermissions(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE);
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // Idling delivers the pending task results, and any screen, dialog or toast they cause,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return splash;
    }

    private String nextScreen() {
        // Takes the oldest started activity not yet read; if none was started,
        // getNextStartedActivity gives null and this throws a NullPointerException.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launcherAsksForBothPermissionsAndLoadsTheConfigOnceGranted() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest makes the splash the launcher entry.
        assertEquals(ActivitySplash.class.getName(), launch.getComponent().getClassName());
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, launch).setup().get();
        PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // No request may go out while the permission answer is pending.
        assertEquals(0, server.getRequestCount());

        server.enqueue(new MockResponse().setBody(config()));
        // 101 is the code the splash asked with; {0, 0} is PERMISSION_GRANTED for both
        // permissions.
        splash.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{0, 0});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/json/data1.json", server.takeRequest().getPath());
        // With no remembered user in fresh settings, the config load is followed by the login
        // screen.
        assertEquals(ActivityLogin.class.getName(), nextScreen());
    }

    @Test
    public void refusalOrBackFinishesTheSplash() {
        ActivitySplash refused = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // Denying both, or pressing Back, finishes the splash; a denial sends no request.
        refused.onRequestPermissionsResult(101, new String[]{READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());
        assertEquals(0, server.getRequestCount());

        ActivitySplash backed = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        backed.onBackPressed();
        assertTrue(backed.isFinishing());
    }

    @Test
    public void servedConfigLandsInPrefsAndAFailingOneLeavesTheDefaults() throws IOException {
        server.enqueue(new MockResponse().setBody(config()));
        launch();
        assertEquals("12", Prefs.getString(app, "app_version", null));
        assertEquals("Daily bonus doubled", Prefs.getString(app, "whatsnew", null));
        // minimuminvite is stored as an int, so it is read without Prefs.
        assertEquals(150, PreferenceManager.getDefaultSharedPreferences(app).getInt("minimuminvite", 0));
        assertTrue(Prefs.getBoolean(app, "enableabcm", false));
        assertEquals("US,CA", Prefs.getString(app, "countryabcm", null));

        // A 500 answer makes the splash write its built-in defaults over the values stored by the
        // first launch, which is why version 12 turns back into 1 and 150 into 200.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("unavailable"));
        launch();
        assertEquals("1", Prefs.getString(app, "app_version", null));
        assertEquals("Minor Bug Fixes", Prefs.getString(app, "whatsnew", null));
        assertEquals(200, PreferenceManager.getDefaultSharedPreferences(app).getInt("minimuminvite", 0));
        assertFalse(Prefs.getBoolean(app, "enableabcm", true));
        assertEquals("US", Prefs.getString(app, "countryabcm", null));
    }

    @Test
    public void userNotRememberedLogsInOnTheLoginScreenWhichRestartsTheSplash() throws IOException {
        server.enqueue(new MockResponse().setBody(config()));
        ActivitySplash splash = launch();
        // The splash finishes itself when it hands over to the login screen.
        assertTrue(splash.isFinishing());
        assertEquals(ActivityLogin.class.getName(), nextScreen());

        // A new login screen is built rather than one started from the intent; its click stores
        // the credentials and the remember flag and then starts the splash again.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("ann@example.com", Prefs.getString(app, "username", null));
        assertEquals("secret", Prefs.getString(app, "password", null));
        assertTrue(Prefs.getBoolean(app, "isremember", false));
        assertEquals(ActivitySplash.class.getName(), nextScreen());
    }

    @Test
    public void rememberedUserOfflineGetsTheNoInternetDialogWhoseProceedRestarts() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the splash makes only the config request, so the queued login
        // answer is never taken.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivitySplash splash = signIn(login(1, "ann@example.com"));
        assertEquals(1, server.getRequestCount());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Proceed finishes this splash and starts a new one.
        dialog.findViewById(R.id.proceed).performClick();
        assertTrue(splash.isFinishing());
        assertEquals(ActivitySplash.class.getName(), nextScreen());
    }

    @Test
    public void loginSendsTheCredentialsAndOpensMainOnceTermsAreAgreed() throws Exception {
        // Terms already agreed, so no terms dialog comes up and the login goes straight to the
        // main screen.
        Prefs.put(app, "termsagreed", true);
        signIn(login(1, "ann@example.com"));
        // Skips the config request to reach the login request.
        server.takeRequest();
        RecordedRequest request = server.takeRequest();
        assertEquals("/v1/login", request.getPath());
        // The header carries the api_key string resource, the same value that
        // SessionManager.authHeader returns.
        assertEquals(app.getString(R.string.api_key), request.getHeader("X-Authorization"));
        // The form is URL-encoded, so @ is sent as %40, and the fields go in the order email,
        // password.
        assertEquals("email=ann%40example.com&password=secret", request.getBody().readUtf8());
        // first_name and userid come from Ann's user record, which the splash saved after a status
        // 1 answer.
        assertEquals("Ann", Prefs.getString(app, "first_name", null));
        assertEquals("101", Prefs.getString(app, "userid", null));
        assertEquals(ActivityMain.class.getName(), nextScreen());
    }

    @Test
    public void termsDialogOpensItsLinksAndOkAgreesWhileCancelFinishes() throws Exception {
        // termsagreed is unset in fresh settings, so the login is followed by the terms dialog.
        signIn(login(1, "ann@example.com"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.link_terms).performClick();
        // Each link starts an intent whose data is the page's URL.
        assertEquals("http://www.appsite.example/terms.html", shadowOf(app).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.link_privacy).performClick();
        assertEquals("http://www.appsite.example/privacy.html", shadowOf(app).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.btnOk).performClick();
        assertTrue(Prefs.getBoolean(app, "termsagreed", false));
        assertEquals(ActivityMain.class.getName(), nextScreen());

        // Same flow again with the terms not agreed: Cancel finishes the splash, leaves the flag
        // false and starts no screen.
        Prefs.put(app, "termsagreed", false);
        ActivitySplash splash = signIn(login(1, "ann@example.com"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertTrue(splash.isFinishing());
        assertFalse(Prefs.getBoolean(app, "termsagreed", false));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void inactiveProfileIsToldAccountSuspended() throws Exception {
        // Bob's record gives status 1 too, yet no screen follows; the toast shows his profile is
        // treated as inactive.
        signIn(login(1, "bob@example.com"));
        assertEquals("ACCOUNT SUSPENDED", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void statusTwoShowsTheServersMessage() throws Exception {
        // Status 2 shows the answer's own message as a toast instead.
        signIn(login(2, "ann@example.com"));
        assertEquals("Welcome", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLoginShowsASnackbarWhoseRetrySendsTheLoginAgain() throws Exception {
        // A body that is not JSON counts as a failed login and shows the connection-error
        // Snackbar.
        ActivitySplash splash = signIn("not json");
        TextView text = splash.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(R.string.text_connection_error), text.getText().toString());

        server.enqueue(new MockResponse().setBody("{\"error\":true,\"message\":\"Wrong password\"}"));
        splash.findViewById(android.support.design.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The three requests are the config, the failed login and then the retry, so Retry sends
        // only the login again and not the config.
        server.takeRequest();
        server.takeRequest();
        assertEquals("/v1/login", server.takeRequest().getPath());
        TextView retried = splash.findViewById(android.support.design.R.id.snackbar_text);
        // The retried answer has error true, so its message replaces the Snackbar text.
        assertEquals("Wrong password", retried.getText().toString());
    }
}
