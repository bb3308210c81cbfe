package com.bigkoo.convenientbanner.holder;

import android.view.View;

// Stand-in for com.bigkoo:convenientbanner's CBViewHolderCreator.
public interface CBViewHolderCreator {
    Holder createHolder(View itemView);
    int getLayoutId();
}
