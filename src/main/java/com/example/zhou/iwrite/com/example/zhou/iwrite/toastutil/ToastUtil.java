/*
 * Builds a short Toast whose whole view is a plain TextView, optionally recolours it, then shows
 * it. Short must be called first: setToastBackground and show use the fields it sets, and before
 * that call they are null.
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

// A short Toast with its own text colour and background.
public class ToastUtil {
    private Toast toast;
    private TextView text;

    public ToastUtil Short(Context context, String message) {
        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        text = new TextView(context);
        text.setText(message);
        // Replaces the standard toast look, so the colour and background set later are the only
        // styling.
        toast.setView(text);
        return this;
    }

    public ToastUtil setToastBackground(int textColor, int background) {
        text.setTextColor(textColor);
        text.setBackgroundResource(background);
        return this;
    }

    public void show() {
        toast.show();
    }
}
