/*
 * Binds pending join requests for a group to rows that each have accept and reject buttons. Each
 * item is a HashMap with username, imgurl, userid and an optional state. A row without state shows
 * both buttons enabled. Tapping one marks the row at once with "已通过" or "已拒绝" and sends the
 * request through TalkCenterActivity.httpCall. If the reply is null or contains "fail", the state
 * is removed so the row can be decided again. setGroupid must be called before any tap, because
 * the group id is part of the request URL.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

// 入群申请列表适配器：每行可同意或拒绝
public class GrpPreUserAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<HashMap<String, String>> arrDataList;
    /**
     * Sent as-is in every accept or reject URL. It stays empty until setGroupid is called.
     */
    private String mstr_groupid = "";

    public GrpPreUserAdapter(Context context, ArrayList<HashMap<String, String>> list) {
        mContext = context;
        arrDataList = list;
    }

    public void setGroupid(String groupid) {
        mstr_groupid = groupid;
    }

    @Override
    public int getCount() {
        return arrDataList == null ? 0 : arrDataList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the row's map.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep their old listeners and texts. Every field below is therefore reset
        // on each bind.
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.shetuanpreuser_item, null);
        final HashMap<String, String> item = arrDataList.get(position);
        ((TextView) convertView.findViewById(R.id.tv_netname)).setText(item.get("username"));
        Glide.with(mContext).load(CacheInfoMgr.getUserImgWholeURL(mContext.getResources(), item.get("imgurl"))).asBitmap().fitCenter()
                .placeholder(R.drawable.dd_zaker_user_pre_2x).error(R.drawable.dd_zaker_user_pre_2x)
                .into((ImageView) convertView.findViewById(R.id.img_top_user));
        Button btn_accept = convertView.findViewById(R.id.btn_accept);
        Button btn_reject = convertView.findViewById(R.id.btn_reject);
        String state = item.get("state");
        // For state null, both buttons show "通过"/"拒绝" and are enabled. For "已通过", accept shows
        // "已通过" and reject is hidden. For "已拒绝", reject shows "已拒绝" and accept is hidden.
        btn_accept.setVisibility("已拒绝".equals(state) ? View.INVISIBLE : View.VISIBLE);
        btn_reject.setVisibility("已通过".equals(state) ? View.INVISIBLE : View.VISIBLE);
        // Any non-null state disables both buttons. A row is decided once unless a failure removes
        // the state.
        btn_accept.setEnabled(state == null);
        btn_reject.setEnabled(state == null);
        btn_accept.setText("已通过".equals(state) ? state : "通过");
        btn_reject.setText("已拒绝".equals(state) ? state : "拒绝");
        btn_accept.setOnClickListener(v -> procUser(item, R.string.save_acceptuser_asp, "已通过"));
        btn_reject.setOnClickListener(v -> procUser(item, R.string.save_rejectuser_asp, "已拒绝"));
        return convertView;
    }

    private void procUser(final HashMap<String, String> item, int urlId, String state) {
        // The reply Handler runs on the main looper, so it may change the item and call
        // notifyDataSetChanged.
        TalkCenterActivity.httpCall(mContext.getString(urlId) + "?groupid=" + mstr_groupid + "&username=" + item.get("userid"), null, new Handler(Looper.getMainLooper(), msg -> {
            // Only a null reply or one containing the text "fail" rolls back. Any other reply
            // keeps the marked state.
            if (msg.obj == null || ((String) msg.obj).contains("fail")) {
                item.remove("state");
                notifyDataSetChanged();
                Toast.makeText(mContext, "处理失败，请重试！", Toast.LENGTH_SHORT).show();
            }
            return true;
        }), 0);
        // The row is marked before the reply arrives. procUser runs on the main thread from a
        // click, so the main-looper rollback can only run after these lines. A failure therefore
        // always undoes this put, never the reverse.
        item.put("state", state);
        notifyDataSetChanged();
    }
}
