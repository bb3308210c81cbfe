/*
 * Reuses the post row layout item_shetuanmsg for shared writings, putting wtitle, shetuanname and
 * msgdate into its title, author and content views.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

// 社团美文列表：标题、社团名、日期
public class ShetuanWriteAdapter extends SimpleAdapter {
    public ShetuanWriteAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        super(context, data, R.layout.item_shetuanmsg, new String[]{"wtitle", "shetuanname", "msgdate"},
                new int[]{R.id.tv_title, R.id.tv_netname, R.id.tv_content});
    }
}
