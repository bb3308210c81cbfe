/*
 * Rebuilds a LinearLayout from a list of string maps. Each notifyDataSetChanged call clears the
 * layout and adds one padded TextView per entry, showing its title and showtip on two lines. Taps
 * report the entry's index to the current listener. The list is held by reference, so callers
 * change it and then call notifyDataSetChanged to redraw.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

// Fills a LinearLayout with one row per journal article (title, showtip) and reports the tapped row.
public class QikanContainer {
    private final Context mContext;
    private final LinearLayout mLayout;
    private final ArrayList<HashMap<String, String>> mlst_Data;
    private OnItemClickListener mListener;

    public QikanContainer(Context context, LinearLayout layout, ArrayList<HashMap<String, String>> data) {
        mContext = context;
        mLayout = layout;
        mlst_Data = data;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void notifyDataSetChanged() {
        mLayout.removeAllViews();
        for (int i = 0; i < mlst_Data.size(); i++) {
            // Copy of the loop index captured by the click lambda, so each row reports its own
            // position.
            final int pos = i;
            TextView tv = new TextView(mContext);
            tv.setPadding(16, 16, 16, 16);
            tv.setText(mlst_Data.get(i).get("title") + "\n" + mlst_Data.get(i).get("showtip"));
            tv.setOnClickListener(v -> {
                // The listener is read at tap time, so it may be set after the rows are built.
                if (mListener != null)
                    mListener.onClick(pos);
            });
            mLayout.addView(tv);
        }
    }

    public interface OnItemClickListener {
        void onClick(int pos);
    }
}
