/*
 * Adds one single-line, end-ellipsized TextView per string and lets the ViewFlipper cycle through
 * them; a click reports the item's index and its view to the listener.
 */
package com.example.zhou.iwrite.marqueeview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.List;

// A ViewFlipper that flips through one line of text per item (API of sunfusheng's MarqueeView).
public class MarqueeView extends ViewFlipper {
    private OnItemClickListener listener;

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void startWithList(List<String> texts) {
        // Clearing first makes a second call replace the items instead of appending to them.
        removeAllViews();
        for (int i = 0; i < texts.size(); i++) {
            // Each click handler captures its own index, e.g. the third string reports 2.
            final int position = i;
            final TextView tv = new TextView(getContext());
            tv.setText(texts.get(i));
            tv.setSingleLine();
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setOnClickListener(v -> {
                // The listener is read at click time, so it may be set before or after
                // startWithList.
                if (listener != null) listener.onItemClick(position, tv);
            });
            addView(tv);
        }
        // One item stays still and an empty list adds no child; flipping starts only from two
        // items up.
        if (texts.size() > 1)
            startFlipping();
    }

    public interface OnItemClickListener {
        void onItemClick(int position, TextView textView);
    }
}
