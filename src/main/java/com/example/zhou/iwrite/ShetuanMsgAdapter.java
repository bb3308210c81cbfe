/*
 * Binds post maps to item_shetuanmsg through SimpleAdapter and adds a delete button to each row,
 * shown only when the user level is "3" or "4". A tap on it passes the row's msgid to the
 * registered listener. Level and listener are read when rows are drawn or tapped, so they can be
 * set after construction.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

// 社团帖子列表：标题、作者、内容、回复数；团长、副团长可删除帖子
public class ShetuanMsgAdapter extends SimpleAdapter {
    public interface OnItemDelClickListener {
        void onDelClick(String msgId);
    }

    /**
     * The same list given to SimpleAdapter, kept to look up the msgid of a row.
     */
    private final ArrayList<HashMap<String, String>> arrDataList;
    private String mstr_UserLevel;
    private OnItemDelClickListener mDelListener;

    public ShetuanMsgAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        super(context, data, R.layout.item_shetuanmsg, new String[]{"title", "netname", "content", "good"},
                new int[]{R.id.tv_title, R.id.tv_netname, R.id.tv_content, R.id.tv_good});
        arrDataList = data;
    }

    public void setGroupid(String groupid) {
    }

    public void setUserLevel(String level) {
        mstr_UserLevel = level;
    }

    public void setOnItemDelClickListener(OnItemDelClickListener listener) {
        mDelListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        View btn_del = view.findViewById(R.id.btn_del);
        // Set on every call because recycled views keep their last visibility; a null level counts
        // as no right to delete.
        btn_del.setVisibility("3".equals(mstr_UserLevel) || "4".equals(mstr_UserLevel) ? View.VISIBLE : View.GONE);
        btn_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDelListener != null)
                    mDelListener.onDelClick(arrDataList.get(position).get("msgid"));
            }
        });
        return view;
    }
}
