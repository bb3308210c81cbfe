/*
 * Shows the "me" page: net name, score, star row and avatar, plus buttons that open other
 * activities with extras built from the cached user data. When the page is both visible and
 * resumed, it stores the current counts from CacheInfoMgr in shared preferences and refreshes the
 * user info. Both onResume and setUserVisibleHint take that path because inside a pager the
 * fragment can be resumed while hidden, or become visible while already resumed.
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.frag;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.ConFansListActivity;
import com.example.zhou.iwrite.PushListActivity;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.RegUserActivity;
import com.example.zhou.iwrite.ScoreShop.ScoreShopUtil;
import com.example.zhou.iwrite.TalkCenterActivity;
import com.example.zhou.iwrite.UserScoreActivity;

// 我的（第5页）：个人资料、关注和粉丝、投稿和初稿、积分商城、群聊
public class FragUserClass extends Fragment implements View.OnClickListener
{
    /**
     * Set in onCreateView; showUserInfo and onClick look up views through it, so neither may run
     * before the view exists.
     */
    private View mv_root;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mv_root = inflater.inflate(R.layout.fragment_user, null);
        // Every id here must exist in fragment_user, or findViewById returns null and
        // setOnClickListener throws. An id added here without its own branch in onClick falls into
        // the last else and opens the talk center.
        int[] ids = {R.id.layout_userinfo, R.id.btn_scare, R.id.btn_fans, R.id.btn_mypush, R.id.btn_chugao, R.id.btn_shop, R.id.btn_talkcenter};
        for (int id : ids)
            mv_root.findViewById(id).setOnClickListener(this);
        return mv_root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The counts are saved only while the page is shown, but the info is refreshed on every
        // resume.
        if (getUserVisibleHint())
            saveTipCounts();
        showUserInfo();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A hint that arrives before the fragment is resumed, possibly before mv_root is set, is
        // skipped; onResume handles that case later.
        if (isVisibleToUser && isResumed()) {
            saveTipCounts();
            showUserInfo();
        }
    }

    /**
     * apply writes the preferences in the background, under keys taken from string resources.
     */
    private void saveTipCounts() {//看过了，清除红点
        CacheInfoMgr cim = CacheInfoMgr.Instance();
        getActivity().getSharedPreferences(getString(R.string.config_file), Context.MODE_PRIVATE).edit()
                .putInt(getString(R.string.user_fans_count), cim.getFansCount())
                .putInt(getString(R.string.user_scareinfo_count), cim.getScareInfoCount())
                .putInt(getString(R.string.push_cmt_count), cim.getCmtCount())
                .putInt(getString(R.string.talk_msg_count), cim.getTalkMsgCount())
                .apply();
    }

    private void showUserInfo() {
        Context ctx = getActivity();
        // An empty net name stands for an unregistered user, who sees the register prompt in place
        // of a name.
        String name = CacheInfoMgr.getLocalUserNetName(ctx);
        ((TextView) mv_root.findViewById(R.id.tv_netname)).setText(name.length() > 0 ? name : "未注册，点击注册");
        ((TextView) mv_root.findViewById(R.id.tv_score)).setText("积分：" + ScoreShopUtil.getCurScore(ctx));
        // The star row is built from the answer score held in the CacheInfoMgr instance.
        ScoreShopUtil.refreshStarSignUI(ctx, (LinearLayout) mv_root.findViewById(R.id.layout_stars), CacheInfoMgr.Instance().getAnswerScore());
        // The same default picture serves as placeholder and as error image, so a missing or
        // failed avatar still shows something.
        Glide.with(ctx).load(CacheInfoMgr.getUserImgWholeURL(getResources(), CacheInfoMgr.Instance().getUserServImgPath(ctx)))
                .asBitmap().placeholder(R.drawable.dd_zaker_user_pre_2x).error(R.drawable.dd_zaker_user_pre_2x)
                .into((ImageView) mv_root.findViewById(R.id.iv_user_img));
    }

    @Override
    public void onClick(View v) {
        Context ctx = getActivity();
        // Read once and used by the registration and push-list branches.
        String uid = CacheInfoMgr.getLocalUserId(ctx);
        Intent it;
        int id = v.getId();
        if (id == R.id.layout_userinfo) {
            it = new Intent(ctx, RegUserActivity.class);
            // An unregistered user, one with an empty net name, gets an empty userid instead of
            // the local id.
            it.putExtra("userid", CacheInfoMgr.getLocalUserNetName(ctx).length() > 0 ? uid : "");
            it.putExtra("serrealname", CacheInfoMgr.Instance().getServRealName());
            it.putExtra("serrealday", CacheInfoMgr.Instance().getServRealDay());
        } else if (id == R.id.btn_scare || id == R.id.btn_fans) {
            it = new Intent(ctx, ConFansListActivity.class);
            // The button's own label becomes the title, so these ids must be TextViews or
            // subclasses such as Button, or the cast throws.
            it.putExtra(getString(R.string.key_title), ((TextView) v).getText().toString());
        } else if (id == R.id.btn_mypush || id == R.id.btn_chugao) {
            it = new Intent(ctx, PushListActivity.class);
            it.putExtra("TITLE", ((TextView) v).getText().toString());
            // The link is the resource prefix with the user id appended, e.g. a prefix ending in
            // "?uid=" and uid "42" give that prefix followed by "42".
            it.putExtra("LINK", getString(id == R.id.btn_mypush ? R.string.get_mypush_asp : R.string.get_mychugao_asp) + uid);
        } else if (id == R.id.btn_shop) {
            it = new Intent(ctx, UserScoreActivity.class);
        } else {
            it = new Intent(ctx, TalkCenterActivity.class);
            it.putExtra(getString(R.string.talk_cennter_type), getString(R.string.talk_type_all));
        }
        startActivity(it);
    }
}
