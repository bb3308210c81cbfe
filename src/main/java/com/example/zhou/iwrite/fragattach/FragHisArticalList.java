/*
 * Lists articles from the reading history kept through CacheInfoMgr, and opens a tapped one in the
 * screen that suits its address. load_htmlContent runs when the view is created and on each
 * pull-to-refresh. It turns each saved "title+address" string into a row map for WriteListAdapter,
 * newest first. A tap passes the row's name and address to showWrite, which chooses
 * WebContributeAcitvity, WebContentActivity or ContentActivity by the substrings the address
 * contains.
 */
package com.example.zhou.iwrite.fragattach;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.ContentActivity;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.VpSwipeRefreshLayout;
import com.example.zhou.iwrite.WebContentActivity;
import com.example.zhou.iwrite.WebContributeAcitvity;
import com.example.zhou.iwrite.WriteListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

// 历史列表
public class FragHisArticalList extends Fragment {

    private ListView lv_push_article;
    private WriteListAdapter ma_loadAdapter;
    private ArrayList<Map<String,String>> mlst_LoadData;
    private VpSwipeRefreshLayout swipe_layout;
    private static final String LINK ="LINK";
    private static final String TITLE ="TITLE";
    /**
     * Upper limit on the history entries read per load.
     */
    private static final int MAX_HISTORY_ROWS = 300;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // 初始化View
        View v = inflater.inflate(R.layout.fragment_writenature, null);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init_UI(view);
        load_htmlContent();
    }

    private void init_UI(View view) {
        swipe_layout = view.findViewById(R.id.swipe_layout);
        lv_push_article = view.findViewById(R.id.lv_push_article);
        // load_htmlContent runs on the main thread and returns before setRefreshing(false), so the
        // spinner is hidden almost at once.
        swipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 刷新中
                swipe_layout.setRefreshing(true);
                load_htmlContent();
                // 刷新完毕
                swipe_layout.setRefreshing(false);
            }
        });
        lv_push_article.setOnItemClickListener(new AdapterView.OnItemClickListener() {   //设置点击文章条目的监听器
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mlst_LoadData != null && position < mlst_LoadData.size()) {
                    if (position < mlst_LoadData.size() && position >= 0) {
                        Map<String ,String> item = mlst_LoadData.get(position);
                        String name = item.get("name");
                        String subtype = item.get("subtype");
                        // subtype holds the saved address, which showWrite uses to choose the
                        // target screen.
                        showWrite(name, subtype);
                    }
                }
            }
        });
        // 初始化列表数据
        mlst_LoadData = new ArrayList<>();
        ma_loadAdapter = new WriteListAdapter(getContext(), mlst_LoadData);
        lv_push_article.setAdapter(ma_loadAdapter);
    }

    private void load_htmlContent() {
        // A LinkedHashSet keeps the read order and drops repeated strings, so an entry saved twice
        // appears once.
        Set<String> set = new LinkedHashSet<>();
        int iSize = CacheInfoMgr.Instance().getHistoryArticalsfromDB(getActivity(), set, MAX_HISTORY_ROWS);
        // With no history, the current rows stay on screen and are not cleared.
        if (set.size() <= 0) return;

        mlst_LoadData.clear();
        for (String strTitle:set) {
            // The split is at the last +, so a title may contain + but the address may not.
            // Example: "A+B+show.asp?id=7" gives title "A+B" and address "show.asp?id=7"; a string
            // with no + is skipped.
            int index = strTitle.lastIndexOf("+");
            if (index != -1) {
                String title = strTitle.substring(0, index);
                String address = strTitle.substring(index+1);
                Map<String,String> item = new HashMap<>();
                item.put("title", title);
                item.put("subtype", address);
                item.put("name", title);
                // Fields that history does not supply are set to empty strings instead of being
                // left absent.
                item.put("wordnum", "");
                item.put("grade", "");
                item.put("maintype", "");
                item.put("filelink", "");
                // Inserting at index 0 reverses the read order, so the last entry read is shown at
                // the top.
                mlst_LoadData.add(0, item);
            }
        }
        ma_loadAdapter.notifyDataSetChanged();
        // Called after the list is built, passing the count returned by the read.
        CacheInfoMgr.Instance().removeHistoryArticalfromDB(getActivity(), iSize);
    }

    private void showWrite(String name, String web_addr) {
        // The contribute addresses are tested first, so an address that also contains the
        // showwrite address opens the contribute screen.
        if (web_addr.contains(getResources().getString(R.string.get_contribute_write_asp)) ||
                web_addr.contains(getResources().getString(R.string.get_contribute_write_asp9))) {
            Intent intent = new Intent(getActivity(), WebContributeAcitvity.class);
            intent.putExtra(LINK, web_addr);
            intent.putExtra(TITLE, name);
            startActivity(intent);
        }
        else if (web_addr.contains(getResources().getString(R.string.get_showwrite_asp))) {
            Intent intent = new Intent(getActivity(), WebContentActivity.class);
            intent.putExtra(LINK, web_addr);
            intent.putExtra(TITLE, name);
            startActivity(intent);
        } else {
            // Any other address is passed as the subtype extra, together with the name, under keys
            // taken from string resources rather than LINK and TITLE.
            Intent intent = new Intent(getActivity(), ContentActivity.class);
            intent.putExtra(getResources().getString(R.string.write_name), name);
            intent.putExtra(getResources().getString(R.string.write_subtype), web_addr);
            startActivity(intent);
        }
    }
}
