/*
 * Adapts a list of help-request maps to item_ask rows. It reuses convertView when given and fills
 * the title, asker, date, reward and answer-count views on every call. A new-answer marker is
 * visible only for items whose state is "change".
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.frag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.zhou.iwrite.R;

import java.util.ArrayList;
import java.util.HashMap;

// 求助列表适配器：标题、求助人、日期、悬赏、回答数，有新回答时标记
public class AskAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<HashMap<String, String>> arrDataList;

    public AskAdapter(Context context, ArrayList<HashMap<String, String>> arrDataList) {
        this.inflater = LayoutInflater.from(context);
        this.arrDataList = arrDataList;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return arrDataList == null ? 0 : arrDataList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the map; callers read row data from their own list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled view is passed; every field below is set each time so
        // reused rows do not show stale values.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_ask, null);
        HashMap<String, String> item = arrDataList.get(position);
        ((TextView) convertView.findViewById(R.id.tv_helptitle)).setText(item.get("helptitle"));
        ((TextView) convertView.findViewById(R.id.tv_helpuser)).setText(item.get("helpuser"));
        ((TextView) convertView.findViewById(R.id.tv_helpdate)).setText(item.get("helpdate"));
        ((TextView) convertView.findViewById(R.id.tv_score)).setText(item.get("score"));
        ((TextView) convertView.findViewById(R.id.tv_answernum)).setText("回答：" + item.get("answernum"));
        // Calling equals on the literal means a missing state hides the marker instead of
        // throwing.
        convertView.findViewById(R.id.tv_newtip).setVisibility("change".equals(item.get("state")) ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
