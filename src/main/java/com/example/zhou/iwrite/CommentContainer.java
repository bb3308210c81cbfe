/*
 * Turns a shared list of comment maps into one tappable text row per item inside the given
 * LinearLayout, and reports taps by position. The list is held by reference, so the owner edits it
 * and then calls notifyDataSetChanged, which drops every row and rebuilds them all.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

// Comment rows of an article, inflated into a LinearLayout (it sits inside a ScrollView).
public class CommentContainer {

    public interface OnItemClickListener {
        void onClick(int index);
    }

    private Context mContext;
    private LinearLayout mContainer;
    private ArrayList<HashMap<String, String>> mItems;
    private OnItemClickListener mListener;

    public CommentContainer(Context context, LinearLayout container, ArrayList<HashMap<String, String>> items) {
        mContext = context;
        mContainer = container;
        mItems = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void notifyDataSetChanged() {
        mContainer.removeAllViews();
        for (int i = 0; i < mItems.size(); i++) {
            // A final copy, so each row's handler reports its own position as of this rebuild.
            final int index = i;
            // The platform's simple_list_item_1 has a TextView root. Passing the parent with
            // attach set to false applies the parent's layout params before addView.
            TextView row = (TextView) LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, mContainer, false);
            row.setText(mItems.get(i).get("comment"));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.onClick(index);
                }
            });
            mContainer.addView(row);
        }
    }
}
