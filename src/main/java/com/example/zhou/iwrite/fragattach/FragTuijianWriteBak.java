/*
 * Builds a writing-recommendation page with three parts: the three newest shared articles, a pager
 * of per-unit child fragments for the selected grade, and buttons that open other screens. On view
 * creation, init_UI binds every view to this fragment's onClick, showContent polls each second
 * until the local database is ready, and reload_Content starts a background HTTP GET. The download
 * thread reports back through FragTuijianHandler using a message code; the handler updates views
 * only while mb_isActivityRun is true. Picking a grade in the bottom dialog saves it to
 * SharedPreferences and rebuilds the pager pages from a SQLite row count.
 */
package com.example.zhou.iwrite.fragattach;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.ChengyYuActivity;
import com.example.zhou.iwrite.ContributeActivity;
import com.example.zhou.iwrite.HisArticalListActivity;
import com.example.zhou.iwrite.PushArticalActivity;
import com.example.zhou.iwrite.QikanActivity;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.ReadmeanListActivity;
import com.example.zhou.iwrite.RegUserActivity;
import com.example.zhou.iwrite.ShareContentActivity;
import com.example.zhou.iwrite.ShareListActivity;
import com.example.zhou.iwrite.ShareMerterialActivity;
import com.example.zhou.iwrite.ShetuanActivity;
import com.example.zhou.iwrite.TagView.TagContainerLayout;
import com.example.zhou.iwrite.TagView.TagView;
import com.example.zhou.iwrite.TopUserInfoActivity;
import com.example.zhou.iwrite.UnitHelper;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * All clickable views in the layout and the grade dialog route through the single onClick below,
 * which dispatches on view id.
 */
public class FragTuijianWriteBak extends Fragment implements View.OnClickListener {
    /*****************************************************************************
     * 推荐写作
     * 三个最新分享，
     * 分单元：四年级上册，等
     ***************************************************************************/
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null root the inflated layout gets no parent LayoutParams here; the fragment
        // manager attaches the returned view to its container.
        return inflater.inflate(R.layout.fragment_tuijianwrite,null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The order matters: the flag and msgHandler must exist before reload_Content starts the
        // download thread, and init_UI must bind tv_tipinfo and the pager before showContent uses
        // them.
        super.onViewCreated(view, savedInstanceState);
        if(view != null) {
            thisView = view;
            mb_isActivityRun = true;
            msgHandler = new FragTuijianHandler(this);
            lstKeys =  new ArrayList<>();
            init_UI(view);
            showContent();
            reload_Content();
        }
    }

    /**
     * Resets each of the three share slots to a loading placeholder and clears the title and user
     * tags, so a user tap before data arrives gives a null tag and showUserInfo returns without
     * acting.
     */
    private void startLoad() {
        for (int i = 0; i < TV_TITLE_ID.length; i++) {
            ((TextView) thisView.findViewById(TV_TITLE_ID[i])).setText("正在加载中...");
            thisView.findViewById(TV_TITLE_ID[i]).setTag(null);
            ((TextView) thisView.findViewById(TV_USER_ID[i])).setText("");
            thisView.findViewById(TV_USER_ID[i]).setTag(null);
            ((TextView) thisView.findViewById(TV_TYPE_ID[i])).setText("");
        }
        // Shows the pull-to-refresh spinner; endLoad hides it again when the handler receives
        // either the success or the failure code.
        if(vpswipe_layout != null) vpswipe_layout.setRefreshing(true);
    }

    private void endLoad() {
        if(vpswipe_layout != null) vpswipe_layout.setRefreshing(false);
    }

    // Entries are separated by WRITE_FLIT_KEY; only the first TV_TITLE_ID.length entries are shown
    private  void  showShareList(String strContent){
        // Worked example: "a<br>b<br>c" gives nTag 1, shows "a", leaves "b<br>c", shows "b",
        // leaves "c", where indexOf returns -1 and the loop ends. Only entries followed by a
        // separator are shown, and slots beyond the entry count keep the loading text set by
        // startLoad.
        if(strContent != null && strContent.length() > 0){
            int nIdx = 0;
            int nTag = strContent.indexOf(WRITE_FLIT_KEY);
            while(nTag >= 0 && strContent.length() > 0 && nIdx < TV_TITLE_ID.length){
                String strSubContent = strContent.substring(0,nTag);
                strContent = strContent.substring(nTag + WRITE_FLIT_KEY.length());
                // Each entry is parsed by CacheInfoMgr.getValueByKey. The title is shown, and the
                // file link is stored as the title view's tag so that doButtonClicks can hand it
                // to showShareContent when the title is tapped.
                String strtitle = CacheInfoMgr.getValueByKey(strSubContent,"title");
                ((TextView)thisView.findViewById(TV_TITLE_ID[nIdx])).setText(strtitle);
                String strlink = CacheInfoMgr.getValueByKey(strSubContent,"filelink");
                thisView.findViewById(TV_TITLE_ID[nIdx]).setTag(strlink);
                // The "zan" value is shown with a likes prefix in the type slot.
                String strgood = CacheInfoMgr.getValueByKey(strSubContent,"zan");
                ((TextView) thisView.findViewById(TV_TYPE_ID[nIdx])).setText("赞：" + strgood);

                String strnetname = CacheInfoMgr.getValueByKey(strSubContent,"netname");
                ((TextView) thisView.findViewById(TV_USER_ID[nIdx])).setText(strnetname);
                // The username is kept as the user view's tag; showUserInfo later checks it for
                // "ZWB" and compares it with the local user id.
                String strUserId = CacheInfoMgr.getValueByKey(strSubContent,"username");
                thisView.findViewById(TV_USER_ID[nIdx]).setTag(strUserId);


                nIdx++;
                nTag = strContent.indexOf(WRITE_FLIT_KEY);
            }

        }
    }

    /**
     * The requested file name is "SHARE", then today's date as yyyy-MM-dd, then ".html", so there
     * is one name per calendar day. HTML_CREATE_OVER is passed as both the success and the failure
     * code, so the handler calls reload_Content whatever the request returns.
     */
    private void create_htmlContent(){
        SimpleDateFormat simaDate = new SimpleDateFormat("yyyy-MM-dd");
        String strTime = simaDate.format(new Date());
        String strUrl = getResources().getString(R.string.create_sharetitlelist_asp);
        strUrl += "?filename=" + "SHARE" + strTime + ".html";

        DownLoad_Link_Html_Msg(strUrl,HTML_CREATE_OVER,HTML_CREATE_OVER);
    }

    private void reload_Content() {
        startLoad();
        // The response goes to MSG_LOAD_OK with the trimmed body, or to MSG_LOAD_NOK on a
        // non-success status or an IOException.
        String strUrl = getResources().getString(R.string.get_sharetitlelist_asp);
        DownLoad_Link_Html_Msg(strUrl,MSG_LOAD_OK,MSG_LOAD_NOK);
    }

    private void init_UI(View currview){
        btn_sharemore = currview.findViewById(R.id.btn_sharemore);
        btn_refresh = currview.findViewById(R.id.btn_refresh);
        vpswipe_layout = currview.findViewById(R.id.vpswipe_layout);
        for (int i = 0; i < TV_TITLE_ID.length; i++) {
            // Title text is auto-sized between 14 and 20, as passed to
            // CacheInfoMgr.setTextAutoSize. Each title and user view then gets this fragment as
            // its listener so that doButtonClicks can handle it.
            CacheInfoMgr.setTextAutoSize(((TextView)currview.findViewById(TV_TITLE_ID[i])),14,20);
            currview.findViewById(TV_TITLE_ID[i]).setOnClickListener(this);
            currview.findViewById(TV_USER_ID[i]).setOnClickListener(this);
        }

        btn_sharemore.setOnClickListener(this);
        btn_refresh.setOnClickListener(this);
        // A swipe-down runs the same reload as the first load, including resetting the three
        // slots.
        vpswipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload_Content();
            }
        });


        btn_qikan = currview.findViewById(R.id.btn_qikan);
        btn_fabiao = currview.findViewById(R.id.btn_fabiao);
        btn_nature = currview.findViewById(R.id.btn_nature);
        btn_shetuan = currview.findViewById(R.id.btn_shetuan);

        btn_manfen = currview.findViewById(R.id.btn_manfen);
        btn_yuedu = currview.findViewById(R.id.btn_yuedu);
        btn_chengyu = currview.findViewById(R.id.btn_chengyu);
        btn_zuji = currview.findViewById(R.id.btn_zuji);


        ibtn_qikan = currview.findViewById(R.id.ibtn_qikan);
        ibtn_fabiao = currview.findViewById(R.id.ibtn_fabiao);
        ibtn_nature = currview.findViewById(R.id.ibtn_nature);
        ibtn_shetuan = currview.findViewById(R.id.ibtn_shetuan);

        ibtn_manfen = currview.findViewById(R.id.ibtn_manfen);
        ibtn_yuedu = currview.findViewById(R.id.ibtn_yuedu);
        ibtn_chengyu = currview.findViewById(R.id.ibtn_chengyu);
        ibtn_zuji = currview.findViewById(R.id.ibtn_zuji);

        btn_selgrade = currview.findViewById(R.id.btn_selgrade);
        tv_tipinfo = currview.findViewById(R.id.tv_tipinfo);
        viewpager_danyuan = currview.findViewById(R.id.viewpager_danyuan);
        // showDanyuanContent clears and refills this list and then calls notifyDataSetChanged on
        // the adapter built from it.
        views_danyuan = new ArrayList<>() ;
        pagerAdapter = new FragPagerAdapter(getChildFragmentManager(),views_danyuan);
        viewpager_danyuan.setAdapter(pagerAdapter);

        btn_qikan.setOnClickListener(this);
        btn_nature.setOnClickListener(this);
        btn_fabiao.setOnClickListener(this);
        btn_shetuan.setOnClickListener(this);

        ibtn_qikan.setOnClickListener(this);
        ibtn_nature.setOnClickListener(this);
        ibtn_fabiao.setOnClickListener(this);
        ibtn_shetuan.setOnClickListener(this);

        btn_selgrade.setOnClickListener(this);
        ibtn_manfen.setOnClickListener(this);
        ibtn_yuedu.setOnClickListener(this);
        ibtn_chengyu.setOnClickListener(this);
        ibtn_zuji.setOnClickListener(this);
        btn_manfen.setOnClickListener(this);
        btn_yuedu.setOnClickListener(this);
        btn_chengyu.setOnClickListener(this);
        btn_zuji.setOnClickListener(this);

        tag_pushkey = currview.findViewById(R.id.tag_pushkey);
        // Tapping a tag opens the write list filtered by the tag text; any exception from
        // UnitHelper is caught and printed, so a tap never crashes the page.
        tag_pushkey.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                try {
                    UnitHelper.showWriteList(getActivity(),text,"","","");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTagLongClick(int position, String text) {
            }

            @Override
            public void onSelectedTagDrag(int position, String text) {
            }

            @Override
            public void onTagCrossClick(int position) {

            }
        });
    }

    private void showContent() {
        tryshowDanyuanContent();
    }

    // Retries every second until the database is ready
    private void tryshowDanyuanContent(){
        // The no-argument Handler uses the calling thread's looper, so the runnable runs on the UI
        // thread and may touch views. Each failed check posts a fresh one-second retry, and the
        // chain stops once onDestroyView clears mb_isActivityRun.
        tv_tipinfo.setText("努力加载中...");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!mb_isActivityRun) return;
                SQLiteDatabase db = CacheInfoMgr.Instance().getDatabase();
                if(db == null){
                    tryshowDanyuanContent();
                }else {
                    tv_tipinfo.setText("");
                    showDanyuanContent();
                }
            }
        },1000);
    }

    private void showDanyuanContent(){
        // Reads the saved grade, falling back to the default grade string, and shows it on the
        // selector with an arrow suffix. It creates one pager page per typelist row whose maintype
        // contains that grade. If the fragment is detached, the database is null or the query
        // throws, it returns early and the existing pages stay.
        String strSettingKey = getResources().getString(R.string.config_file);
        Context atv  = getActivity();
        if(atv == null) return;
        SharedPreferences settings_cfg = atv.getSharedPreferences(strSettingKey,0);
        String strSelGrad = settings_cfg.getString(getResources().getString(R.string.selgrade_key),"四年级上册");
        String strGradTxt = strSelGrad + getResources().getString(R.string.dnarrow);
        btn_selgrade.setText(strGradTxt);
        String strGradUnit = UnitHelper.getGradeUnitInfo(getActivity(),strSelGrad);
        SQLiteDatabase db = CacheInfoMgr.Instance().getDatabase();
        if(db == null) return;
        // The grade is wrapped in % on both sides and bound as a parameter, so LIKE matches it
        // anywhere in maintype without being spliced into the SQL text.
        String strCond = "%" + strSelGrad + "%" ;
        String strSql = "select * from typelist where maintype like ? ;";
        int nRecCnt = 0;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(strSql, new String[]{strCond});
        }catch (Exception e){
            e.printStackTrace();
            return;
        }
        if(cursor != null){
            // Only the row count is used, so the cursor is closed straight away.
            nRecCnt = cursor.getCount();
            cursor.close();
        }
        // Clearing before refilling makes a grade change replace the old pages instead of
        // appending to them.
        views_danyuan.clear();

        // Example: 8 matching rows give pages with unit IDs 0 through 7, and every page carries
        // the same grade and unit info strings.
        for(int nIdx = 0; nIdx < nRecCnt; nIdx++){
            FragDanyuanInfo danyuaninfo = new FragDanyuanInfo();
            danyuaninfo.setGradInfo(strSelGrad);
            danyuaninfo.setGradUnitInfo(strGradUnit);
            danyuaninfo.setUnitID(nIdx);
            views_danyuan.add(danyuaninfo);
        }
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Buttons and image buttons with the same suffix go to the same target. Contributing and
        // the idiom game first pass a registration check; any id not listed, meaning the share
        // title and user views, falls through to doButtonClicks.
        int nViewId = v.getId();
        if(nViewId == R.id.btn_qikan || nViewId == R.id.ibtn_qikan){
            Intent intent = new Intent(getActivity(),QikanActivity.class);
            startActivity(intent);
        }else if(nViewId == R.id.btn_nature|| nViewId == R.id.ibtn_nature){
            Intent intent = new Intent(getActivity(),PushArticalActivity.class);
            intent.putExtra("TITLE","原创");
            startActivity(intent);
        }else if(nViewId == R.id.btn_fabiao|| nViewId == R.id.ibtn_fabiao){
            if(!canContribute()) return;
            Intent intent = new Intent(getActivity(),ContributeActivity.class);
            startActivity(intent);


        }else if(nViewId == R.id.btn_shetuan|| nViewId == R.id.ibtn_shetuan){
            Intent intent = new Intent(getActivity(),ShetuanActivity.class);
            startActivity(intent);


        }else if(nViewId == R.id.btn_chengyu|| nViewId == R.id.ibtn_chengyu){
            if(!canDoChengYu()) return;
            Intent intent = new Intent(getActivity(),ChengyYuActivity.class);
            startActivity(intent);


        }else if(nViewId == R.id.btn_manfen|| nViewId == R.id.ibtn_manfen){
            UnitHelper.showWriteList(getActivity(),"满分","","","");

        }else if(nViewId == R.id.btn_yuedu|| nViewId == R.id.ibtn_yuedu){
            Intent intent = new Intent(getActivity(),ReadmeanListActivity.class);
            startActivity(intent);

        }else if(nViewId == R.id.btn_zuji|| nViewId == R.id.ibtn_zuji){
            Intent intent = new Intent(getActivity(),HisArticalListActivity.class);
           startActivity(intent);

        }else if(nViewId == R.id.btn_selgrade){
            procGradeSelect();

        }else if(nViewId == R.id.btn_refresh){
            // The refresh button opens the share material screen; the share list itself reloads on
            // a swipe.
            Intent intent = new Intent(getActivity(),ShareMerterialActivity.class);
            startActivity(intent);

        }else if(nViewId == R.id.btn_sharemore){
            Intent intent = new Intent(getContext(),ShareListActivity.class);
            startActivity(intent);

        }else{
            doButtonClicks(v);
        }
    }

    /**
     * A user counts as registered when the net_name preference is non-empty. Otherwise a dialog
     * offers a register button that opens RegUserActivity and a cancel button, and false tells
     * onClick not to start the game screen.
     */
    private boolean canDoChengYu(){
        String strSettingKey = getActivity().getResources().getString(R.string.config_file);
        SharedPreferences settings_cfg = getActivity().getSharedPreferences(strSettingKey, Context.MODE_PRIVATE);
        String strNetName = settings_cfg.getString(getActivity().getResources().getString(R.string.net_name),null);
        if(strNetName == null || strNetName.length() <= 0){
            new AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示")
                    .setMessage("需要注册用户才可以进行成语谜游戏哟！")
                    .setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), RegUserActivity.class);
                            getActivity().startActivity(intent);
                        }
                    })
                    .setPositiveButton("取消",null)
                    .show();
            return false;
        }
        return true;
    }


    /**
     * Uses the same registration test as canDoChengYu; on false, onClick returns before opening
     * ContributeActivity.
     */
    private boolean canContribute(){
        String strSettingKey = getResources().getString(R.string.config_file);
        SharedPreferences settings_cfg = getActivity().getSharedPreferences(strSettingKey, Context.MODE_PRIVATE);
        String strNetName = settings_cfg.getString(getResources().getString(R.string.net_name),null);
        if(strNetName == null || strNetName.length() <= 0){
            new AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示")
                    .setMessage("需要注册用户才可以发表作文！")
                    .setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), RegUserActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setPositiveButton("取消",null)
                    .show();

            return false;
        }
        return true;
    }




    /**
     * Title ids are searched first and user ids second. Both loops stop at the first match because
     * !bFind is part of the condition, and the second loop is skipped entirely once the first
     * finds the id. Code 2 opens the shared content and 0 opens the author info; ids in neither
     * array do nothing.
     */
    private  void  doButtonClicks(View view){
        int nMsgId = 0;
        int nViewId = view.getId();
        boolean bFind = false;
        int nIdx = 0;
        for(nIdx = 0; nIdx < TV_TITLE_ID.length && !bFind; nIdx++ ){
            if(TV_TITLE_ID[nIdx] == nViewId){
                bFind = true;
                nMsgId = 2;
            }
        }

        for(nIdx = 0; nIdx < TV_USER_ID.length && !bFind; nIdx++ ){
            if(TV_USER_ID[nIdx] == nViewId){
                bFind = true;
                nMsgId = 0;
            }
        }
        if(bFind){
            switch (nMsgId){
                case    0 :
                    // The tag holds the username stored by showShareList, or null before the list
                    // has loaded.
                    showUserInfo((String) view.getTag());
                    break;
                case    2 :
                    // The tag holds the file link stored by showShareList.
                    showShareContent((String) view.getTag());
                    break;
            }


        }

    }


    /**
     * The file link travels to ShareContentActivity under the extra key read from
     * R.string.write_subtype.
     */
    private  void showShareContent(String strFileLink){
        Intent intent = new Intent(getContext(),ShareContentActivity.class);
        intent.putExtra(getResources().getString(R.string.write_subtype),strFileLink);
        startActivity(intent);
    }

    /**
     * Only ids containing "ZWB" lead to a profile. Other ids show a toast saying there is no
     * author info, and the local user's own id shows a toast pointing to the user center.
     */
    private  void  showUserInfo(String strUserId){
        if(strUserId == null || strUserId.length() <= 0) return;

        if(!strUserId.contains("ZWB")){
            Toast.makeText(getContext(),"本站录入，无作者信息",Toast.LENGTH_SHORT).show();
            return;
        }else if(strUserId.equals(getLocalUserId())){
            Toast.makeText(getContext(),"本人信息建议到 我的 用户中心去查看",Toast.LENGTH_SHORT).show();
            return;
        }

        // Only userid carries a value; the other fields are empty strings. The whole Bundle is
        // passed as a single extra that is also named "userid".
        Bundle bundle = new Bundle();
        bundle.putString("userid",strUserId);
        bundle.putString("username","");
        bundle.putString("score","");
        bundle.putString("asknum","");
        bundle.putString("grade","");
        bundle.putString("answernum","");
        bundle.putString("connum","");
        bundle.putString("fansnum","");
        bundle.putString("imgurl","");
        Intent intent = new Intent(getContext(), TopUserInfoActivity.class);
        intent.putExtra("userid",bundle);
        startActivity(intent);
    }

    /**
     * Reads the logged-in user's id from the user_key preference, or "" when none is saved.
     */
    private String getLocalUserId(){
        String strSettingKey = getResources().getString(R.string.config_file);
        SharedPreferences settings_cfg = getContext().getSharedPreferences(strSettingKey, Context.MODE_PRIVATE);
        String strUserName = settings_cfg.getString(getResources().getString(R.string.user_key),"");
        return strUserName;
    }

      private void procGradeSelect(){
        // The click listener maps the tapped view's id to its index in BTN_GRAD_ID and uses that
        // index into the class_items string array, so both must list the grades in the same order.
        // Example: btn_grand41 sits at index 2, so strGrades[2] is saved. A tap on any other view
        // leaves nIdx at the array length, skips the save and still dismisses the dialog.
        DialogPlus dialog = DialogPlus.newDialog(getContext())
                .setContentHolder(new ViewHolder(R.layout.dlg_gradeselect))
                .setGravity(Gravity.BOTTOM)
                .setContentBackgroundResource(R.drawable.bg_round_top)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {
                        int nViewId = view.getId();
                        int  nIdx = 0;
                        for( ; nIdx < BTN_GRAD_ID.length; nIdx++ ){
                            if(nViewId == BTN_GRAD_ID[nIdx]){
                                break;
                            }
                        }
                        if(nIdx >= 0 && nIdx < BTN_GRAD_ID.length){
                            String[] strGrades = getContext().getResources().getStringArray(R.array.class_items);
                            String strSettingKey = getResources().getString(R.string.config_file);
                            SharedPreferences settings_cfg = getActivity().getSharedPreferences(strSettingKey, Context.MODE_PRIVATE);
                            String strGrad = getResources().getString(R.string.selgrade_key);
                            SharedPreferences.Editor editor = settings_cfg.edit();
                            editor.putString(strGrad,strGrades[nIdx]);
                            // apply writes to disk in the background but updates the in-memory
                            // preferences at once, so showDanyuanContent on the next line already
                            // reads the new grade.
                            editor.apply();
                            showDanyuanContent();

                        }
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
        // Once the dialog is shown, the button whose grade equals the saved one gets the selected
        // background. The loop reads strGrades[nIdx] for each button, so class_items needs at
        // least as many entries as BTN_GRAD_ID.
        final View  currlay = dialog.getHolderView();
        String[] strGrades = getContext().getResources().getStringArray(R.array.class_items);
        String strSettingKey = getResources().getString(R.string.config_file);
        SharedPreferences settings_cfg = getActivity().getSharedPreferences(strSettingKey, Context.MODE_PRIVATE);
        String strGrad = settings_cfg.getString(getResources().getString(R.string.selgrade_key),"四年级上册");
        // Highlight the currently selected grade
        for(int nIdx = 0; nIdx < BTN_GRAD_ID.length; nIdx++){
            if(strGrades[nIdx].equals(strGrad)){
                currlay.findViewById(BTN_GRAD_ID[nIdx]).setBackgroundResource(R.drawable.buttonstyle_sel);
                break;
            }
        }

    }

    @Override
    public void onDestroyView() {
        // Clearing the flag before the view goes away makes any pending database retry and any
        // later handler message return without touching views.
        mb_isActivityRun = false;
        super.onDestroyView();
    }


    /**
     * Each call starts a new thread with its own OkHttpClient, using 15-second connect and read
     * timeouts, and runs a blocking GET. A 2xx response sends nOkMsg with the trimmed body as
     * msg.obj; any other status or an IOException sends an empty nNokMsg.
     */
    private void  DownLoad_Link_Html_Msg(String strUrl,final int nOkMsg,final int nNokMsg){
        Thread thread = new Thread(){
            @Override
            public void run() {
                OkHttpClient.Builder clientbuilder = new OkHttpClient.Builder();
                clientbuilder.connectTimeout(15, TimeUnit.SECONDS);
                clientbuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = clientbuilder.build();
                Request.Builder request_builder = new Request.Builder();
                request_builder.get();
                request_builder.url(strUrl);
                Request request =request_builder.build();
                Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    if(response.isSuccessful()){
                        String strRetValue = response.body().string().trim();
                        if(msgHandler != null) {
                            Message msgMorefile = msgHandler.obtainMessage();
                            msgMorefile.what = nOkMsg;
                            msgMorefile.obj = strRetValue;
                            msgHandler.sendMessage(msgMorefile);
                        }
                    }else{
                        if(msgHandler != null) {
                            msgHandler.sendEmptyMessage(nNokMsg);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(msgHandler != null) {
                        msgHandler.sendEmptyMessage(nNokMsg);
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Created in onViewCreated on the main thread and read from the download thread to post
     * results back.
     */
    private Handler msgHandler;
    /**
     * Message codes only need to differ from one another; handleMessage switches on them.
     */
    private static final int MSG_LOAD_NOK = 4064;
    private static final int MSG_LOAD_OK  = 4066;


    private static final int HTML_LOAD_OK = 4600;
    private static final int HTML_LOAD_NOK = 4601;
    private static final int HTML_CREATE_OVER = 6600;

    private ImageButton		ibtn_qikan,ibtn_fabiao, ibtn_nature,ibtn_shetuan
                            ,ibtn_manfen,ibtn_yuedu,ibtn_chengyu,ibtn_zuji;

    private Button btn_qikan,btn_fabiao, btn_nature,btn_shetuan
            ,btn_manfen,btn_yuedu,btn_chengyu,btn_zuji;
    private Button btn_selgrade;
    private TextView tv_tipinfo;
    private ViewPager viewpager_danyuan;

    private  FragPagerAdapter pagerAdapter;
    private Button btn_sharemore,btn_refresh;

    private ArrayList<Fragment>  views_danyuan;
    private     SwipeRefreshLayout vpswipe_layout;



    /**
     * Fourteen grade buttons in the dialog, listed in the order of the class_items string array
     * used by procGradeSelect.
     */
    private  static  final  int[]   BTN_GRAD_ID = new int []{
            R.id.btn_grand31, R.id.btn_grand32
            , R.id.btn_grand41, R.id.btn_grand42
            , R.id.btn_grand51, R.id.btn_grand52
            , R.id.btn_grand61, R.id.btn_grand62
            , R.id.btn_grand71, R.id.btn_grand72
            , R.id.btn_grand81, R.id.btn_grand82
            , R.id.btn_grand91, R.id.btn_grand92
    };

    /**
     * TV_TITLE_ID, TV_USER_ID and TV_TYPE_ID run in parallel: index i in each array belongs to the
     * same share slot, and their length caps how many shared entries are shown.
     */
    private  static final int[] TV_TITLE_ID = new int[]{
        R.id.tv_sharetitle1,R.id.tv_sharetitle2,R.id.tv_sharetitle3
    };

    private  static final int[] TV_USER_ID = new int[]{
            R.id.tv_user1,R.id.tv_user2,R.id.tv_user3
    };

    private  static final int[] TV_TYPE_ID = new int[]{
            R.id.tv_type1,R.id.tv_type2,R.id.tv_type3
    };

    /**
     * The root view from onViewCreated, kept so that startLoad and showShareList can find the slot
     * views.
     */
    private View    thisView;

    private TagContainerLayout tag_pushkey;

    private ArrayList<String> lstKeys;

    /**
     * Separator between share entries in the downloaded text, parsed by showShareList.
     */
    static final String  WRITE_FLIT_KEY = "<br>";

    /**
     * Static with a weak reference, so queued messages do not keep the fragment alive. It is built
     * on the main thread, so handleMessage runs there and may update views.
     */
    private static class FragTuijianHandler extends Handler {
        private final WeakReference<FragTuijianWriteBak> mActivity;
        public FragTuijianHandler(FragTuijianWriteBak activity){
            mActivity = new WeakReference<FragTuijianWriteBak>(activity) ;
        }
        @Override
        public void handleMessage(Message msg) {
            if(msg != null){
                FragTuijianWriteBak activity = mActivity.get();
                // Messages that arrive after the fragment is collected or its view is destroyed
                // are dropped.
                if(activity != null && activity.mb_isActivityRun ){
                    switch (msg.what){
                        case    MSG_LOAD_NOK :
                            // On failure the spinner stops before the toast is shown.
                            activity.endLoad();
                            Toast.makeText(activity.getActivity(),"数据读取失败！",Toast.LENGTH_SHORT).show();
                            break;
                        case    MSG_LOAD_OK :
                            // msg.obj is the trimmed response body set by DownLoad_Link_Html_Msg.
                            activity.showShareList((String) msg.obj);
                            activity.endLoad();
                            break;
                        case     HTML_LOAD_NOK :
                            activity.create_htmlContent();
                            break;
                        case    HTML_LOAD_OK :
                            break;
                        case    HTML_CREATE_OVER :
                            // Reached whether create_htmlContent's request succeeded or failed,
                            // and triggers a fresh load of the share list.
                            activity.reload_Content();
                            break;
                    }
                }
            }
        }
    }
    /**
     * True from onViewCreated until onDestroyView. Both the database retry runnable and the
     * handler check it before touching views.
     */
    boolean mb_isActivityRun ;
    
}
