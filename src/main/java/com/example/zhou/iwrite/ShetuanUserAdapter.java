/*
 * Binds member maps to item_shetuanuser and replaces SimpleAdapter's image binding with a Glide
 * load of the avatar URL. Also maps a level string to the member's role name.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

// 社团成员列表：头像、昵称、身份、签到数；及成员级别的名称
public class ShetuanUserAdapter extends SimpleAdapter {
    private final Context mContext;

    public ShetuanUserAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        super(context, data, R.layout.item_shetuanuser, new String[]{"imgurl", "netname", "state", "qiandao"},
                new int[]{R.id.img_top_user, R.id.tv_netname, R.id.tv_state, R.id.tv_qiandao});
        mContext = context;
    }

    @Override
    public void setViewImage(ImageView v, String value) {
        Glide.with(mContext).load(CacheInfoMgr.getUserImgWholeURL(mContext.getResources(), value)).asBitmap().fitCenter()
                .placeholder(R.drawable.dd_zaker_user_pre_2x).error(R.drawable.dd_zaker_user_pre_2x).into(v);
    }

    public static String getShetuanUserState(String level) {
        // Levels 4 to 1 give leader, deputy, member and pending; any other string gives 非成员.
        switch (level) {
            case "4": return "团长";
            case "3": return "副团长";
            case "2": return "成员";
            case "1": return "待批准";
            default: return "非成员";
        }
    }
}
