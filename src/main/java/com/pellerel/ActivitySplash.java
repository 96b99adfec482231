/*
 * Runs the app's launch sequence: it checks for phone-state and storage permissions, then loads
 * remote configuration, then decides whether to log in automatically. Once permissions are
 * granted, initialize sets up the session, analytics and push, then starts ConfigLoader.
 * ConfigLoader saves either the fetched or built-in settings to Prefs and always ends in
 * checkLogin. checkLogin either opens the login screen, shows a restart dialog, or runs LoginTask
 * with the saved credentials. LoginTask saves the returned profile and then opens the main screen,
 * shows the terms dialog, or shows an error. The activity fields are shared state between the two
 * background tasks and the UI callbacks.
 */
package com.pellerel;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.commonutility.BaseActivity;
import com.commonutility.Prefs;
import com.commonutility.SessionManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.push.PushManager;
import com.view.CircularProgressView;
import com.view.RobotoTextView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySplash extends BaseActivity {

    /**
     * Base address for both requests. A system property "api.url" replaces it when set. Paths such
     * as "json/data1.json" are joined to it with no separator, so any replacement must end with a
     * slash.
     */
    private static final String DEFAULT_API_URL = "https://api.appsite.example/";

    Context appContext;
    SessionManager sessionManager;
    CircularProgressView progressView;
    /**
     * The login result fields below are written by LoginTask.doInBackground and read by its
     * onPostExecute. They belong to the activity, not the task, so a retry from the snackbar
     * starts with the previous attempt's values.
     */
    private JSONObject profile;
    private Boolean accountActive;
    private FirebaseAnalytics analytics;
    private String loginResponse = null;
    private Boolean loginError = true;
    private String loginMessage = null;
    /**
     * Selects the onPostExecute branch: 1 means success, 0 means the retry snackbar, and other
     * server values show the message. It stays at 0 unless a response with "error" false sets it.
     */
    private Integer loginStatus = 0;
    /**
     * Filled from Prefs inside LoginTask and written back to Prefs after a successful login.
     */
    String username, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);

        // Nothing else is set up until permissions are confirmed. initialize runs either directly
        // from here or later from onRequestPermissionsResult.
        checkPermissions(ActivitySplash.this);
    }

    @Override
    protected void onInit() {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * If both permissions are already granted, setup runs at once. Otherwise the system prompt is
     * shown, and the outcome arrives in onRequestPermissionsResult under request code 101.
     */
    private void checkPermissions(Activity activity) {
        int permissionReadState = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_PHONE_STATE);
        int permissionWriteStorage = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionReadState == PackageManager.PERMISSION_GRANTED
                && permissionWriteStorage == PackageManager.PERMISSION_GRANTED) {
            initialize();
        } else {
            // Request code 101 must match the case in onRequestPermissionsResult, or the result is
            // ignored and setup never runs.
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
        }
    }

    /**
     * Order matters here. appContext and sessionManager must exist before checkLogin reads them,
     * initPush uses appContext, and progressView must be found before loadConfig because
     * ConfigLoader.onPreExecute uses it straight away.
     */
    public void initialize() {
        appContext = ActivitySplash.this;
        sessionManager = new SessionManager(appContext);
        analytics = FirebaseAnalytics.getInstance(this);
        sessionManager.refresh();
        initPush();
        progressView = findViewById(R.id.progress_view);
        loadConfig();
    }

    private void loadConfig() {
        new ConfigLoader().execute();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The activity is closed explicitly after the default back handling.
        finish();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initialize();
                } else {
                    finish();
                }

            }
        }
    }

    /**
     * Fetches the JSON configuration off the main thread and copies it into Prefs on the main
     * thread. Whichever way it ends, it hands control to checkLogin.
     */
    public class ConfigLoader extends AsyncTask<Void, Void, Void> {

        /**
         * Holds the enclosing activity so the callbacks can reach its progress view and
         * checkLogin.
         */
        final ActivitySplash splash;
        private String responseBody = null;
        private Integer resultCode = 0;
        private Integer version = 0;
        private Integer miniInvite = 0;
        private Integer maxVideo = 0;
        /**
         * These initial values are overwritten field by field during a successful parse. The
         * failure branch of onPostExecute writes its own literal values and does not read these
         * fields.
         */
        private Integer inviteBonus = 50;
        private Integer codeBonus = 50;
        private String whatsNew = "Minor Bug Fixes";
        private Integer dailyBonus = 5;
        private Integer appnextFrequency = 10;
        private Boolean enableAbcmouse = false;
        private Boolean enableAdmob = false;
        private String countriesAbcmouse = "US";
        private String appId = "NA";
        private String adBanner = "NA";
        private String adInter = "NA";
        private String adNative = "NA";
        private Boolean enablePromo = false;
        private String promoTitle = "Earn Cash";
        private String promoDesc = "Unlimited Paypal Earning";
        private String promoIcon = "https://lh3.googleusercontent.com/B4KdbBOGR_bv2f1sOI2gq6Lv9u_6k0sMaWBVN6p6DLATcF2bLm8FhiooWnrxjkV3wsNW=w300-rw";
        private String promoCta = "Install Now";
        private String promoUrl = "https://play.google.com/store/apps/details?id=com.example.promo";
        private Boolean enablePromo2 = false;
        private String promoTitle2 = "Earn Cash";
        private String promoDesc2 = "Unlimited Paypal Earning";
        private String promoIcon2 = "https://lh3.googleusercontent.com/B4KdbBOGR_bv2f1sOI2gq6Lv9u_6k0sMaWBVN6p6DLATcF2bLm8FhiooWnrxjkV3wsNW=w300-rw";
        private String promoCta2 = "Install Now";
        private String promoUrl2 = "https://play.google.com/store/apps/details?id=com.example.promo";
        Context context = ActivitySplash.this;

        public ConfigLoader() {
            splash = ActivitySplash.this;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the spinner if it is hidden; either way its animation restarts.
            if (splash.progressView.getVisibility() == View.GONE) {
                splash.progressView.setVisibility(View.VISIBLE);
                splash.progressView.startAnimation();
            } else {
                splash.progressView.startAnimation();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            try {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(1, TimeUnit.MINUTES)
                        .writeTimeout(1, TimeUnit.MINUTES)
                        .readTimeout(1, TimeUnit.MINUTES)
                        .build();
                String url = System.getProperty("api.url", DEFAULT_API_URL) + "json/data1.json";
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                Response response = client.newCall(request).execute();
                // The HTTP status is not checked, so the body of any response, including an error
                // page, goes on to JSON parsing.
                responseBody = response.body().string();

            } catch (IOException e) {
                e.printStackTrace();
                // responseBody stays null in this case, so the code below also sets resultCode to
                // 0.
                resultCode = 0;

            }
            if (responseBody != null) {
                try {
                    // Every key is read with a strict getter. A missing key or a value of the
                    // wrong type throws JSONException, and the whole configuration falls back to
                    // resultCode 0.
                    JSONObject jsonObject = new JSONObject(responseBody);
                    version = jsonObject.getInt("version");
                    miniInvite = jsonObject.getInt("mini_invite");
                    maxVideo = jsonObject.getInt("max_video");
                    inviteBonus = jsonObject.getInt("invite_bonus");
                    codeBonus = jsonObject.getInt("code_bonus");
                    whatsNew = jsonObject.getString("whats_new");
                    dailyBonus = jsonObject.getInt("daily_bonus");
                    appnextFrequency = jsonObject.getInt("appnext_frequency");
                    enableAbcmouse = jsonObject.getBoolean("enable_abcmouse");
                    enableAdmob = jsonObject.getBoolean("enable_admob");
                    countriesAbcmouse = jsonObject.getString("countries_abcmouse");
                    appId = jsonObject.getString("app_id");
                    adBanner = jsonObject.getString("ad_banner");
                    adInter = jsonObject.getString("ad_inter");
                    adNative = jsonObject.getString("ad_native");
                    enablePromo = jsonObject.getBoolean("enable_promo");
                    promoTitle = jsonObject.getString("promo_title");
                    promoDesc = jsonObject.getString("promo_desc");
                    promoIcon = jsonObject.getString("promo_icon");
                    promoCta = jsonObject.getString("promo_cta");
                    promoUrl = jsonObject.getString("promo_url");
                    enablePromo2 = jsonObject.getBoolean("enable_promo2");
                    promoTitle2 = jsonObject.getString("promo_title2");
                    promoDesc2 = jsonObject.getString("promo_desc2");
                    promoIcon2 = jsonObject.getString("promo_icon2");
                    promoCta2 = jsonObject.getString("promo_cta2");
                    promoUrl2 = jsonObject.getString("promo_url2");
                    resultCode = 1;
                } catch (JSONException e) {
                    e.printStackTrace();
                    resultCode = 0;
                }
            } else {
                resultCode = 0;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread. resultCode is only ever 0 or 1, so one of the two branches
            // always runs.
            switch (resultCode) {
                case 0:
                    splash.progressView.setVisibility(View.GONE);
                    // Fallback: built-in values are stored, not the partly parsed fields. Unlike
                    // the success branch, this one writes no "appnextfreq" key, so any value
                    // stored earlier stays.
                    Prefs.put(context, "app_version", String.valueOf(1));
                    Prefs.put(context, "minimuminvite", 200);
                    Prefs.put(context, "maximumvideo", 1);
                    Prefs.put(context, "invitebonus", 50);
                    Prefs.put(context, "codebonus", 50);
                    Prefs.put(context, "whatsnew", "Minor Bug Fixes");
                    Prefs.put(context, "dailybonus", 5);
                    Prefs.put(context, "enableabcm", false);
                    Prefs.put(context, "enableadmob", false);
                    Prefs.put(context, "appid", "NA");
                    Prefs.put(context, "ad1", "NA");
                    Prefs.put(context, "ad2", "NA");
                    Prefs.put(context, "ad3", "NA");
                    Prefs.put(context, "enablepromo", false);
                    Prefs.put(context, "promotitle", "Earn Cash");
                    Prefs.put(context, "promodesc", "Unlimited Paypal Earning");
                    Prefs.put(context, "promoicon", "https://lh3.googleusercontent.com/B4KdbBOGR_bv2f1sOI2gq6Lv9u_6k0sMaWBVN6p6DLATcF2bLm8FhiooWnrxjkV3wsNW=w300-rw");
                    Prefs.put(context, "promocta", "Install Now");
                    Prefs.put(context, "promourl", "https://play.google.com/store/apps/details?id=com.example.promo");
                    Prefs.put(context, "enablepromo2", false);
                    Prefs.put(context, "promotitle2", "Earn Cash");
                    Prefs.put(context, "promodesc2", "Unlimited Paypal Earning");
                    Prefs.put(context, "promoicon2", "https://lh3.googleusercontent.com/B4KdbBOGR_bv2f1sOI2gq6Lv9u_6k0sMaWBVN6p6DLATcF2bLm8FhiooWnrxjkV3wsNW=w300-rw");
                    Prefs.put(context, "promocta2", "Install Now");
                    Prefs.put(context, "promourl2", "https://play.google.com/store/apps/details?id=com.example.promo");
                    Prefs.put(context, "countryabcm", "US");
                    // A failed config load still moves on to login, so the app never waits on the
                    // configuration.
                    splash.checkLogin();
                    break;
                case 1:
                    splash.progressView.setVisibility(View.GONE);
                    // The version is stored as a string in both branches. For example, 7 is stored
                    // as "7".
                    Prefs.put(context, "app_version", String.valueOf(version));
                    Prefs.put(context, "minimuminvite", miniInvite);
                    Prefs.put(context, "maximumvideo", maxVideo);
                    Prefs.put(context, "invitebonus", inviteBonus);
                    Prefs.put(context, "codebonus", codeBonus);
                    Prefs.put(context, "whatsnew", whatsNew);
                    Prefs.put(context, "dailybonus", dailyBonus);
                    Prefs.put(context, "appnextfreq", appnextFrequency);
                    Prefs.put(context, "enableabcm", enableAbcmouse);
                    Prefs.put(context, "enableadmob", enableAdmob);
                    Prefs.put(context, "appid", appId);
                    Prefs.put(context, "ad1", adBanner);
                    Prefs.put(context, "ad2", adInter);
                    Prefs.put(context, "ad3", adNative);
                    Prefs.put(context, "enablepromo", enablePromo);
                    Prefs.put(context, "promotitle", promoTitle);
                    Prefs.put(context, "promodesc", promoDesc);
                    Prefs.put(context, "promoicon", promoIcon);
                    Prefs.put(context, "promocta", promoCta);
                    Prefs.put(context, "promourl", promoUrl);
                    Prefs.put(context, "enablepromo2", enablePromo2);
                    Prefs.put(context, "promotitle2", promoTitle2);
                    Prefs.put(context, "promodesc2", promoDesc2);
                    Prefs.put(context, "promoicon2", promoIcon2);
                    Prefs.put(context, "promocta2", promoCta2);
                    Prefs.put(context, "promourl2", promoUrl2);
                    Prefs.put(context, "countryabcm", countriesAbcmouse);
                    splash.checkLogin();
                    break;
            }
        }
    }

    /**
     * Remembered users with a live session are logged in again in the background. Remembered users
     * without a session get the restart dialog. Everyone else goes to the login screen, and the
     * splash closes.
     */
    public void checkLogin() {
        if (Prefs.getBoolean(appContext, "isremember", false)) {
            if (sessionManager.isLoggedIn()) {
                new LoginTask().execute();
            } else {
                showNoInternetDialog(appContext);
            }
        } else {
            Intent intent = new Intent(appContext, ActivityLogin.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Repeats the login with the saved credentials, saves the returned profile, and routes the
     * user by the status from the server. Each run creates a new instance, because an AsyncTask
     * can run only once.
     */
    public class LoginTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressView.getVisibility() == View.GONE) {
                progressView.setVisibility(View.VISIBLE);
                progressView.startAnimation();
            } else {
                progressView.startAnimation();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            username = Prefs.getString(appContext, "username", "");
            password = Prefs.getString(appContext, "password", "");
            try {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(1, TimeUnit.MINUTES)
                        .writeTimeout(1, TimeUnit.MINUTES)
                        .readTimeout(1, TimeUnit.MINUTES)
                        .build();
                FormBody body = new FormBody.Builder()
                        .add("email", username)
                        .add("password", password)
                        .build();
                // The credentials are posted as form fields "email" and "password", with an
                // X-Authorization header from SessionManager.
                String url = System.getProperty("api.url", DEFAULT_API_URL) + "v1/login";
                Request request = new Request.Builder()
                        .url(url).post(body)
                        .header("X-Authorization", SessionManager.authHeader(appContext))
                        .build();
                Response response = client.newCall(request).execute();
                loginResponse = response.body().string();
                System.out.println(loginResponse);

            } catch (Exception e) {
                e.printStackTrace();
                loginStatus = 0;
                loginMessage = getResources().getString(R.string.text_connection_error);
                logSelectContent("ERROR_SPLASH_LOGIN", loginResponse);
                SessionManager.logError(getApplication(), "ERROR_SPLASH_LOGIN", loginResponse);
            }
            if (loginResponse != null) {
                try {
                    JSONObject jsonObject = new JSONObject(loginResponse);
                    // When "error" is true, only the message is taken, and loginStatus keeps its
                    // current value. On a first attempt that is 0, so the server's message appears
                    // in the retry snackbar.
                    loginError = jsonObject.getBoolean("error");
                    loginMessage = jsonObject.getString("message");
                    if (!loginError) {
                        loginStatus = jsonObject.getInt("status");
                        profile = jsonObject.getJSONObject("profile");
                        // Only the exact value "Y" counts as active. Any other value leads to the
                        // "ACCOUNT SUSPENDED" message in onPostExecute.
                        if (profile.getString("is_active").contentEquals("Y")) {
                            accountActive = true;
                        } else accountActive = false;

                        // All of these reads are strict, so a missing profile field stops the copy
                        // part-way and takes the JSONException path with status 0.
                        Prefs.put(appContext, "username", username);
                        Prefs.put(appContext, "password", password);
                        Prefs.put(appContext, "walletid", profile.getString("wallet_id"));
                        Prefs.put(appContext, "parentid", profile.getInt("parent_id"));
                        Prefs.put(appContext, "first_name", profile.getString("first_name"));
                        Prefs.put(appContext, "last_name", profile.getString("last_name"));
                        Prefs.put(appContext, "last_checkin", profile.getString("rewards_checkin"));
                        Prefs.put(appContext, "country", profile.getString("country"));
                        Prefs.put(appContext, "userip", profile.getString("ip"));
                        Prefs.put(appContext, "walletpoin", profile.getInt("points"));
                        Prefs.put(appContext, "isenabled", profile.getString("is_active"));
                        Prefs.put(appContext, "usedcode\t", profile.getString("is_usecode"));
                        Prefs.put(appContext, "paypal_account", profile.getString("paypal_account"));
                        Prefs.put(appContext, "mobile", profile.getString("mobile"));
                        Prefs.put(appContext, "userbirth", profile.getString("user_birth"));
                        Prefs.put(appContext, "usergender", profile.getString("user_sex"));
                        if (!String.valueOf(profile.getInt("id")).isEmpty()) {
                            Prefs.put(appContext, "userid", String.valueOf(profile.getInt("id")));
                        }
                        // An empty picture value leaves any previously stored "userpic" in place.
                        if (!profile.getString("profile_pic").isEmpty()) {
                            Prefs.put(appContext, "userpic", profile.getString("profile_pic"));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    loginStatus = 0;
                    loginMessage = getResources().getString(R.string.text_connection_error);
                    logSelectContent("ERROR_SPLASH_LOGIN", loginResponse);
                    SessionManager.logError(getApplication(), "ERROR_SPLASH_LOGIN", loginResponse);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // 0 shows a retry snackbar, 1 continues into the app, and 2 or any other status shows
            // the server's message in a SessionManager message.
            switch (loginStatus) {
                case 0:
                    progressView.setVisibility(View.GONE);
                    Snackbar snackbar = Snackbar
                            .make(((Activity) ActivitySplash.this.appContext).findViewById(android.R.id.content), loginMessage, Snackbar.LENGTH_LONG);
                    View sbView = snackbar.getView();
                    sbView.setBackgroundColor(Color.WHITE);
                    TextView tv = sbView.findViewById(android.support.design.R.id.snackbar_text);
                    tv.setTextColor(ContextCompat.getColor(appContext, R.color.material_color_primary));
                    snackbar.setAction(getResources().getString(R.string.text_retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A retry runs a fresh LoginTask, which reuses the shared fields left
                            // by this attempt.
                            new LoginTask().execute();
                        }
                    });
                    snackbar.show();
                    break;
                case 1:
                    if (accountActive) {
                        progressView.setVisibility(View.GONE);
                        // "isremember" is set only after an active login succeeds, which lets
                        // checkLogin auto-login on the next launch.
                        Prefs.put(appContext, "isremember", true);
                        // The terms dialog is shown only until the user accepts it once, which
                        // stores "termsagreed".
                        if (Prefs.getBoolean(appContext, "termsagreed", false)) {
                            Intent intent = new Intent(appContext, ActivityMain.class);
                            startActivity(intent);
                            finish();
                        } else {
                            showTermsDialog();
                        }
                    } else {
                        progressView.setVisibility(View.GONE);
                        SessionManager.showMessage("ACCOUNT SUSPENDED", appContext);
                    }
                    break;
                case 2:
                    progressView.setVisibility(View.GONE);
                    SessionManager.showMessage(loginMessage, appContext);
                    break;
                default:
                    progressView.setVisibility(View.GONE);
                    SessionManager.showMessage(loginMessage, appContext);
                    break;
            }
        }
    }

    /**
     * Called from initialize after appContext is set, because register uses it.
     */
    public void initPush() {
        PushManager.subscribe(this);
        PushManager.enable(this);
        PushManager.register(appContext, "YOUR_SENDER_ID");
    }

    /**
     * The dialog cannot be cancelled, so its only exit is the proceed button. That button restarts
     * this activity with its own intent, and the permission, config and login sequence runs again.
     */
    public void showNoInternetDialog(final Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.nointernet);
        dialog.setCancelable(false);
        RobotoTextView proceed = dialog.findViewById(R.id.proceed);
        proceed.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                // The transition is overridden before and after finish, together with
                // FLAG_ACTIVITY_NO_ANIMATION, so the restart shows no animation.
                overridePendingTransition(0, 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                overridePendingTransition(0, 0);
                startActivity(intent);
            }
        });

        dialog.show();
        // The size is set after show, which makes the dialog fill the screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Sends a SELECT_CONTENT event with id as the item name and name as the value. analytics must
     * already be set by initialize.
     */
    public void logSelectContent(String id, String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, id);
        bundle.putString(FirebaseAnalytics.Param.VALUE, name);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Either button, or cancelling the dialog, ends the splash. Accepting also stores
     * "termsagreed" and opens the main activity.
     */
    private void showTermsDialog() {
        final Dialog dialog = new Dialog(ActivitySplash.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.terms);
        TextView linkTerms = dialog.findViewById(R.id.link_terms);
        TextView linkPrivacy = dialog.findViewById(R.id.link_privacy);
        TextView btnOk = dialog.findViewById(R.id.btnOk);
        TextView btnCancel = dialog.findViewById(R.id.btnCancel);
        linkTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.appsite.example/terms.html")));
            }
        });
        linkPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.appsite.example/privacy.html")));
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing the dialog fires the dismiss listener, which finishes the splash. The
                // main activity still starts from the next lines.
                dialog.dismiss();
                Prefs.put(appContext, "termsagreed", true);
                Intent intent = new Intent(appContext, ActivityMain.class);
                startActivity(intent);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        // Runs for every way the dialog closes, including OK and Cancel, so the splash never stays
        // open behind it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }

}
