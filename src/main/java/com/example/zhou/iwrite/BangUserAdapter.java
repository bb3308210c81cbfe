package com.example.zhou.iwrite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

// 排行榜用户行：名次、头像、昵称、年级、金币/获赞/连登天数
public class BangUserAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<HashMap<String, String>> arrDataList;

    public BangUserAdapter(Context context, ArrayList<HashMap<String, String>> list) {
        mContext = context;
        arrDataList = list;
    }

    @Override
    public int getCount() {
        return arrDataList == null ? 0 : arrDataList.size();
    }

    @Override
    public Object getItem(int position) {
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
        HashMap<String, String> item = arrDataList.get(position);
        ((TextView) convertView.findViewById(R.id.tv_rank)).setText("" + (position + 1));
        ((TextView) convertView.findViewById(R.id.tv_username)).setText(item.get("username"));
        ((TextView) convertView.findViewById(R.id.tv_grade)).setText("年级：" + item.get("grade"));
        ((TextView) convertView.findViewById(R.id.tv_counts)).setText(("1".equals(item.get("gooduser")) ? "答优  " : "") + "金币：" + item.get("coin") + "  获赞：" + item.get("zannum")
                + (item.get("newdays").length() > 0 ? "  连登：" + item.get("newdays") + "天" : ""));
        Glide.with(mContext).load(CacheInfoMgr.getUserImgWholeURL(mContext.getResources(), item.get("imgurl"))).asBitmap().fitCenter()
                .placeholder(R.drawable.dd_zaker_user_pre_2x).error(R.drawable.dd_zaker_user_pre_2x)
                .into((ImageView) convertView.findViewById(R.id.img_top_user));
        return convertView;
    }
}
