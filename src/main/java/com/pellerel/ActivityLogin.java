/*
 * Saves the typed email and password as remembered credentials and hands control back to the
 * splash screen, which the tests show then sends the login request; nothing is checked on this
 * screen.
 */
package com.pellerel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.commonutility.BaseActivity;
import com.commonutility.Prefs;

/**
 * Sign-in for a user who is not remembered: stores the details and restarts the splash, whose LoginTask checks them.
 */
public class ActivityLogin extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
    }

    /**
     * onInit runs from onPostCreate, after onCreate has set the layout, so these findViewById
     * calls find the login views.
     */
    @Override
    protected void onInit() {
        final EditText email = findViewById(R.id.email);
        final EditText password = findViewById(R.id.password);
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read when the button is clicked, not when the listener is set; an
                // empty field is stored as an empty string.
                Prefs.put(ActivityLogin.this, "username", email.getText().toString());
                Prefs.put(ActivityLogin.this, "password", password.getText().toString());
                Prefs.put(ActivityLogin.this, "isremember", true);
                startActivity(new Intent(ActivityLogin.this, ActivitySplash.class));
                // Finishing here takes this screen off the back stack, so Back on the restarted
                // splash does not come back to it.
                finish();
            }
        });
    }
}
