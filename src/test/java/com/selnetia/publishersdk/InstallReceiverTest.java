/*
 * Robolectric tests of the package-install receiver. An install soon after a download reservation
 * posts one conversion to the SDK server, while an old reservation posts nothing, and both cases
 * clear the reservation. A MockWebServer answers through the sdk.url property that ConversionTask
 * reads, and AsyncTasks run inline.
 */
package com.selnetia.publishersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default SharedPreferences, where the reservation time is kept.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws IOException {
        server.start();
        System.setProperty("sdk.url", server.url("/").toString());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A fixed ANDROID_ID for the device hash.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /** Delivers PACKAGE_ADDED as the system does, to each receiver whose manifest filter matches. */
    private void install(String packageName) {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(added, 0);
        // Asserts that the manifest routes PACKAGE_ADDED to InstallReceiver first; only that
        // receiver gets the broadcast.
        assertEquals(InstallReceiver.class.getName(), receivers.get(0).activityInfo.name);
        app.sendBroadcast(new Intent(added).setClassName(app, receivers.get(0).activityInfo.name));
        // Idling runs onReceive and then delivers the conversion's result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installAfterARecentReservationIsReportedOnce() throws Exception {
        // shared_user_aid is read from a separate preferences file named default, not from the
        // default SharedPreferences.
        app.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString("shared_user_aid", "aid-7").commit();
        // A reservation one minute old, which counts as recent.
        prefs.edit().putLong("last_dl_reservation", System.currentTimeMillis() - 60_000).commit();
        server.enqueue(new MockResponse().setBody("Conversion recorded"));
        install("com.example.game");

        RecordedRequest request = server.takeRequest();
        assertEquals("/Offers/sdk_conversion", request.getPath());
        String body = request.getBody().readUtf8();
        assertTrue(body.startsWith("identifier="));
        // "identifier=" is 11 characters; what follows, once URL-decoded, is the JSON built by
        // ConversionParamsBuilder.
        JSONObject identifier = new JSONObject(URLDecoder.decode(body.substring(11), StandardCharsets.UTF_8));
        assertEquals("com.example.game", identifier.getString("package"));
        assertEquals("aid-7", identifier.getString("shared_user_aid"));
        // 64 hex characters, the length of DeviceIdHasher's SHA-256 output.
        assertEquals(64, identifier.getString("device").length());
        // The server's body comes back as a toast.
        assertEquals("Conversion recorded", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("last_dl_reservation"));

        // The reservation is gone after the first install, so a repeat install sends nothing and
        // the count stays at 1.
        install("com.example.game");
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void installAfterAnOldReservationSendsNothing() {
        // A reservation 21 minutes old; by these two tests the receiver's cutoff lies between 1
        // and 21 minutes.
        prefs.edit().putLong("last_dl_reservation", System.currentTimeMillis() - 21 * 60_000).commit();
        install("com.example.game");
        assertEquals(0, server.getRequestCount());
        assertFalse(prefs.contains("last_dl_reservation"));
    }
}
