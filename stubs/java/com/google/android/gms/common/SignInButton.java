// Stand-in for the sign-in library's SignInButton: a plain button labelled for account sign-in, usable in layouts.
package com.google.android.gms.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {

    public static final int SIZE_WIDE = 1;
    public static final int COLOR_DARK = 0;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setText("Sign in with Google");
    }

    /** Every size shows the full label here; the dark scheme gives light text on a dark button. */
    public void setStyle(int buttonSize, int colorScheme) {
        if (colorScheme == COLOR_DARK) {
            setBackgroundColor(0xFF424242);
            setTextColor(Color.WHITE);
        }
    }
}
