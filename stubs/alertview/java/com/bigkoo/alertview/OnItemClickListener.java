package com.bigkoo.alertview;

// Stand-in for com.bigkoo:alertview's OnItemClickListener.
public interface OnItemClickListener {
    void onItemClick(Object o, int position);
}
