package com.bigkoo.convenientbanner.listener;

// Stand-in for com.bigkoo:convenientbanner's page click listener.
public interface OnItemClickListener {
    void onItemClick(int position);
}
