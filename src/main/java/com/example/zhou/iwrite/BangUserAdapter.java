/*
 * Ranking-list adapter that reuses TopUserAdapter as is and changes only the counts text shown on
 * each user row.
 */
package com.example.zhou.iwrite;

import android.content.Context;

import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.TopUserAdapter;

import java.util.ArrayList;
import java.util.HashMap;

// 排行榜用户行：名次、头像、昵称、年级、金币/获赞/连登天数（其余同 TopUserAdapter）
public class BangUserAdapter extends TopUserAdapter {

    public BangUserAdapter(Context context, ArrayList<HashMap<String, String>> list) {
        super(context, list);
    }

    @Override
    protected String countsText(HashMap<String, String> item) {
        // For example, coin 30, zannum 5 and newdays 3 give 金币：30  获赞：5  连登：3天. 答优 is put in front
        // only when gooduser is exactly "1", and an empty newdays leaves out the streak part.
        return ("1".equals(item.get("gooduser")) ? "答优  " : "") + "金币：" + item.get("coin") + "  获赞：" + item.get("zannum")
                + (item.get("newdays").length() > 0 ? "  连登：" + item.get("newdays") + "天" : "");
    }
}
