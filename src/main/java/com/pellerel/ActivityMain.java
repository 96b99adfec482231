package com.pellerel;

import com.commonutility.BaseActivity;

/**
 * Where a signed-in user lands.
 */
public class ActivityMain extends BaseActivity {

    @Override
    protected void onInit() {
    }
}
