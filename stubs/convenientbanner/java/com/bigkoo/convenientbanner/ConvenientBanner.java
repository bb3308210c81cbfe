/*
 * Pages turn through a horizontal RecyclerView with snap scrolling.
 */
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;

import java.util.List;

// Stand-in for com.bigkoo:convenientbanner: a paging RecyclerView that shows pages through holders and turns them.
public class ConvenientBanner<T> extends RecyclerView {
    public enum PageIndicatorAlign { ALIGN_PARENT_LEFT, ALIGN_PARENT_RIGHT, CENTER_HORIZONTAL }

    private OnItemClickListener listener;
    private long turnMs;
    private final Runnable turn = new Runnable() {
        public void run() {
            int n = getAdapter() == null ? 0 : getAdapter().getItemCount();
            if (n > 1)
                smoothScrollToPosition((((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition() + 1) % n);
            postDelayed(this, turnMs);
        }
    };

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false));
        new PagerSnapHelper().attachToRecyclerView(this);
    }

    public ConvenientBanner<T> startTurning(long ms) {
        turnMs = ms;
        removeCallbacks(turn);
        postDelayed(turn, ms);
        return this;
    }

    public ConvenientBanner<T> setPages(final CBViewHolderCreator creator, final List<T> pages) {
        setAdapter(new Adapter<Holder<T>>() {
            public Holder<T> onCreateViewHolder(ViewGroup parent, int type) {
                return creator.createHolder(LayoutInflater.from(parent.getContext()).inflate(creator.getLayoutId(), parent, false));
            }

            public void onBindViewHolder(Holder<T> holder, int position) {
                holder.updateUI(pages.get(position));
                holder.itemView.setOnClickListener(v -> {
                    if (listener != null) listener.onItemClick(position);
                });
            }

            public int getItemCount() {
                return pages.size();
            }
        });
        return this;
    }

    /**
     * These two setters ignore their arguments, so this stub draws no page indicator, unlike the
     * library, which shows dots for the pages.
     */
    public ConvenientBanner<T> setPageIndicator(int[] dotIds) {
        return this;
    }

    public ConvenientBanner<T> setPageIndicatorAlign(PageIndicatorAlign align) {
        return this;
    }

    public ConvenientBanner<T> setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }
}
