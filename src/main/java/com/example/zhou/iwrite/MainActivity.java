/*
 * Hosts the app's five-page main screen and runs its startup chain with the server. onCreate
 * builds the pager and nav bar, registers a broadcast receiver and a main-thread handler, starts
 * the local database service, then settles the user ID. Worker threads register the user or upload
 * the score, then fetch the global config; each posts its result back to MainActHandler. The
 * handler stores ad IDs and settings, compares versions, starts the user-state service and may
 * open the daily sign-in or welcome dialog. Those dialogs, and the exit dialog, share one ad
 * container and a flag that picks between the CSJ and GDT native ad paths.
 */
package com.example.zhou.iwrite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.example.zhou.iwrite.ScoreShop.ScoreShopUtil;
import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragArticleClass;
import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragAskClass;
import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragPushClass;
import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragTalkClass;
import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragUserClass;
import com.example.zhou.iwrite.config.AdMgrHelper;
import com.example.zhou.iwrite.config.TTAdManagerHolder;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Acts as its own click listener for the nav, search and menu buttons, and as the GDT native
 * express ad listener, so the GDT callbacks below run against the container field.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener, NativeExpressAD.NativeExpressADListener {

    /**
     * Page indexes match the order of the views array and of every NAV_* array, so one index picks
     * the fragment, icon, tip button and label of a page; setTipShow and setTipHide take them too.
     */
    public final static int PAGE_ITEM_WENKU = 0;
    public final static  int PAGE_ITEM_PUSH =1;
    public final static  int PAGE_ITEM_ASK =2;
    public final static  int PAGE_ITEM_TALK =3;
    public final static  int PAGE_ITEM_USER =4;

    /**
     * Set true in onCreate and false in onDestroy; MainActHandler drops any message that arrives
     * while it is false.
     */
    private boolean mb_isActivityRun;

    /**
     * Five parallel arrays, where entry i belongs to page i: button IDs, normal and selected
     * icons, tip button IDs and label IDs. All must keep the same length and order.
     */
    private static final int[] NAV_BTN_ID = {R.id.btn_nav_wenku, R.id.btn_nav_push,
                                            R.id.btn_nav_ask, R.id.btn_nav_talk, R.id.btn_nav_user};
    private static final int[] NAV_RES_ID = {R.drawable.nav_wenku, R.drawable.nav_push,
                                              R.drawable.nav_ask, R.drawable.bangdan, R.drawable.nav_user};
    private static final int[] NAV_RES_SEL_ID = {R.drawable.nav_wenku_sel, R.drawable.nav_push_sel,
                                              R.drawable.nav_ask_sel, R.drawable.bangdan_sel, R.drawable.nav_user_sel};
    private static final int[] NAV_BTN_TIP_ID = {R.id.btn_nav_wenku_tip, R.id.btn_nav_push_tip,
                                              R.id.btn_nav_ask_tip,  R.id.btn_nav_talk_tip, R.id.btn_nav_user_tip};
    private static final int[] NAV_TV_ID = {R.id.tv_nav_wenku, R.id.tv_nav_push,
                                              R.id.tv_nav_ask,  R.id.tv_nav_talk, R.id.tv_nav_user};
    /**
     * Loop bound for onClick and setSelectNavButton; it relies on all the parallel arrays having
     * this length.
     */
    private static final int NAV_BTN_SIZE = NAV_BTN_ID.length;

    /**
     * Filled by initNavigation in NAV_BTN_ID order, so get(i) is the view of page i.
     */
    private ArrayList<ImageView> arrBtn_Nav;
    private ArrayList<Button> arrBtn_NavTip;
    private ArrayList<TextView> arrTv_Nav;

    // Views buttons
    private Button btn_menu;
    private NoScrollViewPager mainviewpager;
    /**
     * One fragment per page, built once in initUI; MyPagerAdapter hands them out by position.
     */
    private Fragment[] views;

    Button mbtn_Search;

    private String mstr_SysDBName;
    private String mstr_SystemDBPath;

    private BroadcastReceiver userstateReiceiver;

    /**
     * Built on the main thread in onCreate, so messages sent from the worker threads are handled
     * on the UI thread.
     */
    private Handler mh_ProcessHandler;     //处理消息的Handler

    /**
     * Set only in tipUserNewDay, so it is false until the first config response. It picks the
     * dialog layout, the ad loader in showAdvertisement and the cleanup in closeAdvertisement.
     */
    private boolean mb_showCSJNativeAd;

    private NativeExpressAD nativeExpressAD;
    /**
     * Shared by all three dialogs: each one reassigns it before loading an ad, and onADLoaded and
     * onADClosed work on whatever container was set last.
     */
    private ViewGroup container;
    private NativeExpressADView nativeExpressADView;

    /**
     * Created on the first CSJ ad request and reused for later ones.
     */
    private TTAdNative mTTAdNative;
    /**
     * The CSJ ad shown at present; kept so closeCSJNativeAdvertisement can destroy it when the
     * dialog closes.
     */
    private TTNativeExpressAd mTTAd;

    /**
     * Serves the prebuilt fragments from views; the count follows the array length, which is five.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return views[position];
        }

        @Override
        public int getCount() {
            return views.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every page returns the same title.
            return "articles";
        }
    }

    /**
     * Public entry used by the CHGMAINPAGE broadcast. It updates the nav bar before moving the
     * pager. The null check covers a call that arrives before initUI has bound the pager.
     */
    public void selectPageItem(int index) {
        if (mainviewpager == null) return ;

        setSelectNavButton(index);
        mainviewpager.setCurrentItem(index);
    }

    /**
     * Copies ad unit IDs from the raw config reply into the preferences file and into
     * CacheInfoMgr. Any exception is caught and only printed.
     */
    private void getAdInfoAndSave(String strFormServer) {
        if (strFormServer == null) return;

        try {
            String strAdSaveScore = CacheInfoMgr.getValueByKey(strFormServer,"cansendscore");
            String strAppAdId = CacheInfoMgr.getValueByKey(strFormServer,"appadid");
            String strSplashAdId = CacheInfoMgr.getValueByKey(strFormServer,"splashadid");
            String strBannerAdId = CacheInfoMgr.getValueByKey(strFormServer,"banneradid");
            String strInsertAdId = CacheInfoMgr.getValueByKey(strFormServer,"insertadid");
            String strNativeAdId = CacheInfoMgr.getValueByKey(strFormServer,"nativeadid");

            // If any of the app, splash, banner or insert IDs is missing or empty, nothing is
            // saved, not even the CSJ block. The can-send-score and native IDs are not checked and
            // may be stored as null.
            if (strAppAdId == null || strAppAdId.length() <=0 ) return;
            if (strSplashAdId == null || strSplashAdId.length() <=0 ) return;
            if (strBannerAdId == null || strBannerAdId.length() <=0 ) return;
            if (strInsertAdId == null || strInsertAdId.length() <=0 ) return;

            String strConfig_FileName = getResources().getString(R.string.config_file);

            String strCanSendScore_Key = getResources().getString(R.string.can_send_score);
            String strAppAd_Key = getResources().getString(R.string.app_ad_key);
            String strSplashAd_Key = getResources().getString(R.string.splash_ad_key);
            String strBannerAd_Key = getResources().getString(R.string.banner_ad_key);
            String strInsertAd_Key = getResources().getString(R.string.insert_ad_key);
            String strNativeAd_Key = getResources().getString(R.string.native_ad_key);

            SharedPreferences preInfo = getSharedPreferences(strConfig_FileName, MODE_PRIVATE);
            SharedPreferences.Editor editor = preInfo.edit();

            // Editor.putString with a null value removes the key, so a reply without one of these
            // fields clears the stored value.
            editor.putString(strCanSendScore_Key, strAdSaveScore);
            editor.putString(strAppAd_Key, strAppAdId);
            editor.putString(strSplashAd_Key, strSplashAdId);
            editor.putString(strBannerAd_Key, strBannerAdId);
            editor.putString(strInsertAd_Key, strInsertAdId);
            editor.putString(strNativeAd_Key, strNativeAdId);

            editor.apply();

            CacheInfoMgr.Instance().setAdAppID(strAppAdId);
            CacheInfoMgr.Instance().setAdBannerID(strBannerAdId);
            CacheInfoMgr.Instance().setAdInsertID(strInsertAdId);
            CacheInfoMgr.Instance().setAdSplashID(strSplashAdId);
            CacheInfoMgr.Instance().setAdNativeID(strNativeAdId);

            // CSJ
            String strCSJAppId = CacheInfoMgr.getValueByKey(strFormServer,"cjappid");
            String strCSJName = CacheInfoMgr.getValueByKey(strFormServer,"cjname");
            String strCSJSplashId = CacheInfoMgr.getValueByKey(strFormServer,"cjsplashid");
            String strCSJBannerId = CacheInfoMgr.getValueByKey(strFormServer,"cjbannerid");
            String strCSJInsertId = CacheInfoMgr.getValueByKey(strFormServer,"cjinsertid");
            String strCSJNativeId = CacheInfoMgr.getValueByKey(strFormServer,"cjnativeid");

            // Map keys are the same names as the server fields; AdMgrHelper.saveCSJAdInfo receives
            // them with any missing values left null.
            HashMap<String, String> mapCSJInfo = new HashMap<String,String>();
            mapCSJInfo.put("cjappid",strCSJAppId);
            mapCSJInfo.put("cjname",strCSJName);
            mapCSJInfo.put("cjsplashid",strCSJSplashId);
            mapCSJInfo.put("cjbannerid",strCSJBannerId);
            mapCSJInfo.put("cjinsertid",strCSJInsertId);
            mapCSJInfo.put("cjnativeid",strCSJNativeId);

            AdMgrHelper.saveCSJAdInfo(this, mapCSJInfo);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the limits already checked by parseConfigInfo, which replaces values that are
     * missing, non-numeric or not positive with 7 days and 5 times.
     */
    private void saveMaxMgrDaysTimes(int nMgrDays, int nMgrTimes) {

        String strConfig_FileName = getResources().getString(R.string.config_file);
        String strMaxDays_Key = getResources().getString(R.string.mgr_max_days);
        String strMaxTimes_Key = getResources().getString(R.string.mgr_max_time);

        SharedPreferences preInfo = getSharedPreferences(strConfig_FileName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preInfo.edit();

        editor.putInt(strMaxDays_Key, nMgrDays);
        editor.putInt(strMaxTimes_Key, nMgrTimes);
        editor.apply();

    }

        @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initUI binds the views the receiver needs, and the handler must exist
        // before initPersonalInfo starts threads that post to it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initUI();    // init ui

        // Handles two app broadcasts: DNLOADRECIVER carries the user-state reply under USER_STATE,
        // and CHGMAINPAGE switches the page given in PAGE_IDX.
        userstateReiceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent != null && intent.getAction() != null) {

                    String strAction = intent.getAction();
                    switch (strAction) {
                        case "com.example.zhou.iwrite.DNLOADRECIVER":
                            String strServerInfo = intent.getStringExtra("USER_STATE");
                            refreshUserState(strServerInfo);
                            break;
                        case "com.example.zhou.iwrite.CHGMAINPAGE":
                            int nPageIdx = intent.getIntExtra("PAGE_IDX",0);
                            // Only indexes 0 to 4 are accepted, matching the five pages; a missing
                            // extra defaults to 0, the first page.
                            if(nPageIdx >=0 && nPageIdx <=4) {
                                selectPageItem(nPageIdx);
                            }
                            break;
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.zhou.iwrite.DNLOADRECIVER");
        intentFilter.addAction("com.example.zhou.iwrite.CHGMAINPAGE");
        // Registered through a CacheInfoMgr helper and unregistered in onDestroy.
        CacheInfoMgr.registerAppReceiver(this, userstateReiceiver, intentFilter);

        mb_isActivityRun = true;
        // The handler holds the activity only weakly. It must be built before procLocalDatabase
        // and initPersonalInfo, because their follow-up threads send to mh_ProcessHandler.
        mh_ProcessHandler = new MainActHandler(this);
        procLocalDatabase();    //  init local database
        // Settles the user ID and starts the network chain that ends in the config download.
        initPersonalInfo();           //  拷贝用户信息

        //把主界面的句柄传给 CacheInfoMgr
        CacheInfoMgr.Instance().setMainActivity(this);

    }

    /**
     * Wires the top buttons and nav bar, builds the five fragments and the pager, then caches the
     * database name and path in CacheInfoMgr.
     */
    private void initUI() {

        mbtn_Search = (Button) findViewById(R.id.btn_main_search);
        btn_menu = (Button) findViewById(R.id.btn_menu);

        mbtn_Search.setOnClickListener(this);
        btn_menu.setOnClickListener(this);

        initNavigation();

        mainviewpager = (NoScrollViewPager)findViewById(R.id.mainviewpager);
        mainviewpager.setNoScroll(true);

        // Order must match the PAGE_ITEM_* constants and the NAV_* arrays: article, push, ask,
        // talk, user.
        views=new Fragment[5];
        views[0]=new FragArticleClass();
        views[1]=new FragPushClass();
        views[2]=new FragAskClass();
        views[3]=new FragTalkClass();
        views[4]=new FragUserClass();

        mainviewpager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));

        // Keeps the nav bar in step when the pager changes page by any route other than the click
        // handlers.
        mainviewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) { }

            @Override
            public void onPageSelected(int i) {
                setSelectNavButton(i);
            }
            @Override
            public void onPageScrollStateChanged(int i) {}
        });

        mstr_SysDBName = getResources().getString(R.string.db_name);
        CacheInfoMgr.Instance().setDBFileName(mstr_SysDBName);
        // The path is kept in a field but is not read elsewhere in this class.
        mstr_SystemDBPath = CacheInfoMgr.Instance().getSystemDBPath(this, mstr_SysDBName);

        // Save mainactivity into CacheInfoMgr
        CacheInfoMgr.Instance().setMainActivity(this);
        CacheInfoMgr.setWindowStatusBarColor(this, R.color.colorBackGrnd);
    }


    /**
     * Builds the three view lists in page order, shows page 0 as selected (selected icon, green
     * label) and gives every other page the normal icon and a black label.
     */
    private void initNavigation() {

        arrBtn_Nav = new ArrayList<ImageView>();
        arrBtn_NavTip = new ArrayList<Button>();
        arrTv_Nav = new ArrayList<TextView>();

        for (int i = 0; i < NAV_BTN_ID.length; ++i) {

            // action buttons
            ImageView imgBtn_Nav = (ImageView) findViewById(NAV_BTN_ID[i]);
            imgBtn_Nav.setOnClickListener(this);
            if (i==0) imgBtn_Nav.setImageResource(NAV_RES_SEL_ID[i]);
            else   imgBtn_Nav.setImageResource(NAV_RES_ID[i]);
            arrBtn_Nav.add(imgBtn_Nav);

            // tip buttons
            Button btn_NavTip = (Button) findViewById(NAV_BTN_TIP_ID[i]);
            btn_NavTip.setOnClickListener(this);
            arrBtn_NavTip.add(btn_NavTip);

            // textviews
            TextView tv_Nav = (TextView) findViewById(NAV_TV_ID[i]);
            arrTv_Nav.add(tv_Nav);

            if (0 == i) tv_Nav.setTextColor(Color.rgb(146,208,80));
            else tv_Nav.setTextColor(Color.BLACK);
        }
    }

    /**
     * A nav click selects the matching page, then the ID is checked again for search and menu. Tip
     * buttons use this listener too, but their IDs match none of the branches, so their clicks do
     * nothing here.
     */
    @Override
    public void onClick(View view) {

        // nav button
        for (int i = 0; i < NAV_BTN_SIZE; ++i) {

            if (view.getId() == NAV_BTN_ID[i]) {
                setSelectNavButton(i);
                mainviewpager.setCurrentItem(i);
                break;
            }
        }

        // other view
        int nViewId = view.getId();
        if (nViewId == R.id.btn_main_search) {
            Intent intent_search = new Intent(MainActivity.this, SearchActivity.class);
            intent_search.putExtra("SEARCH_TYPE","SEARCH_LOCAL");
            // Registers this activity with CacheInfoMgr again just before leaving for the search
            // screen.
            CacheInfoMgr.Instance().setMainActivity(this);
            startActivity(intent_search);
        } else if (nViewId == R.id.btn_menu) {
            MainMenuHelper mainMenu = new MainMenuHelper(MainActivity.this);
            mainMenu.showMainMenu(view);
        }
    }


    /**
     * Gives the selected page the selected icon and green label and hides its tip; other pages get
     * the normal icon and black label, but their tips stay as they are. An index outside 0 to 4
     * leaves every page unselected.
     */
    private void setSelectNavButton(int nSel) {

        for (int i = 0; i < NAV_BTN_SIZE; ++i) {

            ImageView imgBtn_Nav = arrBtn_Nav.get(i);
            Button  btn_NavTip = arrBtn_NavTip.get(i);
            TextView tv_Nav = arrTv_Nav.get(i);

            if (i == nSel) {
                imgBtn_Nav.setImageResource(NAV_RES_SEL_ID[i]);
                tv_Nav.setTextColor(Color.rgb(146,208,80));
                btn_NavTip.setVisibility(View.INVISIBLE);
            } else {
                imgBtn_Nav.setImageResource(NAV_RES_ID[i]);
                tv_Nav.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Shows the red-dot style tip on one nav button; an index outside the array is ignored.
     */
    private void setTipShow(int nIndex) {
        if(nIndex >= 0 && nIndex < NAV_BTN_TIP_ID.length) {
                Button  btn_NavTip = arrBtn_NavTip.get(nIndex);
                btn_NavTip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the tip on one nav button; an index outside the array is ignored.
     */
    private void setTipHide(int nIndex) {
        if(nIndex >= 0 && nIndex < NAV_BTN_TIP_ID.length) {
            Button  btn_NavTip = arrBtn_NavTip.get(nIndex);
            btn_NavTip.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * The local database is prepared by InitLocalDbService, so it is not set up on the UI thread.
     */
    private void procLocalDatabase() {

        Intent startLocalService = new Intent(MainActivity.this, InitLocalDbService.class);
        startService(startLocalService);
    }

    /**
     * Keeps the server's version number as a float, for example "2.1" stored as 2.1f.
     */
    private  void saveNewVerToLocal(float fNewVerName) {

        String strFileName = getResources().getString(R.string.config_file);
        String strNewVerNum_Key = getResources().getString(R.string.new_serv_version);

        SharedPreferences preInfo = getSharedPreferences(strFileName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preInfo.edit();
        editor.putFloat(strNewVerNum_Key, fNewVerName);
        editor.apply();
    }


    /**
     * Parses the user-state reply, caches every counter and profile field in CacheInfoMgr, then
     * decides the user and ask tab tips. It does this by comparing the server counts with the
     * baselines saved in preferences.
     */
    private void refreshUserState(String strServInfo) {

        if (strServInfo == null || strServInfo.length() <= 0) return;

        String strAnswerCount = CacheInfoMgr.getValueByKey(strServInfo,"answercount");
        // Missing answer, score, extra-answer and comment counts become "0" before parsing. The
        // other counters go straight to parse2Int.
        if (strAnswerCount == null || strAnswerCount.length() <=0) strAnswerCount="0";
        int nAnswerCount = CacheInfoMgr.parse2Int(strAnswerCount);

        String strAnswerScore = CacheInfoMgr.getValueByKey(strServInfo,"score");
        if (strAnswerScore == null || strAnswerScore.length() <=0) strAnswerScore="0";
        int nAnswerScore = CacheInfoMgr.parse2Int(strAnswerScore);

        String strExAnswerNum = CacheInfoMgr.getValueByKey(strServInfo,"exanswernum");
        if (strExAnswerNum == null || strExAnswerNum.length() <=0) strExAnswerNum="0";
        int nExAnswerNum = CacheInfoMgr.parse2Int(strExAnswerNum);

        int nAskCount = CacheInfoMgr.parse2Int(CacheInfoMgr.getValueByKey(strServInfo,"askcount"));
        int nTalkMsgCount = CacheInfoMgr.parse2Int(CacheInfoMgr.getValueByKey(strServInfo,"talkmsgcount"));
        int nTalkMainMsgCount = CacheInfoMgr.parse2Int(CacheInfoMgr.getValueByKey(strServInfo,"talkmainmsgcount"));
        int nFansCount = CacheInfoMgr.parse2Int(CacheInfoMgr.getValueByKey(strServInfo,"fanscount"));
        int nScareInfoCount = CacheInfoMgr.parse2Int(CacheInfoMgr.getValueByKey(strServInfo,"scarecount"));

        String strImgUrl = CacheInfoMgr.getValueByKey(strServInfo,"imgurl");

        String strPushCmtNum = CacheInfoMgr.getValueByKey(strServInfo,"pushcmtnum");
        if (strPushCmtNum == null || strPushCmtNum.length() <=0) strPushCmtNum="0";
        int nPushCmtNum = CacheInfoMgr.parse2Int(strPushCmtNum);


        String strSerUID = CacheInfoMgr.getValueByKey(strServInfo,"curuser");
        String strCanTalk = CacheInfoMgr.getValueByKey(strServInfo,"cantalk");
        String strUserValid = CacheInfoMgr.getValueByKey(strServInfo,"valid");

        String strRealName = CacheInfoMgr.getValueByKey(strServInfo,"realname");
        String strRealDay = CacheInfoMgr.getValueByKey(strServInfo,"realday");
        String strGoodUser = CacheInfoMgr.getValueByKey(strServInfo,"gooduser");
        String strConNum = CacheInfoMgr.getValueByKey(strServInfo,"connum");
        String strUserTag = CacheInfoMgr.getValueByKey(strServInfo,"usertag");

        //--------------------------------------------------------------
        // save to system infomation cache data
        CacheInfoMgr.Instance().setAnswerCount(nAnswerCount);
        CacheInfoMgr.Instance().setAnswerScore(nAnswerScore);
        CacheInfoMgr.Instance().setExAnswerCount(nExAnswerNum);

        CacheInfoMgr.Instance().setAskCount(nAskCount);
        CacheInfoMgr.Instance().setCmtCount(nPushCmtNum);
        CacheInfoMgr.Instance().setTalkMsgCount(nTalkMsgCount);
        CacheInfoMgr.Instance().setTalkMsgMainCount(nTalkMainMsgCount);
        CacheInfoMgr.Instance().setFansCount(nFansCount);
        CacheInfoMgr.Instance().setScareInfoCount(nScareInfoCount);

        CacheInfoMgr.Instance().setUserServImgPath(this, strImgUrl);
        CacheInfoMgr.Instance().setSerUID(strSerUID);
        CacheInfoMgr.Instance().setCanTalk(strCanTalk);
        CacheInfoMgr.Instance().setUserValid(strUserValid);
        CacheInfoMgr.Instance().setServRealName(strRealName);
        CacheInfoMgr.Instance().setServRealDay(strRealDay);
        CacheInfoMgr.Instance().setGoodUser(strGoodUser);
        CacheInfoMgr.Instance().setConNum(strConNum);
        CacheInfoMgr.Instance().setUserTag(strUserTag);

        //--------------------------------------------------------------
        // [user state show tip]
        // compare the info on preference with the user current info read from service
        // check whether to show tip on button nav
        String strConFileName = getResources().getString(R.string.config_file);
        String strClassNum_Key = getResources().getString(R.string.help_answer_num);
        SharedPreferences preTip = getSharedPreferences(strConFileName, MODE_PRIVATE);
        int nClassNum = preTip.getInt(strClassNum_Key,0);
        int nTempScore = preTip.getInt(getResources().getString(R.string.user_answer_score),0);
        int nTempEx = preTip.getInt(getResources().getString(R.string.ex_answer_num),0);
        int nTempAsk = preTip.getInt(getResources().getString(R.string.help_ask_count),0);
        int nTempTalkMsg = preTip.getInt(getResources().getString(R.string.talk_msg_count),0);
        int nTempTalkMainMsg = preTip.getInt(getResources().getString(R.string.talk_msgmain_count),0);
        int nTempFansCount = preTip.getInt(getResources().getString(R.string.user_fans_count),0);
        int nTempScareCount = preTip.getInt(getResources().getString(R.string.user_scareinfo_count),0);
        int nTempPushCmtCount = preTip.getInt(getResources().getString(R.string.push_cmt_count),0);

        // The user tab tip shows when any of score, talk messages, push comments or fans has grown
        // past its stored baseline. For example, a stored score of 500 and a server score of 600
        // shows the tip; equal values hide it.
        if(nAnswerScore > nTempScore ||
            nTalkMsgCount > nTempTalkMsg ||
            nPushCmtNum > nTempPushCmtCount ||
            nFansCount > nTempFansCount) setTipShow(PAGE_ITEM_USER);
        else setTipHide(PAGE_ITEM_USER);

        // The score is stored after the comparison above has used the earlier baseline.
        ScoreShopUtil.saveAnswerScore(this,nAnswerScore);

        // The ask tab tip follows answers, asks, extra answers and talk main messages in the same
        // way. Any single increase shows the tip.
        if (nAnswerCount > nClassNum
                || nAskCount >nTempAsk
                || nExAnswerNum > nTempEx
                || nTalkMainMsgCount > nTempTalkMainMsg) {
            setTipShow(PAGE_ITEM_ASK);

        } else {
            setTipHide(PAGE_ITEM_ASK);
        }
    }

    /**
     * The no-argument form only starts DnUserStateService; its reply comes back through the
     * DNLOADRECIVER broadcast to the one-argument form.
     */
    private void refreshUserState() {

        dnLoadUserStateByService();
    }


    private void dnLoadUserStateByService() {

        Intent dnStartService = new Intent(MainActivity.this, DnUserStateService.class);
        startService(dnStartService);
    }

    /**
     * Decides which startup dialog to show, if any, after the config has loaded. It first fixes
     * the ad path for the session, since both dialogs read mb_showCSJNativeAd.
     */
    private void tipUserNewDay() {

        mb_showCSJNativeAd = AdMgrHelper.canShowCSJNative_InsertAd(this);

        String strFileName = getResources().getString(R.string.config_file);
        String strRealName_Key = getResources().getString(R.string.net_name);
        SharedPreferences preInfo = getSharedPreferences(strFileName, MODE_PRIVATE);
        String strRealName = preInfo.getString(strRealName_Key, null);
        // With no stored net name the user counts as unregistered and only the welcome dialog is
        // possible.
        if (strRealName == null || strRealName.length()<=0) {

            long nLastDay = preInfo.getLong(getResources().getString(R.string.tip_day_last),0);
            long nCurDay = CacheInfoMgr.getCurDateDay();
            // The welcome shows when at least two days have passed since tip_day_last. With last
            // 100 and today 102 it shows; with today 101 it does not. An unset value of 0 lets it
            // show right away.
            if ((nCurDay - nLastDay) >= 2) {
                showWelcomeDlg();
            }
            return;
        }

        String strScore_Key = getResources().getString(R.string.user_score_key);
        int nScore = preInfo.getInt(strScore_Key, 0);

        String strNewDate_Key = getResources().getString(R.string.new_day_date);
        String strNewDate = preInfo.getString(strNewDate_Key,"");
        String strTipDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        long nLastDay = preInfo.getLong(getResources().getString(R.string.tip_day_last),0);
        long nCurDay = CacheInfoMgr.getCurDateDay();
        // For a named user the dialog is suppressed only on the day stored by the check box; on
        // any other day it shows.
        if (nCurDay != nLastDay) {

            // If today's yyyy-MM-dd is not in the stored sign date, the user has not signed today
            // and gets the sign-in button; otherwise only the current score is shown.
            if (!strNewDate.contains(strTipDate)) {
                showDaySignDlg(true, nScore);      //每天用户首次启动，弹窗提示
            } else {
                showDaySignDlg(false, nScore);      //每天用户首次启动，已签到，弹窗提示
            }
        }
    }


    /**
     * Builds the daily dialog with custom content. In sign mode the OK button signs in; otherwise
     * it closes. Cancel opens the score screen, the check box mutes tips for today, and dismissal
     * releases the ad.
     */
    private void showDaySignDlg(boolean bTipNewDay, int nScore) {

        // day show tip
        String strShowTip = "小主，签到送积分哟！";
        String strBtnText = "签到";

        if (!bTipNewDay) {

            strShowTip = "小主积分：" + nScore;
            strBtnText = "关闭";
        }

        // 弹窗
        AlertDialog newSignDlg = new AlertDialog.Builder(this).create();
        newSignDlg.show();
        Window window = newSignDlg.getWindow();

        if (mb_showCSJNativeAd) {
            window.setContentView(R.layout.alert_showtip_csj);
        } else {
            window.setContentView(R.layout.alert_showtip);
        }
        final Button  btnOk = (Button) window.findViewById(R.id.btn_ok);
        final Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
        final TextView tv_showtip = (TextView) window.findViewById(R.id.tv_showtip);
        tv_showtip.setText(strShowTip);
        btnOk.setText(strBtnText);
        btnCancel.setText("详情");

        // show ad
        // native ad
        container = (ViewGroup) window.findViewById(R.id.adcontainer);
        if (bTipNewDay) {
            showAdvertisement(container);
        } else {
            showAdvertisement(container);
        }

        final LinearLayout layout_tip = (LinearLayout) window.findViewById(R.id.layout_tip);
        layout_tip.setVisibility(View.VISIBLE);

        final TextView tv_showrule = (TextView) window.findViewById(R.id.tv_showrule);
        tv_showrule.setVisibility(View.INVISIBLE);

        CheckBox chkTip = (CheckBox)window.findViewById(R.id.check_tip);
        // Any change to the check box closes the dialog and records today in tip_day_last, so
        // tipUserNewDay skips this dialog for the rest of the day.
        chkTip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                newSignDlg.dismiss();
                long nDay = CacheInfoMgr.getCurDateDay();    //day

                String str_File_Name = getResources().getString(R.string.config_file);
                String str_TipDay_Key = getResources().getString(R.string.tip_day_last);

                SharedPreferences preInfo = getSharedPreferences(str_File_Name, MODE_PRIVATE);
                SharedPreferences.Editor editor = preInfo.edit();
                editor.putLong(str_TipDay_Key, nDay);
                editor.apply();
            }
        });

        /** 点击签到按钮时，赠送积分；否则关闭弹窗 */
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The button text tells the modes apart: only the sign-in label set in the new-day
                // branch triggers procNewDaySign. Since the label then changes to the close text,
                // a second tap only dismisses, and the bonus is granted once per dialog.
                if (btnOk.getText().toString().equals("签到")) {

                    //  send 3000 score
                    procNewDaySign();
                    String strShowInfo = "  赠送小主 " + 3000 + " 个积分！  ";
                    tv_showtip.setText(strShowInfo);
                    btnOk.setText("关闭");
                } else {
                    newSignDlg.dismiss();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent scoreIntent = new Intent(MainActivity.this, UserScoreActivity.class);
                startActivity(scoreIntent);
            }
        });

        // Every way of closing, including the check box and back, frees the ad through
        // closeAdvertisement.
        newSignDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                closeAdvertisement();
            }
        });

    }


    
    /**
     * Shown to users without a net name. The OK button opens registration, the rule text opens the
     * yssm_html page in a browser, and the check box records today so the next welcome waits at
     * least two days.
     */
    private void showWelcomeDlg() {

        // 弹窗
        AlertDialog WelcomeDlg = new AlertDialog.Builder(this).create();
        WelcomeDlg.show();
        Window window = WelcomeDlg.getWindow();

        if (mb_showCSJNativeAd) {
            window.setContentView(R.layout.alert_showtip_csj);
        } else {
            window.setContentView(R.layout.alert_showtip);
        }

        final Button  btnOk = (Button) window.findViewById(R.id.btn_ok);
        final Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
        final TextView tv_showtip = (TextView) window.findViewById(R.id.tv_showtip);
        tv_showtip.setText("小主，欢迎注册哟！");
        btnOk.setText("注册");
        btnCancel.setText("关闭");

        // show layout_tip
        final LinearLayout layout_tip = (LinearLayout) window.findViewById(R.id.layout_tip);
        layout_tip.setVisibility(View.VISIBLE);

        // show layout_rule
        final TextView tv_showrule = (TextView) window.findViewById(R.id.tv_showrule);
        tv_showrule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The try catches a failed startActivity, for example when no app can open the
                    // link, so the tap has no effect instead of crashing.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getResources().getString(R.string.yssm_html)));
                    startActivity(intent);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        CheckBox chkTip = (CheckBox)window.findViewById(R.id.check_tip);
        chkTip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                WelcomeDlg.dismiss();
                long nDay = CacheInfoMgr.getCurDateDay();    //day

                String str_File_Name = getResources().getString(R.string.config_file);
                String str_TipDay_Key = getResources().getString(R.string.tip_day_last);

                SharedPreferences preInfo = getSharedPreferences(str_File_Name, MODE_PRIVATE);
                SharedPreferences.Editor editor = preInfo.edit();
                editor.putLong(str_TipDay_Key, nDay);
                editor.apply();
            }
        });

        // show ad
        // native ad
        container = (ViewGroup) window.findViewById(R.id.adcontainer);
        // Same shared container use as the daily dialog; the ad view ends up here when it loads.
        showAdvertisement(container);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                WelcomeDlg.dismiss();
                Intent regIntent = new Intent(MainActivity.this, RegUserActivity.class);
                startActivity(regIntent);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WelcomeDlg.dismiss();
            }
        });

        WelcomeDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                closeAdvertisement();
            }
        });

    }


    // 广告流程
    private void showAdvertisement(ViewGroup adviewContainer) {

        // Loads one native ad into the given container. Ad types below 3, including the 0 written
        // when ads are turned off, show nothing. A null container is ignored.
        if (CacheInfoMgr.Instance().getAdverseType() < 3) return;
        if (adviewContainer == null) return;

        if (mb_showCSJNativeAd) {
            showCSJNativeAdvertisement(adviewContainer);
        } else {

            String strAppId = CacheInfoMgr.Instance().getAdAppID(this);
            String strNativeID = CacheInfoMgr.Instance().getAdNativeID(this);

            // GDT needs both the app ID and the native ID; if either is missing or empty, no
            // request is made.
            if (strAppId != null && strAppId.length() > 0
                    && strNativeID != null && strNativeID.length() > 0) {

                int nWidth = -1;
                int nHight = 300;
                try {
                    nativeExpressAD = new NativeExpressAD(this, new ADSize(nWidth, nHight), strNativeID, this);
                    // Requests one ad; onADLoaded then receives the list and shows its first
                    // entry.
                    nativeExpressAD.loadAD(1);
                } catch (NumberFormatException nfe) {
                    Log.w("MainActivity-NativeAd", "ad size invalid.");
                }
            }
        }
    }

    /**
     * Frees whichever ad the current flag says was loaded; any exception from the ad SDK is
     * printed and ignored, so closing a dialog does not crash.
     */
    private void closeAdvertisement() {

        try {
            if (mb_showCSJNativeAd) {

                closeCSJNativeAdvertisement();
            } else {

                if (nativeExpressADView != null) {

                    nativeExpressADView.destroy();
                    nativeExpressADView = null;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /////////////////////////////////////////////
    // CSJ Advertisement

    private void showCSJNativeAdvertisement(final ViewGroup container) {

        // The native loader is created once from TTAdManagerHolder and reused by later dialogs.
        if (mTTAdNative == null) {
            mTTAdNative = TTAdManagerHolder.get(this).createAdNative(this);
        }

        String strCSJId = AdMgrHelper.getCSJNativeId(this);

        // Asks for one ad with deep links allowed and an accepted express size of 350 by 300.
        AdSlot mInteractionAdSlot = new AdSlot.Builder()
                .setCodeId(strCSJId).setSupportDeepLink(true).setAdCount(1)
                .setExpressViewAcceptedSize(350, 300).build();

        //调用信息流广告API
        mTTAdNative.loadNativeExpressAd(mInteractionAdSlot, new TTAdNative.NativeExpressAdListener() {

            @Override
            public void onError(int code, String message) {
                showToast("load error : " + code + ", " + message);
                // On a load error the container is emptied.
                container.removeAllViews();
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {

                // An empty or null result leaves the container as it is.
                if (ads == null || ads.size() == 0) {
                    return;
                }

                // Only the first ad is used. Listeners are bound before render() so
                // onRenderSuccess is in place when the rendered view arrives.
                mTTAd = ads.get(0);
                bindCSJNativeAdListener(mTTAd, container);
                mTTAd.render();
            }
        });
    }


    /**
     * The interaction listener places the ad view into the container once rendering succeeds; the
     * other callbacks only log.
     */
    private void bindCSJNativeAdListener(final TTNativeExpressAd ad, final ViewGroup container) {

        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                showToast("广告被点击");
            }

            @Override
            public void onAdShow(View view, int type) {
                showToast("广告展示");
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                showToast(msg + " code:" + code);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {

                showToast("渲染成功");
                // Old children are removed first so a new render replaces an earlier ad and does
                // not stack on it.
                container.removeAllViews();
                container.addView(view);
            }
        });

        //可选，下载监听设置
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) return;

        // Download-progress messages apply only to ads of the download interaction type; other ads
        // return before this listener is set.
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
                showToast("点击开始下载");
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) { }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                showToast("下载暂停，点击继续");
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                showToast("下载失败，点击重新下载");
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                showToast("安装完成，点击图片打开");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                showToast("点击安装");
            }
        });
    }

    /**
     * Destroys the current CSJ ad and clears the field, so calling it twice is harmless.
     */
    private void closeCSJNativeAdvertisement() {

        if (mTTAd != null) {
            mTTAd.destroy();
            mTTAd = null;
        }
    }

    /**
     * Despite the name, it only writes to the log and shows nothing on screen.
     */
    private void showToast(String text) {
        Log.i("app-CSJ-", text);
    }

    // Native Ad GDT
    @Override
    public void onADLoaded(List<NativeExpressADView> list) {

        // Any earlier GDT view is destroyed before it is replaced. The container is made visible
        // and emptied, then the first ad of the list is added and rendered.
        Log.i("ChengYuActvity-NativeAd", "onADLoaded: " + list.size());
        // The field is overwritten a few lines below, so it is destroyed here or the earlier view
        // would be lost without being freed.
        if (nativeExpressADView != null) nativeExpressADView.destroy();
        if (container.getVisibility() != View.VISIBLE) {
            container.setVisibility(View.VISIBLE);
        }

        if (container.getChildCount() > 0) container.removeAllViews();
        nativeExpressADView = list.get(0);

        container.addView(nativeExpressADView);
        nativeExpressADView.render();
    }

    @Override
    public void onNoAD(AdError adError) {
        // No ad means the container keeps whatever it had; only the error code and message are
        // logged.
        Log.i("GDT-MainActivity", String.format("onNoAD, error code: %d, error msg: %s",
                adError.getErrorCode(), adError.getErrorMsg()));
    }

    @Override
    public void onRenderFail(NativeExpressADView nativeExpressADView) {
        Log.i("GDT-Main-NativeAd", "onRenderFail");
    }

    @Override
    public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
        Log.i("GDT-Main-NativeAd", "onRenderSuccess");
    }

    @Override
    public void onADExposure(NativeExpressADView nativeExpressADView) {
        Log.i("GDT-Main-NativeAd", "onADExposure");
    }

    @Override
    public void onADClicked(NativeExpressADView nativeExpressADView) {
        Log.i("GDT-Main-NativeAd","onADClicked");
    }

    @Override
    public void onADClosed(NativeExpressADView nativeExpressADView) {

        Log.i("GDT-Main-NativeAd", "onADClosed");
        // Empties the dialog's container when the user closes the ad; the dialog itself stays
        // open.
        if (container != null) {

            if (container.getChildCount() > 0)  container.removeAllViews();
        }
    }

    @Override
    public void onADLeftApplication(NativeExpressADView nativeExpressADView) {
        Log.i("GDT-Main-NativeAd", "onADLeftApplication");
    }
    ///////////////////////////////////////////
    private void procNewDaySign() {

        // get shared preference
        String strConFileName = getResources().getString(R.string.config_file);

        // Grants the daily bonus: adds 3000 to the stored score, one to the sign count, and stores
        // today as the sign date. For example, score 1200 and 4 signs become 4200 and 5.
        SharedPreferences preTip = getSharedPreferences(strConFileName, MODE_PRIVATE);

        // get config value
        String strScore_Key = getResources().getString(R.string.user_score_key);
        String strSign_Key = getResources().getString(R.string.user_sign_key);

        int nScore = preTip.getInt(strScore_Key, 0);
        int nScoreNew = nScore + 3000;

        int nSign =  preTip.getInt(strSign_Key, 0);
        int nSignNew = nSign + 1;

        // get date
        String strNewDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String strNewDate_Key = getResources().getString(R.string.new_day_date);

        SharedPreferences preInfo = getSharedPreferences(strConFileName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preInfo.edit();
        editor.putInt(strScore_Key, nScoreNew);
        editor.putInt(strSign_Key, nSignNew);
        // This date is what tipUserNewDay checks with contains(), so the next dialog today shows
        // the score instead of the sign-in button.
        editor.putString(strNewDate_Key, strNewDate);
        editor.apply();
    }

    /**
     * Always stores the raw ad type string. It updates the cached numeric type only when the
     * string is numeric, so a bad value such as "abc" is saved but leaves the cache unchanged.
     */
    private void saveCanAdInfo(String strAdverseType) {

        String strConfig_FileName = getResources().getString(R.string.config_file);
        String adverseType_Key = getResources().getString(R.string.adverse_type);
        SharedPreferences preInfo = getSharedPreferences(strConfig_FileName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preInfo.edit();
        editor.putString(adverseType_Key, strAdverseType);
        editor.apply();

        // save to cache
        if (CacheInfoMgr.isNumeric(strAdverseType)) {
            // Once this writes 0, showAdvertisement stops loading ads for the rest of the session.
            int nAdType = Integer.parseInt(strAdverseType);
            CacheInfoMgr.Instance().setAdverseType(nAdType);
        }
    }

    /**
     * Runs after getAdInfoAndSave in the handler and writes to the same key, so this value is the
     * one that stays; a missing field ends up as "0".
     */
    private void saveCanSendScoreInfo(String strSaveCanSendScore) {

        SharedPreferences shareInfo = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);

        String strSaveCanSendScore_Key = getResources().getString(R.string.can_send_score);
        SharedPreferences.Editor editor = shareInfo.edit();
        editor.putString(strSaveCanSendScore_Key, strSaveCanSendScore);
        editor.apply();
    }

    /**
     * Saves the search URL into the config file; a null value removes the key.
     */
    private void saveSearchUrlInfo(String strSearchUrl) {

        String strSearchUrl_Key = getResources().getString(R.string.search_url);

        String strConfig_FileName = getResources().getString(R.string.config_file);
        SharedPreferences preInfo = getSharedPreferences(strConfig_FileName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preInfo.edit();
        editor.putString(strSearchUrl_Key, strSearchUrl);
        editor.apply();
    }

    /**
     * Saves the browser search setting into the config file.
     */
    private void saveIeSearchCfg(String strIeSearch) {

        String strIeSearch_Key = getResources().getString(R.string.ie_search);

        String strConfig_FileName = getResources().getString(R.string.config_file);
        SharedPreferences preInfo = getSharedPreferences(strConfig_FileName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preInfo.edit();
        editor.putString(strIeSearch_Key, strIeSearch);
        editor.apply();
    }


    /**
     * Turns the raw config reply into a Bundle keyed by resource strings. Missing or bad numbers
     * are replaced with defaults. Returns null only for a null or empty reply.
     */
    private Bundle parseConfigInfo(String strInfoFromServ) {

        if(strInfoFromServ == null || strInfoFromServ.length() == 0) return null;

        Bundle configBundel = new Bundle();

        String strCountArticle = CacheInfoMgr.getValueByKey(strInfoFromServ,"writecount");
        int nArticleCount = 0;
        // A non-numeric or missing article count becomes 0.
        if (CacheInfoMgr.isNumeric(strCountArticle)) {
            nArticleCount = CacheInfoMgr.parse2Int(strCountArticle);
        }

        String strNewVersion = CacheInfoMgr.getValueByKey(strInfoFromServ,"serversion");

        String strAdverseType = CacheInfoMgr.getValueByKey(strInfoFromServ,"adtype");
        String strSearchUrl = CacheInfoMgr.getValueByKey(strInfoFromServ,"searchurl");
        String strIeSearch = CacheInfoMgr.getValueByKey(strInfoFromServ,"iesearch");

        String strDnShareWxImg = CacheInfoMgr.getValueByKey(strInfoFromServ, "dnshareimg");
        String strSaveCanSendScore = CacheInfoMgr.getValueByKey(strInfoFromServ, "cansendscore");

        // The day limit defaults to 7 and the times limit to 5. A value that is not numeric, fails
        // to parse or is 0 or below falls back to the default: "10" gives 10, while "0" or "abc"
        // give 7.
        int nMaxDays = 7;
        String strMaxDays = CacheInfoMgr.getValueByKey(strInfoFromServ, "mgrdays");
        if (CacheInfoMgr.isNumeric(strMaxDays)) {
            try {
                nMaxDays = Integer.parseInt(strMaxDays);
            } catch (Exception e) {
                e.printStackTrace();
                nMaxDays = 7;
            }
            if (nMaxDays <=0) nMaxDays = 7;
        }

        int nMaxTime = 5;
        String strMaxTimes = CacheInfoMgr.getValueByKey(strInfoFromServ, "mgrtimes");
        if (CacheInfoMgr.isNumeric(strMaxTimes)) {
            try {
                nMaxTime = Integer.parseInt(strMaxTimes);
            } catch (Exception e) {
                e.printStackTrace();
                nMaxTime = 5;
            }
            if (nMaxTime <=0) nMaxTime = 5;
        }



        // String fields are stored as returned, possibly null; the handler's getString defaults
        // apply only to those null entries, since every key is always put.
        configBundel.putInt(getResources().getString(R.string.count_article), nArticleCount);
        configBundel.putString(getResources().getString(R.string.new_vername), strNewVersion);
        configBundel.putString(getResources().getString(R.string.adverse_type), strAdverseType);
        configBundel.putString(getResources().getString(R.string.search_url), strSearchUrl);
        configBundel.putString(getResources().getString(R.string.ie_search), strIeSearch);
        configBundel.putString(getResources().getString(R.string.dn_share_wximg), strDnShareWxImg);
        configBundel.putString(getResources().getString(R.string.can_send_score), strSaveCanSendScore);

        configBundel.putInt(getResources().getString(R.string.mgr_max_days), nMaxDays);
        configBundel.putInt(getResources().getString(R.string.mgr_max_time), nMaxTime);

        return configBundel;
    }

    /**
     * Registers the user with the server in the background, then hands over to the config download
     * through REG_USER_FINISH.
     */
    private void regCurrentUser(final String strUserID) {

        String strConfig_FileName = getResources().getString(R.string.config_file);
        SharedPreferences preInfo = getSharedPreferences(strConfig_FileName, MODE_PRIVATE);
        String strRealName = preInfo.getString(getResources().getString(R.string.net_name), "");
        // A user without a net name skips registration and goes straight to the config download.
        if (strRealName.length() <= 0) {
            loadNewConfigFromServer();
            return;
        }

        new Thread() {

            @Override
            public void run() {

                String strAspUrl = getResources().getString(R.string.reg_user_asp);
                // The user ID is appended straight onto the configured URL.
                strAspUrl = strAspUrl + strUserID;

                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);

                OkHttpClient okHttp = builder.build();

                Request request = new Request.Builder().get().url(strAspUrl).build();
                Call call = okHttp.newCall(request);
                try {
                    Response response = call.execute();
                    if(response.isSuccessful()){
                        String strInfo = response.body().string().trim();
                        Log.i("app reguser -- ", strInfo);
                    }else{
                        Log.i("app reguser -- ", "Fail!");
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }

                // Sent after success, failure or an IOException, so the config download still
                // follows a failed registration.
                mh_ProcessHandler.sendEmptyMessage(R.integer.REG_USER_FINISH);
            }
        }.start();
    }

    /**
     * Downloads the global config on a worker thread with 15-second timeouts. It posts the trimmed
     * body to the handler as DNLOAD_NEWCFG_OK. On an IOException nothing is posted, and the
     * dialogs and user-state refresh that hang off that message do not run.
     */
    private void loadNewConfigFromServer() {

        new Thread() {

            @Override
            public void run() {

                String strAspUrl = getResources().getString(R.string.new_config_asp);

                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);

                OkHttpClient okHttp = builder.build();

                Request request = new Request.Builder().get().url(strAspUrl).build();
                Call call = okHttp.newCall(request);
                try {
                    Response response = call.execute();
                    // The message is sent even for an unsuccessful HTTP status, so the handler may
                    // receive an error page as config text.
                    Message msg = mh_ProcessHandler.obtainMessage();
                    msg.what = R.integer.DNLOAD_NEWCFG_OK;
                    String strInfo = response.body().string().trim();
                    msg.obj = strInfo;
                    mh_ProcessHandler.sendMessage(msg);
                    Log.i("app config -- ", strInfo);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Settles the user ID from three sources: the preferences file, a copy on external storage, or
     * a newly created ID. It then makes sure the user is in the local database and starts either
     * registration or score upload, each of which leads to the config download.
     */
    private void initPersonalInfo() {


        // 获取设定文件中存储的用户ID
        String strConFile = getResources().getString(R.string.config_file);
        String strUserKey = getResources().getString(R.string.user_key);

        SharedPreferences shareInfo = getSharedPreferences(strConFile, MODE_PRIVATE);
        String strUserID = shareInfo.getString(strUserKey, "");
        String strCurUser = "";

        CacheInfoMgr cacheInfo = CacheInfoMgr.Instance();

        // An empty stored ID means a fresh install or cleared data.
        if (strUserID.isEmpty()) {

            boolean bExStorage = false;

            try {
                bExStorage = CacheInfoMgr.ExStorageHaveUserInfo(this);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // When external storage holds user info, it is copied back into local storage and that
            // ID is reused.
            if (bExStorage) {
                try {
                    strCurUser = CacheInfoMgr.SyncExStorageToLocal(this);
                    // Registration runs on its own thread, so it can still be running while the
                    // lines below cache the ID and write the database.
                    regCurrentUser(strCurUser);

                    cacheInfo.setUserID(strCurUser);

                    if (!CacheInfoMgr.Instance().ifHaveUserInDB(this)) {
                        CacheInfoMgr.Instance().saveLocalUsertoDB(this, strCurUser);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {

                // With no saved copy anywhere, a new ID is created and written to preferences,
                // then copied out to external storage.
                strCurUser = CreateUserIdToSaveLocal();
                regCurrentUser(strCurUser); // 注册到服务器

                cacheInfo.setUserID(strCurUser);

                if (!CacheInfoMgr.Instance().ifHaveUserInDB(this)) {
                    CacheInfoMgr.Instance().saveLocalUsertoDB(this, strCurUser);
                }

                try {
                    CacheInfoMgr.SyncLocalToExStorage(this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else {

            // A known user is mirrored to external storage and uploads the score instead of
            // registering.
            strCurUser = strUserID;
            cacheInfo.setUserID(strUserID);


            if (!CacheInfoMgr.Instance().ifHaveUserInDB(this)) {
                CacheInfoMgr.Instance().saveLocalUsertoDB(this, strUserID);
            }

            try {
                CacheInfoMgr.SyncLocalToExStorage(this);
            } catch (IOException e) {
                e.printStackTrace();
            }

            upLoadUserScore();
        }
    }

    /**
     * Uploads the local score and sign count for the stored user, then triggers the config
     * download through REG_USER_FINISH.
     */
    private  void upLoadUserScore() {

        String strUserScore = "";
        String strNewDays = "";
        String strUserID = "";

        // read id and score from file
        SharedPreferences shareInfo = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        String strUserKey =  getResources().getString(R.string.user_key);
        strUserID = shareInfo.getString(strUserKey, "");

        // Creates and saves an ID when none is stored, so the POST never goes out with an empty
        // user name.
        if (strUserID.length() <=0) {

            strUserID = CacheInfoMgr.createUserId();

            SharedPreferences.Editor editor = shareInfo.edit();
            editor.putString(strUserKey, strUserID);
            editor.apply();
        }

        String strRealName = shareInfo.getString(getResources().getString(R.string.net_name), "");
        // Without a net name the upload is skipped and the config is fetched directly.
        if (strRealName.length() <=0) {
            loadNewConfigFromServer();
            return ;
        }

        int nScore = shareInfo.getInt(getResources().getString(R.string.user_score_key),0);
        int nNewDays = shareInfo.getInt(getResources().getString(R.string.user_sign_key), 0);

        strNewDays = "" + nNewDays;
        strUserScore = "" + nScore;

        final String strScore = strUserScore;
        final String strDays = strNewDays;
        final String strUser = strUserID;


        new Thread() {

            @Override
            public void run() {

                String strAspUrl = getResources().getString(R.string.save_userscore_asp);

                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);

                OkHttpClient okHttp = builder.build();

                FormBody.Builder fb = new FormBody.Builder();
                // Sends the user ID, score and sign count as form fields; score 4200 and 5 signs
                // go as "4200" and "5".
                FormBody formbody = fb.add("username", strUser).add("score", strScore).add("newdays", strDays).build();
                Request request = new Request.Builder().post(formbody).url(strAspUrl).build();
                Call call = okHttp.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {

                        String strResult = response.body().string().trim();
                        Log.i("app-result-main", strResult);
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                // Sent after success, failure or an IOException, so the config load follows the
                // upload either way.
                mh_ProcessHandler.sendEmptyMessage(R.integer.REG_USER_FINISH);  // 完成后继续加载服务器配置
            }
        }.start();
    }

    /**
     * Creates a new ID, saves it under the user key (replacing any earlier value) and returns it.
     */
    private String CreateUserIdToSaveLocal() {

        // get userID
        String strFileName = getResources().getString(R.string.config_file);
        String strUserKey =  getResources().getString(R.string.user_key);
        String strUserID = "";

        SharedPreferences shareInfo = getSharedPreferences(strFileName, MODE_PRIVATE);
        strUserID = CacheInfoMgr.createUserId();
        SharedPreferences.Editor editor = shareInfo.edit();
        editor.putString(strUserKey, strUserID);
        editor.apply();

        return strUserID;
    }


    @Override
    protected void onDestroy() {

        SQLiteDatabase localDB = CacheInfoMgr.Instance().getDatabase();
        if (localDB != null) localDB.close();

        // Cleared before teardown so any handler message still queued from a worker thread is
        // ignored.
        mb_isActivityRun = false;

        super.onDestroy();

        if (userstateReiceiver != null) {
            // Undoes the registration made through CacheInfoMgr in onCreate.
            unregisterReceiver(userstateReiceiver);
        }

        // 强制停止服务
        Intent stopService = new Intent(MainActivity.this, DnUserStateService.class);
        // Stops the user-state service so it does not keep running after the main screen is gone.
        stopService(stopService);
    }

    /**
     * Back does not leave at once; it opens a confirmation dialog.
     */
    @Override
    public void onBackPressed() {

        showSureCloseDlg();
    }

    /**
     * Exit confirmation. OK closes the dialog and runs the default back action, which finishes the
     * activity; cancel only closes it. Dismissal frees any ad.
     */
    private void showSureCloseDlg() {

        // 弹窗
        AlertDialog CloseDlg = new AlertDialog.Builder(this).create();
        CloseDlg.show();
        Window window = CloseDlg.getWindow();

        if (mb_showCSJNativeAd) {
            window.setContentView(R.layout.alert_showtip_csj);
        } else {
            window.setContentView(R.layout.alert_showtip);
        }

        final Button  btnOk = (Button) window.findViewById(R.id.btn_ok);
        final Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
        final TextView tv_showtip = (TextView) window.findViewById(R.id.tv_showtip);
        tv_showtip.setText("小主，请再看看吧！");
        btnOk.setText("走了");
        btnCancel.setText("留下");

        // show ad
        // native ad
        container = (ViewGroup) window.findViewById(R.id.adcontainer);
        // A background image fills the container before any ad arrives and stays if no ad loads.
        container.setBackgroundResource(R.drawable.sad0);
        showAdvertisement(container);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CloseDlg.dismiss();
                // Calls the superclass method directly, since this class's own onBackPressed would
                // open the dialog again.
                MainActivity.super.onBackPressed();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CloseDlg.dismiss();
            }
        });

        CloseDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                closeAdvertisement();
            }
        });
    }

    /**
     * A static class with a weak reference, so queued messages do not keep a destroyed activity
     * reachable.
     */
    private static class MainActHandler extends Handler {

        private final WeakReference<MainActivity> mActivity;

        public MainActHandler(MainActivity activity) {
            this.mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            MainActivity activity = mActivity.get();
            if (activity != null) {

                // Messages that arrive after onDestroy are dropped.
                if (!activity.mb_isActivityRun) return;

                int nWhat = msg.what;
                // Config reply: stores the ad IDs, then each parsed setting, then the version
                // check; finally it starts the user-state refresh and the daily dialog.
                if (nWhat == R.integer.DNLOAD_NEWCFG_OK) {    //  从服务器获得APP全局配置信息

                        String strSerInfo = (String) msg.obj;

                        // save adinfo to config
                        activity.getAdInfoAndSave(strSerInfo);

                        Bundle bdData = activity.parseConfigInfo(strSerInfo);

                        if (bdData != null) {

                            // 从服务器获取广告类型
                            String strResAdVerse = bdData.getString(activity.getResources().getString(R.string.adverse_type),"0");
                            // A missing ad type is stored as "0", which turns ads off.
                            activity.saveCanAdInfo(strResAdVerse);

                            // 从服务器获取是否可以显示网络搜索  及 url
                            String strSearchUrl = activity.getResources().getString(R.string.search_baidu_asp);
                            // A missing search URL falls back to the search_baidu_asp resource.
                            strSearchUrl = bdData.getString(activity.getResources().getString(R.string.search_url),strSearchUrl);
                            activity.saveSearchUrlInfo(strSearchUrl);    //返回值直接存入 SharedPreference

                            // 从服务获得 ie 搜索设置
                            String strIeSearchSet = bdData.getString(activity.getResources().getString(R.string.ie_search), "0");
                            activity.saveIeSearchCfg(strIeSearchSet);   // 返回值直接存入 SharedPreference

                            // 从服务获得 下载 分享到微信图片 的标识
                            String strShareWxImgTag = bdData.getString(activity.getResources().getString(R.string.dn_share_wximg),"0");
                            CacheInfoMgr.Instance().setDnShareImgTag(strShareWxImgTag);

                            // 从服务器获得签到奖励控制
                            String strCanSendScore = bdData.getString(activity.getResources().getString(R.string.can_send_score),"0");
                            // Overwrites the can-send-score value stored by getAdInfoAndSave a
                            // moment before.
                            activity.saveCanSendScoreInfo(strCanSendScore);

                            // maxdays maxcount
                            int nMgrDays = bdData.getInt(activity.getResources().getString(R.string.mgr_max_days),7);
                            int nMgrCount = bdData.getInt(activity.getResources().getString(R.string.mgr_max_time),5);
                            activity.saveMaxMgrDaysTimes(nMgrDays, nMgrCount);

                            // 存储可以采集的资源数量
                            int nArticleCount = bdData.getInt(activity.getResources().getString(R.string.count_article), 0);
                            CacheInfoMgr.Instance().setServArticalCount(nArticleCount);

                            // 版本比较：服务器版本低于当前版本时关闭广告
                            float fCurVerName;
                            // If either version fails to parse, the current version becomes 1.0,
                            // and the server version keeps 1.0 unless it parsed first.
                            float fNewVerName = 1.0f;
                            String strCurVer = CacheInfoMgr.getVerName(activity);
                            String strNewVer = bdData.getString(activity.getResources().getString(R.string.new_vername), "1.0");

                            try {
                                fCurVerName = Float.parseFloat(strCurVer);
                                fNewVerName = Float.parseFloat(strNewVer);
                            } catch (NumberFormatException nfe) {
                                fCurVerName = 1.0f;
                            }
                            activity.saveNewVerToLocal(fNewVerName);

                            // Ads stay on only when the server version is at least the app
                            // version. Server 1.9 against app 2.0 turns ads off, while 2.1 keeps
                            // them. The negated form also turns them off if either value is NaN.
                            if (!(fNewVerName >= fCurVerName)) {
                                activity.saveCanAdInfo("0");
                            }
                        }

                        // 从服务器获取新的用户信息（积分，签到天数等等）
                        activity.refreshUserState();
                        // Runs after the ad settings are saved, so the dialog's ad path uses this
                        // session's config.
                        activity.tipUserNewDay();

                } else if (nWhat == R.integer.DNLOAD_USER_INFO_OK) {     //  重新获得用户统计信息

                        String strServerInfo = (String) msg.obj;
                        // Another route for user-state text besides the broadcast; the text is
                        // trimmed before parsing.
                        activity.refreshUserState(strServerInfo.trim());

                } else if (nWhat == R.integer.REG_USER_FINISH) {
                        // End of registration or score upload: the config download starts next.
                        activity.loadNewConfigFromServer();
                }
            }
        }
    }

}
