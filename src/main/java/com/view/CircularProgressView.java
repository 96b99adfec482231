package com.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * An indeterminate circular spinner.
 */
public class CircularProgressView extends ProgressBar {

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the spinner going. */
    public void startAnimation() {
        setIndeterminate(true);
    }
}
