package com.commonutility;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: each sets up its views in onInit(), which runs once its onCreate is done.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected abstract void onInit();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onInit();
    }
}
