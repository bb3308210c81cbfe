/*
 * Binds a list of string maps to ranked user rows: the rank comes from the position, and the name,
 * grade, counts and avatar come from the map keys. getView reuses convertView and sets every field
 * each time, so a recycled row never keeps an older user's values. For rows whose USERTYPE is
 * TYPE_SCARE, countsText adds how far the asks and answers have grown past the values stored under
 * the "local" keys.
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.frag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.R;

import java.util.ArrayList;
import java.util.HashMap;

// 用户列表行：头像、昵称、年级、积分/提问/回答/粉丝；关注列表(TYPE_SCARE)显示提问、回答比上次多出的数目
public class TopUserAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Held by reference, so the caller's later edits show up once it calls notifyDataSetChanged. A
     * null list gives a count of 0, so getView is then never called.
     */
    private final ArrayList<HashMap<String, String>> arrDataList;

    public TopUserAdapter(Context context, ArrayList<HashMap<String, String>> list) {
        mContext = context;
        arrDataList = list;
    }

    @Override
    public int getCount() {
        return arrDataList == null ? 0 : arrDataList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the row's map; a caller that needs the data must index
        // the list itself.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_topuser, null);
        // A missing key reads as null, and string concatenation prints it as "null", e.g.
        // "年级：null".
        HashMap<String, String> item = arrDataList.get(position);
        ((TextView) convertView.findViewById(R.id.tv_rank)).setText("" + (position + 1));
        ((TextView) convertView.findViewById(R.id.tv_username)).setText(item.get("username"));
        ((TextView) convertView.findViewById(R.id.tv_grade)).setText("年级：" + item.get("grade"));
        ((TextView) convertView.findViewById(R.id.tv_counts)).setText(countsText(item));
        Glide.with(mContext).load(CacheInfoMgr.getUserImgWholeURL(mContext.getResources(), item.get("imgurl"))).asBitmap().fitCenter()
                .placeholder(R.drawable.dd_zaker_user_pre_2x).error(R.drawable.dd_zaker_user_pre_2x)
                .into((ImageView) convertView.findViewById(R.id.img_top_user));
        return convertView;
    }

    /** The row's counts; the follow list (TYPE_SCARE) adds the growth of asks and answers. */
    protected String countsText(HashMap<String, String> item) {
        // Any other or absent USERTYPE gives the plain counts with no growth marks.
        boolean scare = "TYPE_SCARE".equals(item.get("USERTYPE"));
        // Example: asknum "12" and localasknum "9" on a TYPE_SCARE row give "提问：12(+3)".
        return "积分：" + item.get("score")
                + "  提问：" + item.get("asknum") + (scare ? growth(item, "asknum") : "")
                + "  回答：" + item.get("answernum") + (scare ? growth(item, "answernum") : "")
                + "  粉丝：" + item.get("fansnum");
    }

    private String growth(HashMap<String, String> item, String key) {
        // Only growth above zero is shown; an equal or smaller current value adds nothing.
        int more = CacheInfoMgr.parse2Int(item.get(key)) - CacheInfoMgr.parse2Int(item.get("local" + key));
        return more > 0 ? "(+" + more + ")" : "";
    }
}
