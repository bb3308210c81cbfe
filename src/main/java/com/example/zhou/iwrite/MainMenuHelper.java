/*
 * Builds a popup menu for the main activity and acts on the chosen item. Page items broadcast an
 * index for a receiver to switch pages. The other items open the privacy page through an
 * ACTION_VIEW intent, toggle the ad SDK's personalisation setting, or collect feedback text in a
 * dialog and post it from a background thread.
 */
package com.example.zhou.iwrite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.example.zhou.iwrite.config.AdMgrHelper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// The main screen's menu: switch page, privacy page, personalised ads, feedback
public class MainMenuHelper {

    /**
     * The array index doubles as menu item id and order, so page ids run from 0 to 4. The fixed
     * ids below must stay at or above the array length, or a click on them would be read as a page
     * switch.
     */
    private static final String[] PAGE_NAMES = {"文库", "众藏", "问答", "榜单", "我的"};
    private static final int MENU_PRIVACY = 10;
    private static final int MENU_PERSONAL_AD = 11;
    private static final int MENU_FEEDBACK = 12;

    private Activity mActivity;

    public MainMenuHelper(Activity activity) {
        mActivity = activity;
    }

    public void showMainMenu(View anchor) {
        PopupMenu popup = new PopupMenu(mActivity, anchor);
        for (int i = 0; i < PAGE_NAMES.length; i++)
            popup.getMenu().add(0, i, i, PAGE_NAMES[i]);
        popup.getMenu().add(0, MENU_PRIVACY, MENU_PRIVACY, "隐私说明");
        // The label is worked out when the menu is built, so it reflects the setting at that
        // moment.
        popup.getMenu().add(0, MENU_PERSONAL_AD, MENU_PERSONAL_AD,
                AdMgrHelper.ifGDTPersoSetOpen(mActivity) ? "关闭个性化推荐" : "打开个性化推荐");
        popup.getMenu().add(0, MENU_FEEDBACK, MENU_FEEDBACK, "意见反馈");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int nId = item.getItemId();
                // Any id below the page count is a page; e.g. choosing "榜单" has id 3, so PAGE_IDX
                // 3 is broadcast.
                if (nId < PAGE_NAMES.length) {
                    Intent intent = new Intent("com.example.zhou.iwrite.CHGMAINPAGE");
                    intent.putExtra("PAGE_IDX", nId);
                    mActivity.sendBroadcast(intent);
                } else if (nId == MENU_PRIVACY) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(mActivity.getResources().getString(R.string.yssm_html)));
                    mActivity.startActivity(intent);
                } else if (nId == MENU_PERSONAL_AD) {
                    // Reads the current setting again at click time and flips it.
                    if (AdMgrHelper.ifGDTPersoSetOpen(mActivity)) AdMgrHelper.closeGDTPersonSet(mActivity);
                    else AdMgrHelper.openGDTPersonSet(mActivity);
                } else if (nId == MENU_FEEDBACK) {
                    showFeedbackDlg();
                }
                return true;
            }
        });
        popup.show();
    }

    private void showFeedbackDlg() {
        final EditText et_feed = new EditText(mActivity);
        new AlertDialog.Builder(mActivity).setTitle("意见反馈").setView(et_feed)
                .setPositiveButton("提交", (dialog, which) -> {
                    String strContent = et_feed.getText().toString().trim();
                    // Blank or whitespace-only input shows a toast and returns, and the dialog
                    // still closes because the positive button dismisses it.
                    if (strContent.length() <= 0) {
                        Toast.makeText(mActivity, "请输入反馈内容", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    sendFeedback(strContent);
                })
                .setNegativeButton("取消", null).show();
    }

    private void sendFeedback(final String strContent) {
        SharedPreferences sp = mActivity.getSharedPreferences(mActivity.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        // Preferences and resources are read on the calling thread before the worker starts, and
        // the user name falls back to an empty string when none is stored.
        final String strUserName = sp.getString(mActivity.getResources().getString(R.string.user_key), "");
        final String strPostUrl = mActivity.getResources().getString(R.string.savefeed_back_asp);
        new Thread() {
            @Override
            public void run() {
                // Each submission builds a new client with 15-second connect and read limits. The
                // call runs off the main thread because execute blocks.
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS).build();
                FormBody body = new FormBody.Builder().add("username", strUserName)
                        .add("title", "意见反馈").add("content", strContent).build();
                Call call = client.newCall(new Request.Builder().post(body).url(strPostUrl).build());
                try {
                    Response response = call.execute();
                    // The trimmed reply is only logged and an IOException is only printed, so
                    // nothing is shown to the user either way.
                    Log.i("main-feedback", response.body().string().trim());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
