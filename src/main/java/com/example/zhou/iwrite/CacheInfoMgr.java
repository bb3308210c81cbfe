/*
 * Holds process-wide session state and offers a set of static helpers. A lazily created singleton
 * keeps counters, flags, cached ad IDs and edit buffers in memory, and several of its getters fall
 * back to the shared-preferences file named by R.string.config_file. The table methods each open a
 * fresh MyOpenHelper, run one insert, delete or query on StoreArticle, StoreShare, HisArticle,
 * WriteZAN or LocalID, and then close the database. The static helpers parse semicolon-separated
 * key=value strings, format dates and times, and change bitmaps. They also unpack zip files, check
 * runtime permissions, and copy the user record between preferences and a file on external
 * storage. SyncLocalToExStorage writes the pair format that getValueByKey later reads back.
 */
package com.example.zhou.iwrite;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.widget.TextViewCompat;

import com.example.zhou.iwrite.ScoreShop.ScoreShopUtil;
import com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite.MyOpenHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Instance state lives in the single object returned by Instance(), while static members work
 * without it. The public static ad flags below are mutable state that every caller shares.
 */
public class CacheInfoMgr {
    public static final String MAIN_PAGEIDX_KEY = "PAGE_IDX";
    public static final String GROUP_TYPEID = "GROUP_TYPEID";
    public static final String FILE_KEY = "FILE";
    public static final String LINK_KEY = "LINK";
    public static final String TITLE_KEY = "TITLE";
    public static final String USERSTATE_KEY = "USER_STATE";
    public static final String LOCKSTATE_KEY = "LOCK_STATE";
    public static final String PROGRESS_KEY = "PROGRESS";
    public static final String PATH_KEY = "DIR";
    public static final String ALT_USERNAME_KEY = "ALT_USERNAME";

    public static final String SEARCH_NOW = "SEARCH_NOW";
    public static final String SEARCH_LOCAL = "SEARCH_LOCAL";
    public static final String SEARCH_BAIDU = "SEARCH_BAIDU";
    public static final String SEARCH_TYPE = "SEARCH_TYPE";

    public static final int ENTER_TYPE1 = 1;//自外部启动，自应用图标
    public static final int ENTER_TYPE2 = 2;// 自内部

    public static final int APP_WRITE_COUNT = 1;

    //////////积分相关////////////////////
    public static final int ONE_LEVEL_SCORE = 200;//升级所需积分为 级数*升级标准
    public static final int UNLOCK_TALK_SCORE = 100;//限制发言解锁分数
    public static final int READ_JIQIAO_SCORE = 5000;//每天阅读写作技巧得分
    public static final int NEW_DAY_SCORE = 3000;//新用户每天赠送3000积分
    public static final int NEW_USER_SCORE = 500;//用户注册时赠送500积分
    public static final int NEW_PHOTO_SCORE = 200;//用户设置头像时赠送200积分
    public static final int ONE_TALK_SCORE = 10;//用户回复赠送10积分
    public static final int ONE_CHENGYU_SCORE = 20;//用户浏览赠送20积分
    public static final int ONE_READ_SCORE = 50;//用户浏览赠送50积分
    public static final int ONE_LEVEL_CARD = 10;//用户升级赠送10张印记
    public static final int PUSH_ANSWER_SCORE = 5;//发布问题扣除分
    //////////////////////////////////////////

    public static final String PACKAGE_WECHAT = "com.tencent.mm";
    public static final String PACKAGE_QZONE = "com.qzone";
    public static final String PACKAGE_SINA = "com.sina.weibo";
    public static final String PACKAGE_MOBILE_QQ = "com.tencent.mobileqq";

    public static final String UPLOAD_IMG_ASHX = "upload/upload-file28.ashx";
    public static final int CONTRIBUTE_ARTICLE_SCORE = 0;

    public static final int SCORE_TYPE_ANSWER = 2;//答题类型
    public static final int SCORE_TYPE_READ = 1; //阅读类型

    public static final int TYPE_MAIN = 0;
    public static final int TYPE_CLASS = 1;

    public static final int DNLOAD_TYPE_APK = 10;
    public static final int DNLOAD_TYPE_WRITEDB = 11;

    public static final int HELPLIST_MAIN = 20;
    public static final int HELPLIST_SELF = 30;
    public static final int HELPLIST_ANSWER = 40;

    public static final int INTENT_REQUEST_UPPHOTO = 16;

    public static final int MAX_SIGN_DAYS = 20;
    public static final int NATIVE_MGR_DAYS = 7;
    public static final int NATIVE_MGR_TIMES = 5;

    public static final String BAIDU_PASS_MAIN = "search";
    public static final String LOG_PASS_MAIN = "zwbang";
    /**
     * Five sizes in ascending order, so an index from 0 to 4 selects one of them.
     */
    public static final float []FontSizeArr = {12,14,16,18,20};

    ////////////////////////////////////////////////////////////
    public static final int MEM_LEVEL_NOT = 0;
    public static final int MEM_LEVEL_PRE = 1;
    public static final int MEM_LEVEL_MEM = 2;
    public static final int MEM_LEVEL_MGR = 3;
    public static final int MEM_LEVEL_MAIN = 4;

    /**
     * These flags are static and mutable, so every screen reads and writes the same value. They
     * start as true only when the class is loaded.
     */
    public static boolean mb_canshowTalkAd = true;
    public static boolean mb_CanReadShowAd = true;
    public static boolean mb_CanSearchShowAd = true;

    /**
     * Singleton slot, filled on the first call to Instance().
     */
    private static CacheInfoMgr m_Info = null;

    private String mstr_CurSmsCode;
    private Activity m_mainActivity;
    private int mi_answercount = 0;
    private int mi_answerscore = 0;
    private int mi_exanswercount = 0;
    private int mi_askcount = 0;
    /**
     * Starts at -1 while the other counters start at 0, so a caller can tell a value that was
     * never set from a real zero.
     */
    private int mi_talkmsgcount = -1;
    private String mstr_conNum;
    private int mi_talkmsgmaincount = 0;
    private int mi_talkgrpmsgcount = 0;
    private int mi_fanscount = 0;
    private int mi_scareinfocount = 0;
    private int mi_commentnum = 0;

    private boolean mb_isDnloadUserState;
    private boolean mb_isGetMoney;
    private boolean mb_isFeedLearn;//老用户赠送积分
    private int mi_newdays = 0;//连续登陆天数

    private String mstr_ModifyTitle;
    private String mstr_ModifyContent;
    private String mstr_ModifyPushId; //最近热点PushId

    private String mstr_CurUserID;
    /**
     * Default search prefix that getBaiduLinkConfig returns when no value has been saved.
     */
    private static String BAIDULINK = "https://www.baidu.com/s?wd=";

    /**
     * Held only by reference through setDatabase and getDatabase; this class never opens or closes
     * this handle.
     */
    private SQLiteDatabase mdb_WriteDatabase;
    private boolean mb_isNeedDnLoadNewDb = false;
    private boolean mb_isDnloadWriteDB;
    private int mi_ArticalCount;
    private int mi_ServArticalCount;

    private String mstr_DBFileName;
    private String mstr_LocalUserServImgPath;
    private String mstr_PrevSearchKey;
    /**
     * Defaults to "1" and changes only through setDnShareImgTag.
     */
    private String mstr_ShareImgDnType = "1";
    /**
     * These counters only grow. getReadTimes and getSearchTimes reduce them modulo a period the
     * caller chooses.
     */
    private int    mi_ReadTimes = 0;
    private int    mi_SearchTimes = 0;

    private String mstr_servUID;
    private String mstr_userTag;
    private String mstr_userValid;

    private String mstr_adSplashId;
    private String mstr_adAppId;
    private String mstr_adBannerId;
    private String mstr_adNativeId;
    private String mstr_adInsertId;

    private String mstr_canTalk;
    private boolean mb_CanApplayUserInfo = true;
    private String mstr_contributePreView;
    private int    mi_AdverseType = 0;
    private String mstr_servRealName;
    private String mstr_servRealDay;
    private String mstr_goodUser;

    /**
     * Private, so the only instance is the one Instance() creates.
     */
    private  CacheInfoMgr()
    {

    }
    /**
     * Creates the instance on the first call and sets these defaults once; later calls return the
     * same object, so changed values are never reset. canTalk and isUserValid rely on the non-null
     * "1" strings set here.
     */
    public static  CacheInfoMgr Instance() {
        if(m_Info == null) {
            m_Info = new CacheInfoMgr();
            m_Info.mdb_WriteDatabase = null;
            m_Info.mb_isDnloadUserState = false;
            m_Info.mb_isDnloadWriteDB = false;
            m_Info.mb_isGetMoney = false;
            m_Info.mb_CanApplayUserInfo = true;
            m_Info.mstr_canTalk = "1";
            m_Info.mstr_contributePreView = "";
            m_Info.mstr_userTag = "";
            m_Info.mstr_userValid = "1";
            m_Info.mb_isFeedLearn = false;
        }
        return m_Info;
    }
    public void setDnloadUserState(boolean b) {
        mb_isDnloadUserState = b;
    }
    public boolean getDnloadUserState() {
        return mb_isDnloadUserState;
    }
    public void   setCurSmsCode(String strphonenum) {
        mstr_CurSmsCode = strphonenum;
    }
    public String getCurSmsCode() {
        return mstr_CurSmsCode;
    }

    public void setMainActivity(Activity mainactivity) {
        m_mainActivity = mainactivity;
    }
    public Activity getMainActivity() {
        return m_mainActivity;
    }

    public void setAnswerCount(int acount) {
        mi_answercount = acount;
    }
    public int getAnswerCount() {
        return mi_answercount;
    }

    public void setAnswerScore(int score) {mi_answerscore = score;}
    public int getAnswerScore(){return mi_answerscore;}

    public void setExAnswerCount(int exacount) {
        mi_exanswercount = exacount;
    }
    public int getExAnswerCount() {
        return mi_exanswercount;
    }

    public void setAskCount(int acount) {
        mi_askcount = acount;
    }
    public int getAskCount() {
        return mi_askcount;
    }

    public void setCmtCount(int acount) {
        mi_commentnum = acount;
    }
    public int getCmtCount() {
        return mi_commentnum;
    }

    public void setTalkMsgCount(int acount) {
        mi_talkmsgcount = acount;
    }
    public int getTalkMsgCount() {
        return mi_talkmsgcount;
    }

    public void setTalkMsgMainCount(int acount) {
        mi_talkmsgmaincount = acount;
    }
    public int getTalkMsgMainCount() {
        return mi_talkmsgmaincount;
    }

    public void setFansCount(int acount) {
        mi_fanscount = acount;
    }
    public int getFansCount() {
        return mi_fanscount;
    }

    public void setScareInfoCount(int acount) {
        mi_scareinfocount = acount;
    }
    public int getScareInfoCount() {
        return mi_scareinfocount;
    }

    public void    setGetMoneyState(boolean ismoney) {
        mb_isGetMoney = ismoney;
    }
    public boolean isGetMoney() {
        return mb_isGetMoney;
    }

    public boolean     isFeedLearn() {
        return mb_isFeedLearn;
    }
    public void        setFeedLearnState(boolean b) {
        mb_isFeedLearn = b;
    }

    public void   setModifyTitle(String str_Modifytxt)
    {
        mstr_ModifyTitle = str_Modifytxt;
    }
    public String getModifyTitle() {
        return mstr_ModifyTitle;
    }

    public void   setModifyContent(String str)
    {
        mstr_ModifyContent = str;
    }
    public String getModifyContent()
    {
        return mstr_ModifyContent;
    }

    public void setPreViewContent(String str) { mstr_contributePreView = str; }
    public String getPreViewContent() { return  mstr_contributePreView; }

    public void   setModifyPushId(String str_Modifytxt)
    {
        mstr_ModifyPushId = str_Modifytxt;
    }
    public String getModifyPushId() {
        return mstr_ModifyPushId;
    }

    public  void    setCanApplyUserInfo(boolean b) { mb_CanApplayUserInfo = b; }
    public  boolean getCanApplyUserInfo() { return mb_CanApplayUserInfo; }


    public void setSerUID(String str) { mstr_servUID = str;}
    public String getSerUID() { return  mstr_servUID;}

    public void setCanTalk(String str) { mstr_canTalk = str;}
    public String getCanTalk() { return  mstr_canTalk;}

    public void            setUserValid(String str) { mstr_userValid = str;}
    public String          getUserValid() { return  mstr_userValid;}

    public void setServRealName(String str) { mstr_servRealName = str; }
    public String getServRealName() { return  mstr_servRealName; }
    public void setServRealDay(String str) { mstr_servRealDay = str; }
    public String getServRealDay() { return  mstr_servRealDay; }
    public void setGoodUser(String str) { mstr_goodUser = str; }
    public String getGoodUser() { return  mstr_goodUser; }

    public void setConNum(String str) { mstr_conNum = str;}
    public String getConNum() { return  mstr_conNum;}

    public void setUserTag(String str) { mstr_userTag = str;}
    public String getUserTag() { return  mstr_userTag;}

    /**
     * Only the exact string "0" blocks talking. The default "1", an empty string and every other
     * value count as allowed.
     */
    public boolean canTalk()
    {
        return  !mstr_canTalk.equals("0");
    }


    /**
     * Same rule as canTalk: only "0" marks the user as invalid.
     */
    public boolean isUserValid()
    {
        return  !mstr_userValid.equals("0");
    }

    /**
     * A null or blank path is ignored and leaves both the memory copy and the saved preference
     * unchanged. The memory copy is trimmed, but the preference stores the untrimmed string, which
     * the getter trims when it reads it.
     */
    public void setUserServImgPath(Context cxt, String str_servpath)
    {
        if(str_servpath == null || str_servpath.trim().length() <= 0)
            return;
        mstr_LocalUserServImgPath = str_servpath.trim();

        // With a null context the path is kept only in memory for the life of the process.
        if(cxt!= null)
        {
            SharedPreferences sp = cxt.getSharedPreferences(cxt.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
            String key = cxt.getResources().getString(R.string.user_headimg_url);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, str_servpath);
            editor.apply();
        }

    }

    /**
     * Prefers the in-memory path and reads the preference only when that path is empty. The value
     * read is not copied back into memory, so every such call reads preferences again. Returns ""
     * rather than null when nothing is stored.
     */
    public String getUserServImgPath(Context cxt)
    {
        String result_str = mstr_LocalUserServImgPath == null?"":mstr_LocalUserServImgPath;

        if(cxt != null && (result_str == null || result_str.trim().length() <= 0)) {
            SharedPreferences sp = cxt.getSharedPreferences(cxt.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
            String key = cxt.getResources().getString(R.string.user_headimg_url);
            result_str = sp.getString(key, "");
        }
        return result_str.trim();
    }

    /**
     * Static, so it writes straight to preferences without touching the singleton. A null password
     * or a null context does nothing, while an empty string is stored.
     */
    public static void setLogPassword(Context context, String passstr) {
        if(passstr == null)
            return;

        if(context != null) {
            SharedPreferences sp = context.getSharedPreferences(context.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
            String key = context.getResources().getString(R.string.log_pass_key);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, passstr);
            editor.apply();
        }
        return ;
    }

    /**
     * Returns the stored value trimmed, or "" when the context is null or nothing was saved.
     */
    public static String getLogPassword(Context context) {
        String result_str = "";
        if(context != null) {
            SharedPreferences sp = context.getSharedPreferences(context.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
            String key = context.getResources().getString(R.string.log_pass_key);
            result_str = sp.getString(key, "");
        }
        return result_str == null?"":result_str.trim();
    }

    /**
     * Same null rules as setLogPassword, under the R.string.baidu_limit_key entry.
     */
    public static void setBaiduLimitPass(Context context, String passstr) {
        if(passstr == null)
            return;

        if(context != null) {
            SharedPreferences sp = context.getSharedPreferences(context.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
            String key = context.getResources().getString(R.string.baidu_limit_key);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, passstr);
            editor.apply();
        }
    }

    public static String getBaiduLimitPass(Context context) {
        String result_str = "";
        if(context != null) {
            SharedPreferences sp = context.getSharedPreferences(context.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
            String key = context.getResources().getString(R.string.baidu_limit_key);
            result_str = sp.getString(key, "");
        }
        return result_str == null?"":result_str.trim();
    }

    ////PreRegUserDate///////////////////////
    public static void setPreRegUserDateday(Context cxt, long i_date) {
        if(cxt != null) {
            SharedPreferences sp = cxt.getSharedPreferences(cxt.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
            String key = cxt.getResources().getString(R.string.reg_netname_day);
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(key, i_date);
            editor.apply();
        }
    }

    public static long getPreRegUserDateday(Context cxt) {
        long result = 0;
        if(cxt != null) {
            SharedPreferences sp = cxt.getSharedPreferences(cxt.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
            String key = cxt.getResources().getString(R.string.reg_netname_day);
            result = sp.getLong(key, 0);
        }
        return result;
    }

    /**
     * Setting null or "" here makes the getter fall back to preferences on its next call.
     */
    public void setAdSplashID(String str_id) {
        mstr_adSplashId = str_id;
        return ;
    }
    /**
     * Works as a read-through cache: a non-empty in-memory ID wins; otherwise the preference under
     * R.string.splash_ad_key is read and cached. An empty stored value is cached as empty, so
     * later calls read preferences again. No method in this class writes that preference, since
     * the setter only changes memory.
     */
    public String getAdSplashID(Context cxt) {
        String str_id = "";
        if(mstr_adSplashId != null && mstr_adSplashId.length() > 0)
        {
            str_id = mstr_adSplashId;
        }
        else {
            if (cxt == null)
                return str_id;
            String key = cxt.getResources().getString(R.string.splash_ad_key);
            SharedPreferences sp = cxt.getSharedPreferences(cxt.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
            str_id = sp.getString(key, "");
            mstr_adSplashId = str_id;
        }

        return str_id;
    }

    public void setAdAppID(String str_id) {
        mstr_adAppId = str_id;
        return ;
    }
    /**
     * Same read-through caching as getAdSplashID, keyed by R.string.app_ad_key.
     */
    public String getAdAppID(Context cxt) {
        String str_id = "";
        if(mstr_adAppId != null && mstr_adAppId.length() > 0)
        {
            str_id = mstr_adAppId;
        }
        else {
            if (cxt == null)
                return str_id;
            String key = cxt.getResources().getString(R.string.app_ad_key);
            SharedPreferences sp = cxt.getSharedPreferences(cxt.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
            str_id = sp.getString(key, "");
            mstr_adAppId = str_id;
        }
        return str_id;
    }

    public void setAdBannerID(String str_id) {
        mstr_adBannerId = str_id;
        return ;
    }
    /**
     * Same read-through caching as getAdSplashID, keyed by R.string.banner_ad_key.
     */
    public String getAdBannerID(Context cxt) {
        String str_id = "";
        if(mstr_adBannerId != null && mstr_adBannerId.length() > 0)
        {
            str_id = mstr_adBannerId;
        }
        else {
            if (cxt == null)
                return str_id;
            String key = cxt.getResources().getString(R.string.banner_ad_key);
            SharedPreferences sp = cxt.getSharedPreferences(cxt.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
            str_id = sp.getString(key, "");
            mstr_adBannerId = str_id;
        }
        return str_id;
    }

    public void setAdNativeID(String str_id) {
        mstr_adNativeId = str_id;
        return ;
    }
    /**
     * Same read-through caching as getAdSplashID, keyed by R.string.native_ad_key.
     */
    public String getAdNativeID(Context cxt) {
        String str_id = "";
        if(mstr_adNativeId != null && mstr_adNativeId.length() > 0)
        {
            str_id = mstr_adNativeId;
        }
        else {
            if (cxt == null)
                return str_id;
            String key = cxt.getResources().getString(R.string.native_ad_key);
            SharedPreferences sp = cxt.getSharedPreferences(cxt.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
            str_id = sp.getString(key, "");
            mstr_adNativeId = str_id;
        }
        return str_id;
    }

    public void setAdInsertID(String str_id) {
        mstr_adInsertId = str_id;
        return ;
    }
    /**
     * Same read-through caching as getAdSplashID, keyed by R.string.insert_ad_key.
     */
    public String getAdInsertID(Context cxt) {
        String str_id = "";
        if(mstr_adInsertId != null && mstr_adInsertId.length() > 0)
        {
            str_id = mstr_adInsertId;
        }
        else {
            if (cxt == null)
                return str_id;
            String key = cxt.getResources().getString(R.string.insert_ad_key);
            SharedPreferences sp = cxt.getSharedPreferences(cxt.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
            str_id = sp.getString(key, "");
            mstr_adInsertId = str_id;
        }
        return str_id;
    }


    public void setNeedDnLoadNewDb(boolean isneed)
    {
        mb_isNeedDnLoadNewDb = isneed;
    }
    public boolean isNeedDnLoadNewDb() {
        return mb_isNeedDnLoadNewDb;
    }

    public void setDnLoadWriteDbState(boolean isdnload)
    {
        mb_isDnloadWriteDB = isdnload;
    }
    public boolean isDnLoadingWriteDb()
    {
        return mb_isDnloadWriteDB;
    }

    public void setPrevSearchKey(String mstr_PrevSearchKey) {
        this.mstr_PrevSearchKey = mstr_PrevSearchKey;
    }
    public String getPrevSearchKey()
    {
        return mstr_PrevSearchKey;
    }

    public void setDnShareImgTag(String str_DnFlag)
    {
        mstr_ShareImgDnType = str_DnFlag;
    }
    public String getDnShareImgTag(){return mstr_ShareImgDnType;}
    /////////////////////////////////////////////////////////////////////////////////
    public void saveEnterType(int type,Context context) {
        if(context == null)
            return;
        String key = context.getResources().getString(R.string.entertypekey);
        SharedPreferences sp = context.getSharedPreferences(context.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, type);
        editor.apply();
    }
    /**
     * Returns 0 when nothing is saved or the context is null, a value distinct from both
     * ENTER_TYPE constants.
     */
    public int getEnterType(Context context) {
        if(context == null)
            return 0;
        String key = context.getResources().getString(R.string.entertypekey);
        SharedPreferences sp = context.getSharedPreferences(context.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        int result = sp.getInt(key,0);
        return result;
    }

    /**
     * Takes Resources as a separate argument and has no null check, so both arguments must be
     * non-null. Falls back to BAIDULINK when nothing is saved.
     */
    public String getBaiduLinkConfig(Context context,Resources res) {
        String result_str = "";
        String key = res.getString(R.string.baidukey);
        SharedPreferences sp = context.getSharedPreferences(res.getString(R.string.config_file), Context.MODE_PRIVATE);
        result_str = sp.getString(key,BAIDULINK);
        return result_str;
    }
    /**
     * Overwrites the saved prefix. Passing a null link removes the entry, since Editor.putString
     * treats null as remove, so the getter then falls back to the default.
     */
    public void setBaiduLinkConfig(Context context,Resources res, String linkstr) {
        String key = res.getString(R.string.baidukey);
        SharedPreferences sp = context.getSharedPreferences(res.getString(R.string.config_file), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, linkstr);
        editor.apply();
    }
    /////////////////////////////////////////////////////////////////////////////////
    public void addReadTimes()
    {
        mi_ReadTimes++;
    }
    /**
     * Returns the count modulo divide, computed as i - (i/divide)*divide. With 7 reads and a
     * divide of 3, the result is 7 - 2*3 = 1. As the count grows, the result cycles 1, 2, ...,
     * divide-1, 0. A divide of 1 or less returns the raw count.
     */
    public int getReadTimes(int divide) {
        int i_times = mi_ReadTimes;
        if(divide > 1)
            i_times = i_times - (i_times/divide)*divide;
        return i_times;
    }
        /////////////////////////////////////////////////////////////////////////////////
    public void addSearchTimes()
    {
        mi_SearchTimes++;
    }
    /**
     * Same modulo logic as getReadTimes, applied to the search counter.
     */
    public int getSearchTimes(int divide) {
        int i_times = mi_SearchTimes;
        if(divide > 1)
            i_times = i_times - (i_times/divide)*divide;
        return i_times;
    }
    /////////////////////////////////////////////////////////////////////////////////
    public void setArticalCount(int local_count)
    {
        mi_ArticalCount = local_count;
    }
    public  int  getArticalCount()
    {
        return  mi_ArticalCount;
    }

    public void setServArticalCount(int Serv_count)
    {
        mi_ServArticalCount = Serv_count;
    }
    public  int  getServArticalCount()
    {
        return  mi_ServArticalCount;
    }

    public SQLiteDatabase getDatabase()
    {
        return mdb_WriteDatabase ;
    }

    public void setDatabase(SQLiteDatabase db)
    {
        mdb_WriteDatabase = db;
    }

    public String getDBFileName(){return mstr_DBFileName;}
    public void   setDBFileName(String filename)
    {
        mstr_DBFileName = filename;
    }
    public String getUserID(){return mstr_CurUserID;}
    public void   setUserID(String userid)
    {
        mstr_CurUserID = userid;
    }

    /**
     * Creates a new helper on every call and closes the database after the insert. There is no
     * duplicate check, so two calls store two rows. Exceptions are printed and swallowed, so the
     * caller gets no sign of failure.
     */
    public void addGoodArticaltoDB(Context context,String content)
    {
        if(content == null || content.length() <= 0)
            return;

        MyOpenHelper dbhelper = new MyOpenHelper(context);
        SQLiteDatabase writeableDb = dbhelper.getReadableDatabase();

        try {
            if(writeableDb != null)
            {
                ContentValues values = new ContentValues();
                values.put("article",content);
                writeableDb.insert("WriteZAN", null, values);

                writeableDb.close();
                writeableDb = null;
            }
        }catch(Exception e)
        {e.printStackTrace();}
    }
    /**
     * Deletes every WriteZAN row whose article matches content under SQL LIKE. In SQLite, LIKE
     * ignores ASCII case and treats % and _ inside content as wildcards.
     */
    public void removeGoodArticalfromDB(Context context,String content)
    {
        if(content == null || content.length() <= 0)
            return;
        MyOpenHelper dbhelper = new MyOpenHelper(context);
        SQLiteDatabase writeableDb = dbhelper.getReadableDatabase();

        try {
            if(writeableDb != null)
            {
                writeableDb.delete("WriteZAN", "article like ? ", new String[] {content});
                writeableDb.close();
                writeableDb = null;
            }

        }catch(Exception e)
        {e.printStackTrace();}
    }

    /**
     * Only the title is required; fileLink may be null or empty and is stored as given.
     */
    public void addStoreSharetoDB(Context context,String title , String fileLink)
    {
        if(title == null || title.length() <= 0)
            return;
        MyOpenHelper dbhelper = new MyOpenHelper(context);
        SQLiteDatabase writeableDb = dbhelper.getReadableDatabase();

        try {
            if(writeableDb != null)
            {
                ContentValues values = new ContentValues();
                values.put("title",title);
                values.put("filelink", fileLink);
                writeableDb.insert("StoreShare", null, values);

                writeableDb.close();
                writeableDb = null;
            }
        }catch(Exception e)
        {e.printStackTrace();}

    }

    /**
     * Same insert pattern as addGoodArticaltoDB but into StoreArticle, also with no duplicate
     * check.
     */
    public void addStoreArticaltoDB(Context context,String content)
    {
        if(content == null || content.length() <= 0)
            return;

        MyOpenHelper dbhelper = new MyOpenHelper(context);
        SQLiteDatabase writeableDb = dbhelper.getReadableDatabase();

        try {
            if(writeableDb != null)
            {
                ContentValues values = new ContentValues();
                values.put("article",content);
                writeableDb.insert("StoreArticle", null, values);

                writeableDb.close();
                writeableDb = null;
            }
        }catch(Exception e)
        {e.printStackTrace();}
    }

    /**
     * Appends one history row. Trimming old rows is done separately through
     * getHistoryArticalsfromDB and removeHistoryArticalfromDB.
     */
    public void addHistoryArticaltoDB(Context context,String content)
    {
        if(content == null || content.length() <= 0)
            return;

        MyOpenHelper dbhelper = new MyOpenHelper(context);
        SQLiteDatabase writeableDb = dbhelper.getReadableDatabase();

        try {
            if(writeableDb != null)
            {
                ContentValues values = new ContentValues();
                values.put("article",content);
                writeableDb.insert("HisArticle", null, values);

                writeableDb.close();
                writeableDb = null;
            }
        }catch(Exception e)
        {e.printStackTrace();}
    }

    /**
     * Deletes every HisArticle row whose _id is strictly below delete_id, so the row that holds
     * delete_id stays. A negative id or a null context does nothing.
     */
    public void removeHistoryArticalfromDB(Context context,int delete_id)
    {
        if(context == null || delete_id < 0)
            return;
        MyOpenHelper dbhelper = new MyOpenHelper(context);
        SQLiteDatabase writeableDb = dbhelper.getReadableDatabase();

        try {
            if(writeableDb != null)
            {
                String transSql = "delete from HisArticle where _id < " + delete_id;
                writeableDb.execSQL(transSql);
                writeableDb.close();
                writeableDb = null;
            }

        }catch(Exception e)
        {e.printStackTrace();}
    }


    /**
     * Deletes the StoreShare rows whose title matches under LIKE, with the same case and wildcard
     * rules as the WriteZAN delete.
     */
    public void removeStoreSharefromDB(Context context,String title)
    {
        if(title == null|| title.length() <= 0)
            return;
        MyOpenHelper dbhelper = new MyOpenHelper(context);
        SQLiteDatabase writeableDb = dbhelper.getReadableDatabase();

        try {
            if(writeableDb != null)
            {
                writeableDb.delete("StoreShare", "title like ? ", new String[] {title});
                writeableDb.close();
                writeableDb = null;
            }

        }catch(Exception e)
        {e.printStackTrace();}
    }


    public void removeStoreArticalfromDB(Context context,String content)
    {
        if(content == null || content.length() <= 0)
            return;
        MyOpenHelper dbhelper = new MyOpenHelper(context);
        SQLiteDatabase writeableDb = dbhelper.getReadableDatabase();

        try {
            if(writeableDb != null)
            {
                writeableDb.delete("StoreArticle", "article like ? ", new String[] {content});
                writeableDb.close();
                writeableDb = null;
            }

        }catch(Exception e)
        {e.printStackTrace();}
    }

    /**
     * This overload takes no content and empties the whole StoreArticle table.
     */
    public void removeStoreArticalfromDB(Context context)
    {
        MyOpenHelper dbhelper = new MyOpenHelper(context);
        SQLiteDatabase writeableDb = dbhelper.getReadableDatabase();

        try {
            if(writeableDb != null)
            {
                writeableDb.delete("StoreArticle", null, null);
                writeableDb.close();
                writeableDb = null;
            }

        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Empties the whole StoreShare table.
     */
    public void removeStoreSharefromDB(Context context)
    {
        MyOpenHelper dbhelper = new MyOpenHelper(context);
        SQLiteDatabase writeableDb = dbhelper.getReadableDatabase();

        try {
            if(writeableDb != null)
            {
                writeableDb.delete("StoreShare", null, null);
                writeableDb.close();
                writeableDb = null;
            }

        }catch(Exception e)
        {e.printStackTrace();}
    }

    /**
     * Reports whether any WriteZAN row matches content under LIKE. Returns false for empty input
     * and also when a database error is caught, so an error looks the same as no match.
     */
    public boolean isGoodArticalValidinDB(Context context,String content)
    {
        if(content == null || content.length() <= 0)
            return false;
        MyOpenHelper dbhelper = new MyOpenHelper(context);
        boolean result = false;
        SQLiteDatabase writeableDb = dbhelper.getReadableDatabase();

        try {
            if(writeableDb != null)
            {
                Cursor cursor = writeableDb.query("WriteZAN", null, "article like ? ", new String[] {content},null,null,null);
                if(cursor != null)
                {
                    int n_count = cursor.getCount();
                    if(n_count > 0)
                        result = true;

                    cursor.close();
                    cursor = null;
                }

                writeableDb.close();
                writeableDb = null;
            }
        }catch(Exception e)
        {e.printStackTrace();}

        return  result;
    }

    /**
     * Here getReadableDatabase runs inside the try block, so a failure to open the database is
     * also caught and gives false.
     */
    public  boolean isStoreShareValidinDB(Context cxt, String content)
    {
        if(content == null || content.length() <= 0)
            return  false;
        boolean result = false;
        MyOpenHelper dbhelper = new MyOpenHelper(cxt);

        try {
            SQLiteDatabase writeableDb = dbhelper.getReadableDatabase();
            if(writeableDb != null)
            {
                Cursor cursor = writeableDb.query("StoreShare", null, "title like ? ", new String[] {content},null,null,null);
                if(cursor != null)
                {
                    int n_count = cursor.getCount();
                    if(n_count > 0)
                        result = true;

                    cursor.close();
                    cursor = null;
                }
                writeableDb.close();
                writeableDb = null;
            }
        }catch(Exception e)
    {e.printStackTrace();}

        return result;
    }

    /**
     * Same check as isStoreShareValidinDB, but on StoreArticle's article column.
     */
    public  boolean isStoreArticalValidinDB(Context cxt, String content)
    {
        if(content == null || content.length() <= 0)
            return  false;
        boolean result = false;
        MyOpenHelper dbhelper = new MyOpenHelper(cxt);

        try {
            SQLiteDatabase writeableDb = dbhelper.getReadableDatabase();
            if(writeableDb != null)
            {
                Cursor cursor = writeableDb.query("StoreArticle", null, "article like ? ", new String[] {content},null,null,null);
                if(cursor != null)
                {
                    int n_count = cursor.getCount();
                    if(n_count > 0)
                        result = true;

                    cursor.close();
                    cursor = null;
                }

                writeableDb.close();
                writeableDb = null;
            }
        }catch(Exception e)
        {e.printStackTrace();}

        return  result;
    }

    // 只把最后 removetimes 条记录加入 dataset，返回多出记录中最后一条的 _id，没有多出时返回 -1
    public int getHistoryArticalsfromDB(Context context,Set<String> dataset ,int removetimes)
    {
        // Example: with 12 rows and removetimes 10, remove_count is 2. The first two rows in
        // cursor order are skipped and old_maxid ends as the _id of the second, while the other
        // ten articles go into dataset. A null dataset returns -1 before the database is opened.
        int  old_maxid = -1;
        if(dataset == null)
            return old_maxid;
        MyOpenHelper dbhelper = new MyOpenHelper(context);
        SQLiteDatabase writeableDb = dbhelper.getReadableDatabase();
        try {
            if(writeableDb != null)
            {
                Cursor cursor = writeableDb.query("HisArticle", null, null,null,null,null,null);
                if(cursor != null)
                {
                    int remove_count = 0;
                    int cur_count = cursor.getCount();
                    // When removetimes is negative, remove_count exceeds the row count: with 5
                    // rows and -1 it becomes 6, so every row counts as surplus and dataset gets
                    // nothing.
                    if (cur_count > removetimes) {
                        remove_count = cur_count - removetimes;
                    }

                    // moveToFirst returns false on an empty table, so the loop never runs and -1
                    // is returned.
                    boolean bl = cursor.moveToFirst();
                    int cindex = cursor.getColumnIndex("article");
                    int cindex_id = cursor.getColumnIndex("_id");//获取_id实际索引
                    while (bl)
                    {
                        if(remove_count > 0) {
                            remove_count--;
                            old_maxid = cursor.getInt(cindex_id);
                        }
                        else {
                            // dataset is a Set, so duplicate articles collapse into a single
                            // entry.
                            dataset.add(cursor.getString(cindex));
                        }
                        bl = cursor.moveToNext();
                    }
                    cursor.close();
                    cursor = null;
                }
                writeableDb.close();
                writeableDb = null;
            }
        }catch(Exception e)
        {e.printStackTrace();}
        return  old_maxid;
    }

    /**
     * Adds every StoreArticle article to the caller's set without clearing it first, and returns
     * that same set. A null set is returned unchanged.
     */
    public Set<String> getStoreArticalsfromDB(Context context,Set<String> dataset )
    {
        if(dataset == null)
            return dataset;

        MyOpenHelper dbhelper = new MyOpenHelper(context);
        SQLiteDatabase writeableDb = dbhelper.getReadableDatabase();

        try {
            if(writeableDb != null)
            {
                Cursor cursor = writeableDb.query("StoreArticle", null, null,null,null,null,null);
                if(cursor != null)
                {
                    boolean bl = cursor.moveToFirst();
                    int cindex = cursor.getColumnIndex("article");
                    while (bl)
                    {
                        dataset.add(cursor.getString(cindex));
                        bl = cursor.moveToNext();
                    }
                    cursor.close();
                    cursor = null;
                }
                writeableDb.close();
                writeableDb = null;
            }
        }catch(Exception e)
        {e.printStackTrace();}

        return  dataset;
    }

    public void getStoreSharefromDB(Context context,ArrayList<HashMap<String,String>> arr_list )
    {
        if(arr_list == null)
            return ;
        // Clearing comes first, so a failed query leaves the list empty rather than holding old
        // rows.
        arr_list.clear();
        MyOpenHelper dbhelper = new MyOpenHelper(context);
        SQLiteDatabase writeableDb = dbhelper.getReadableDatabase();

        try {
            if(writeableDb!= null)
            {
                Cursor cursor = writeableDb.query("StoreShare", null, null,null,null,null,null);
                if(cursor != null)
                {
                    boolean bl = cursor.moveToFirst();
                    int index_1 = cursor.getColumnIndex("title");
                    int index_2 = cursor.getColumnIndex("filelink");

                    while (bl)
                    {
                        HashMap<String,String> zonghe = new HashMap<String,String>();
                        String text_1 = cursor.getString(index_1);
                        String text_2 = cursor.getString(index_2);

                        zonghe.put("title", text_1);
                        zonghe.put("filelink",text_2);

                        // The same two values are also stored under name and subtype, so readers
                        // that use either pair of keys see the data.
                        zonghe.put("name",text_1);
                        zonghe.put("subtype", text_2);

                        arr_list.add(zonghe);
                        bl = cursor.moveToNext();
                    }
                    cursor.close();
                    cursor = null;
                }
                writeableDb.close();
                writeableDb = null;
            }
        }catch(Exception e)
    {e.printStackTrace();}
}

    /**
     * Wraps key_words as %key_words% for a substring LIKE search, where % or _ typed by the user
     * also act as wildcards. Empty or null key_words returns null, and a null dataset also returns
     * null. Otherwise the caller's set is filled without clearing and then returned.
     */
    public Set<String> getStoreArticalsfromDB(Context context,Set<String> dataset ,String key_words)
    {
        if(key_words == null || key_words.length() <= 0)
            return null;
        String sel_key = "%"+key_words+"%";
        String[] sel_keywords = new String[] {sel_key};

        if(dataset == null)
            return dataset;

        MyOpenHelper dbhelper = new MyOpenHelper(context);
        SQLiteDatabase writeableDb = dbhelper.getReadableDatabase();

        try {
            if(writeableDb != null)
            {
                Cursor cursor = writeableDb.query("StoreArticle", null, "article like ? ", sel_keywords,null,null,null);
                if(cursor != null)
                {
                    boolean bl = cursor.moveToFirst();
                    int cindex = cursor.getColumnIndex("article");
                    while (bl)
                    {
                        dataset.add(cursor.getString(cindex));
                        bl = cursor.moveToNext();
                    }
                    cursor.close();
                    cursor = null;
                }
                writeableDb.close();
                writeableDb = null;
            }
        }catch(Exception e)
        {e.printStackTrace();}

        return  dataset;
    }

    /**
     * Works like getStoreSharefromDB but keeps only rows whose title contains key_words. With
     * empty key_words it returns before clearing, so arr_list keeps its old contents.
     */
    public void getStoreSharesfromDB(Context context,ArrayList<HashMap<String,String>> arr_list ,String key_words)
    {
        if(key_words == null || key_words.length() <= 0)
            return ;
        String sel_key = "%"+key_words+"%";
        String[] sel_keywords = new String[] {sel_key};

        if(arr_list == null)
            return  ;
        arr_list.clear();

        MyOpenHelper dbhelper = new MyOpenHelper(context);
        SQLiteDatabase writeableDb = dbhelper.getReadableDatabase();
        try {
            if(writeableDb != null)
            {
                Cursor cursor = writeableDb.query("StoreShare", null, "title like ? ",sel_keywords,null,null,null);
                if(cursor != null)
                {
                    boolean bl = cursor.moveToFirst();
                    int index_1 = cursor.getColumnIndex("title");
                    int index_2 = cursor.getColumnIndex("filelink");

                    while (bl)
                    {
                        HashMap<String,String> zonghe = new HashMap<String,String>();
                        String text_1 = cursor.getString(index_1);
                        String text_2 = cursor.getString(index_2);
                        zonghe.put("title", text_1);
                        zonghe.put("filelink",text_2);
                        zonghe.put("name",text_1);
                        zonghe.put("subtype", text_2);

                        arr_list.add(zonghe);
                        bl = cursor.moveToNext();
                    }
                    cursor.close();
                    cursor = null;
                }
                writeableDb.close();
                writeableDb = null;
            }
        }catch(Exception e)
        {e.printStackTrace();}
    }

    /**
     * Inserts one StoreArticle row per set element, without checking existing rows, so articles
     * already stored are duplicated. A null set does nothing.
     */
    public void setStoreArticalstoDB(Context context,Set<String> dataset )
    {
        if(dataset == null)
            return;
        MyOpenHelper dbhelper = new MyOpenHelper(context);

        SQLiteDatabase writeableDb = dbhelper.getReadableDatabase();
        if(writeableDb != null)
        {
            for (String keyid_article : dataset) {
                ContentValues values = new ContentValues();
                values.put("article",keyid_article);
                writeableDb.insert("StoreArticle", null, values);
            }
            writeableDb.close();
            writeableDb = null;
        }
    }

    /**
     * Adds a LocalID row. There is no duplicate check, so isLocalUserInDB is the way to test for
     * an existing name first.
     */
    public void saveLocalUsertoDB(Context context,String username) {
        if(username == null || username.length() <= 0)
            return;
        MyOpenHelper dbhelper = new MyOpenHelper(context);
        SQLiteDatabase writeableDb = dbhelper.getReadableDatabase();

        try {
            if(writeableDb != null)
            {
                ContentValues values = new ContentValues();
                values.put("username",username);
                writeableDb.insert("LocalID", null, values);

                writeableDb.close();
                writeableDb = null;
            }
        }catch(Exception e)
        {e.printStackTrace();}
    }

    /**
     * Removes every LocalID row.
     */
    public void clearLocalUserFromDB(Context context) {
        MyOpenHelper dbhelper = new MyOpenHelper(context);
        SQLiteDatabase writeable = dbhelper.getReadableDatabase();

        try {
            if(writeable != null)
            {
                writeable.delete("LocalID",null,null);
                writeable.close();
                writeable = null;
            }

        }catch(Exception e)
        {e.printStackTrace();}
    }

    /**
     * Matches the exact name with LIKE, so names that differ only in ASCII letter case still
     * match.
     */
    public boolean isLocalUserInDB(Context context,String username)
    {
        if(username == null || username.length() <= 0)
            return false;
        MyOpenHelper dbhelper = new MyOpenHelper(context);
        boolean result = false;

        try {
            SQLiteDatabase writeableDb = dbhelper.getReadableDatabase();
            if(writeableDb != null)
            {
                Cursor cursor = writeableDb.query("LocalID", null, "username like ? ", new String[] {username},null,null,null);
                if(cursor != null)
                {
                    int n_count = cursor.getCount();
                    if(n_count > 0)
                        result = true;

                    cursor.close();
                    cursor = null;
                }

                writeableDb.close();
                writeableDb = null;
            }
        }catch(Exception e)
    {e.printStackTrace();}

        return  result;
    }

    public boolean ifHaveUserInDB(Context context)
    {
        MyOpenHelper dbhelper = new MyOpenHelper(context);
        boolean result = false;
        String username = "";
        try {
            SQLiteDatabase writeableDb = dbhelper.getReadableDatabase();
            if(writeableDb != null)
            {
                // With username fixed at "", the pattern is "%%", which matches any non-null
                // username. The result is therefore true whenever LocalID holds at least one row
                // with a username.
                Cursor cursor = writeableDb.query("LocalID", null, "username like ? ", new String[] {"%"+ username+"%"},null,null,null);
                if(cursor != null)
                {
                    int n_count = cursor.getCount();
                    if(n_count > 0)
                        result = true;

                    cursor.close();
                    cursor = null;
                }

                writeableDb.close();
                writeableDb = null;
            }
        }catch(Exception e)
        {e.printStackTrace();}

        return  result;
    }

    /**
     * Asks the context where the app keeps a database called filename; the file need not exist.
     * getSystemDBPath below returns the parent directory of the same path.
     */
    public   String getSystemDBFilePath(Context cxt, String filename)
    {
        File   dbfile = cxt.getDatabasePath(filename);
        if(dbfile != null)
            return dbfile.getPath();
        else
            return "";
    }

    public    String getSystemDBPath(Context cxt, String filename)
    {
        File   dbfile = cxt.getDatabasePath(filename);
        if(dbfile != null)
        {
            return dbfile.getParent();
        }
        else
        {
            return "";
        }
    }

    /**
     * Checks existence only, so a directory at path also counts.
     */
    public   boolean isFileExist(String path)
    {
        File   file_db = new File(path);
        return file_db.exists();
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete fails on a
     * non-empty directory. Failures are ignored, so part of the tree may remain. A path that is
     * neither a file nor a directory, such as a missing one, is left alone.
     */
    public void RecursionDeleteFile(File file){
        if(file.isFile()){
            file.delete();
            return;
        }
        if(file.isDirectory()){
            File[] childFile = file.listFiles();
            if(childFile == null || childFile.length == 0){
                file.delete();
                return;
            }
            for(File childFiles : childFile){
                RecursionDeleteFile(childFiles);
            }
            file.delete();
        }
    }

    /**
     * Takes everything after the first '?'. When there is none, indexOf gives -1 and substring(0)
     * keeps the whole string. It splits on '&' and returns the first part that contains key
     * anywhere, with key= removed: "x?a=1&b=2" with key "b" gives "2". Matching uses contains, not
     * a prefix test, so the first part whose text includes key is the one taken.
     */
    public static    String getURLValueByKey(String url,String key)
    {
        String result = "";
        if(url == null || key == null)
            return result;

        String head_key = "?";
        String body_key = key +"=";

        int ptr = url.indexOf(head_key);
        String tmp_str = url.substring(ptr+1);
        String[] sourceStrArray = tmp_str.split("&");
        int len = sourceStrArray.length;

        for(int i = 0; i < len; i++)
        {
            String strvalue = sourceStrArray[i];
            boolean rt = strvalue.contains(key);
            if(rt)
            {
                result = strvalue.replace(body_key,"");
                break;
            }
        }

        return result;
    }
    /**
     * Moves today's date by ndays through Calendar, which handles month and year rollover, and
     * returns it as yyyy-MM-dd. If parsing fails, today's date is returned in the same format.
     */
    public static String getOldDate(int ndays) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();


        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + ndays);//按天数移动日期,整数往后推,负数往前移动

        Date tempdate = null;
        try {
            tempdate = formatter.parse(formatter.format(calendar.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
            return   formatter.format(date);
        }

        return formatter.format(tempdate);
    }

    public static String getCurDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        return formatter.format(date);
    }

    /**
     * Replaces the ASCII apostrophe and parentheses with full-width forms and trims; input must be
     * non-null. When ScoreShopUtil grants authority, it appends ;bakGrnd=N;, so
     * getValueByKey(result, "bakGrnd") can read the colour type back.
     */
    public static String tryFormatMsg(String input,Context context) {
        String result = input.replace("'","’");
        result = result.replace("(","（");
        result = result.replace(")","）");
        result = result.trim();

        if(ScoreShopUtil.IshaveAuthority(context) ) {
            int color_type = ScoreShopUtil.getMsgBackGroundInfo( context);
            result = result+";bakGrnd="+color_type+";";
        }
        return  result;
    }
    /**
     * Finds the first key= and returns the trimmed text up to the next ';'. For "a=1;b=2;" and key
     * "b", index lands on 4 and moves past "b=" to 6; the next ';' is at 7, giving "2". A value
     * with no trailing ';' gives "". The search is plain indexOf, so key "b" also matches inside
     * "ab=" if that appears earlier.
     */
    public static String getValueByKey(String org_str, String key) {
        String result = "";
        if(org_str == null || org_str.length() <= 0 ||
                key == null || key.length() <= 0)
            return result;

        String split = key+"=";
        String split_1 = ";";

        int index = org_str.indexOf(split);
        int endindex = 0;

        if(index >= 0) {
            index += split.length();
            endindex = org_str.indexOf(split_1,index);
            if(endindex > 0)
            {
                result = org_str.substring(index,endindex).trim();
            }
        }
        return  result;
    }

    /**
     * Same lookup as getValueByKey, but with a terminator the caller chooses and no trimming, so
     * surrounding spaces stay in the result. key_split must be non-null, or indexOf throws.
     */
    public static String getValueByKeySplit(String org_str, String key,String key_split) {
        String result = "";
        if(org_str == null || org_str.length() <= 0 ||
                key == null || key.length() <= 0)
            return result;

        String  split_1 = key_split;
        String split = key+"=";

        int index = org_str.indexOf(split);
        int endindex = 0;

        if(index >= 0) {
            index += split.length();
            endindex = org_str.indexOf(split_1,index);
            if(endindex > 0)
            {
                result = org_str.substring(index,endindex);
            }
        }
        return  result;
    }

    /**
     * Adds each trimmed piece between separators to the caller's list without clearing it. "a,
     * b,,c" split on "," adds "a", "b", "" and "c": the empty piece between two separators is
     * kept. A trailing separator adds nothing, because the final remainder is empty.
     */
    public static void  getValuesBySplit(String org_str, String key_split,ArrayList<String> arrstrlist) {
        if(arrstrlist == null)
            return;
        if(org_str == null || org_str.length() <= 0 ||
                key_split == null || key_split.length() <= 0){
            return;
        }

        String  split = key_split;
        String  process_str = org_str;

        int index = process_str.indexOf(split);

        while(index >= 0 && process_str.length() > 0)
        {
            String ssstr = process_str.substring(0,index);
            if(ssstr != null)
                ssstr = ssstr.trim();
            arrstrlist.add(ssstr);
            process_str = process_str.substring(index+split.length());
            index = process_str.indexOf(split);
        }
        if(process_str.length()>0)
            arrstrlist.add(process_str.trim());
    }

    /**
     * Shows a dialog only when the CAN_APP_DEBUG boolean resource is true, and does nothing
     * otherwise. context must be able to host an AlertDialog, which normally means an Activity.
     */
    public static void PopDebugInfo(Context context, String txt, String txt2) {
        Resources res = context.getResources();

        if(res.getBoolean(R.bool.CAN_APP_DEBUG)) {
            String strtxt2 = "";
            if (txt2 != null && txt2.length() > 0)
                strtxt2 = txt2;
            new AlertDialog.Builder(context)
                    .setMessage(txt + strtxt2)
                    .show();
        }
    }
    ////////////////////////////////////////////////////

    public static boolean isNumeric(String str){
        // Accepts ASCII digits only, so "-5", "1.0" and " 7" all return false. Null and empty are
        // rejected first, because [0-9]* on its own matches the empty string.
        if(str == null||str.length() <= 0)
            return  false;
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() ){
            return false;
        }
        return true;
    }

    /**
     * Returns 0 for anything isNumeric rejects, negatives included. A digit string beyond int
     * range, such as "3000000000", still passes isNumeric and makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static int parse2Int(String str){
        int result = 0;
        if(isNumeric(str))
        {
            result = Integer.parseInt(str);
        }

        return  result;
    }

    /**
     * Same rule as parse2Int, over the long range.
     */
    public static long parse2Long(String str){
        long result = 0;
        if(isNumeric(str))
        {
            result = Long.parseLong(str);
        }

        return  result;
    }

    /**
     * Has no null check, so cxt must be non-null. Returns "" when no id is stored.
     */
    public  static String getLocalUserId(Context cxt) {
        SharedPreferences sp = cxt.getSharedPreferences(cxt.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        String key = cxt.getResources().getString(R.string.user_key);
        String local_id = sp.getString(key,"");

        return  local_id;
    }

    public  static String getLocalUserNetName(Context cxt) {
        SharedPreferences sp = cxt.getSharedPreferences(cxt.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        String key = cxt.getResources().getString(R.string.net_name);
        String local_netname = sp.getString(key,"");

        return  local_netname;
    }

    /**
     * Joins "ZWB", the current milliseconds, a random number from 0 to 99 and the local time with
     * no separators. The random part has one or two digits, so the length of the result varies.
     * Uniqueness rests on the millisecond value plus the random number.
     */
    public static String createUserId()
    {
        long sys_curcount = System.currentTimeMillis();
        Random rand = new Random();
        int nextint = rand.nextInt(100);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        Date date = new Date();
        String cur_date = formatter.format(date);

        String mac_str = "ZWB" + sys_curcount + nextint + cur_date;
        return  mac_str;
    }
    /**
     * Puts the host from R.string.img_ip_address in front of the relative path. A null or empty
     * url returns "" rather than the bare prefix. The _help and 1 variants differ only in which
     * resource supplies the prefix.
     */
    public static String getUserImgWholeURL(Resources res,String url)
    {
        String result = "";
        if(url != null && url.length() > 0)
        {
            result = res.getString(R.string.img_ip_address) + url;
        }
        return  result;
    }
    public static String getUserImgWholeURL_help(Resources res, String url)
    {
        String result = "";
        if(url != null && url.length() > 0)
        {
            result = res.getString(R.string.img_ip_address2) + url;
        }
        return  result;
    }
    public static String getUserImgWholeURL1(Resources res,String url)
    {
        String result = "";
        if(url != null && url.length() > 0)
        {
            result = res.getString(R.string.img_ip_address1) + url;
        }
        return  result;
    }
    /**
     * Copies in 1 KB chunks and creates or truncates target. Errors are printed and swallowed, so
     * target may be left partial without the caller knowing. Both streams are closed in finally
     * even when the copy fails.
     */
    public static void copyFile(File source, File target) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(source);
            outputStream = new FileOutputStream(target);
            byte[] buffer = new byte[1024];
            int ret = -1;
            while ((ret = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, ret);
            }
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the version code saved by saveLocalVersionToCfg, or 0 when none is saved. The name
     * counterpart below defaults to "1.0" instead.
     */
    public static int getLocalVersionFromCfg(Context context,Resources res)
    {
        String key_name = res.getString(R.string.config_file);
        String key = res.getString(R.string.local_version);
        SharedPreferences sp = context.getSharedPreferences(key_name, Context.MODE_PRIVATE);
        int local_version = sp.getInt(key,0);
        return  local_version;
    }
    public static String getLocalVerNameFromCfg(Context context,Resources res)
    {
        String key_name = res.getString(R.string.config_file);
        String key = res.getString(R.string.local_vername);
        SharedPreferences sp = context.getSharedPreferences(key_name, Context.MODE_PRIVATE);
        String local_name = sp.getString(key,"1.0");
        return  local_name;
    }
    public static void saveLocalVersionToCfg(Context context,Resources res, int appversion) {
        String key_name = res.getString(R.string.config_file);
        String key = res.getString(R.string.local_version);
        SharedPreferences sp = context.getSharedPreferences(key_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, appversion);
        editor.apply();
    }
    public static void saveLocalVerNameToCfg(Context context,Resources res, String ver_name) {
        String key_name = res.getString(R.string.config_file);
        String key = res.getString(R.string.local_vername);
        SharedPreferences sp = context.getSharedPreferences(key_name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, ver_name);
        editor.apply();
    }

    public static int getVersionCode(Context context) {//获取版本号(内部识别号)
        try {
            // If the package lookup fails, the catch returns 0.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
    public static String getVerName(Context context) {//获取版本号
        String verName = "";
        try {
            verName =context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
        }
        return verName;
    }

    public void    setAdverseType(int i_type) {
        mi_AdverseType = i_type;
    }
    public int     getAdverseType() {
        return mi_AdverseType;
    }

    /**
     * Scans every installed package for an exact name match. A null context, or a null or blank
     * name, returns false.
     */
    public static boolean isInstallApp(Context context, String packname){
        if(   (context==null)||(packname==null) || packname.trim().length()<= 0 ){
            return false;
        }

        List<PackageInfo> pInfoList = context.getPackageManager().getInstalledPackages(0);

        if (pInfoList != null) {
            for (int i = 0; i < pInfoList.size(); i++) {
                PackageInfo pInfo = pInfoList.get(i);
                if(packname.equals(pInfo.packageName) )
                    return true;
            }
        }

        return false;
    }

    /**
     * When WeChat is installed, opens its timeline share screen directly by component; otherwise
     * shows a toast. The image is attached only if imagefile is an existing regular file. The text
     * goes in the Kdescription extra, with null or empty content sent as "".
     */
    public static void shareWechatMoment(Context context, String content,File imagefile){

        if(isInstallApp(context,PACKAGE_WECHAT))
        {
            Intent intent = new Intent();
            ComponentName componentName = new ComponentName(PACKAGE_WECHAT, "com.tencent.mm.ui.tools.ShareToTimeLineUI");
            intent.setComponent(componentName);

            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/*"); // mime type

            if(imagefile != null && imagefile.isFile() && imagefile.exists())
            {
                Uri file_uri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    //判断版本是否在7.0以上
                    file_uri = FileProvider.getUriForFile(context, "com.hm.retrofitrxjavademo.fileprovider", imagefile);
                } else {
                    file_uri = Uri.fromFile(imagefile);
                }

                intent.putExtra(Intent.EXTRA_STREAM, file_uri);
            }
            intent.putExtra("Kdescription", TextUtils.isEmpty(content) ? "" : content);

            // NEW_TASK is needed because context may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        else {
            Toast.makeText(context, "您需要安装微信客户端", Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Clamps width and height to the source size, rejects a start point outside 0..width by
     * 0..height, then cuts the region. Example on a 100x80 bitmap: x=10 with width=200 clamps
     * width to 100 and passes the range check. But 10+100 goes past the edge, so createBitmap
     * throws IllegalArgumentException, which is caught, and null is returned.
     */
    public static Bitmap trimBitmap(Bitmap srcBitmap,int x, int y, int width, int height)
    {
        if (srcBitmap == null)
            return null;

        int maxwidth = srcBitmap.getHeight();
        if(maxwidth < height)
            height = maxwidth;

        maxwidth = srcBitmap.getWidth();
        if(maxwidth < width)
            width = maxwidth;

        Bitmap b1 = null;
        try {
            if(x < 0 || x > width ||
                    y < 0 || y > height )
                return null;

            b1 = Bitmap.createBitmap(srcBitmap, x, y,width, height,null,false);
        }catch(Exception e) {
            e.printStackTrace();
        }
        return b1;

    }

    /**
     * Scales to exactly w by h, ignoring aspect ratio: 200x100 scaled to 100x100 uses factors 0.5
     * and 1.0, with filtering on. A target size of zero produces an empty bitmap; createBitmap
     * throws, and null is returned.
     */
    public static Bitmap resizeImage(Bitmap bitmap, int w, int h)
    {
        if(bitmap == null)
            return null;

        Bitmap BitmapOrg = bitmap;
        int width = BitmapOrg.getWidth();
        int height = BitmapOrg.getHeight();
        int newWidth = w;
        int newHeight = h;

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        Bitmap resizedBitmap = null;
        try{
            matrix.postScale(scaleWidth, scaleHeight);
            resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0,
                    width, height, matrix, true);
        }catch(Exception e)
        {
            e.printStackTrace();
            resizedBitmap = null;
        }

        return resizedBitmap;

    }

    /**
     * The result has the size and config of the top bitmap. The bottom bitmap is drawn at x 0 so
     * that its lower edge lines up with the top's lower edge. With a top 300 pixels tall and a
     * bottom 100 tall, the offset is 200. A taller bottom bitmap clamps the offset to 0, and its
     * lower part is clipped.
     */
    public static Bitmap mergeBitmap(Bitmap topBitmap, Bitmap bottomBitmap){
        if(topBitmap == null || bottomBitmap == null)
            return null;

        int offset = topBitmap.getHeight() - bottomBitmap.getHeight();
        offset = offset < 0?0:offset;

        Bitmap resultBitmap = null;
        try {
            resultBitmap= Bitmap.createBitmap(topBitmap.getWidth(),
                    topBitmap.getHeight(), topBitmap.getConfig());

            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(topBitmap, new Matrix(), null);
            canvas.drawBitmap(bottomBitmap, 0, offset, null);
        }catch(Exception e)
        { e.printStackTrace();
            resultBitmap = null;
        }

        return  resultBitmap;
    }
    /**
     * Renders what the view shows at its current scroll position into an RGB_565 bitmap. That
     * format has no alpha, so transparent areas come out black. Before layout the width or height
     * is 0, createBitmap throws, and null is returned.
     */
    public static Bitmap convertViewToBitmap(View view){
        if(view == null)
            return null;

        int w = view.getWidth();
        int h = view.getHeight();
        Bitmap bmp = null;
        try{
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            Canvas c = new Canvas(bmp);
            // Shifting by the negative scroll offsets draws the visible part rather than the
            // content origin.
            c.translate(-view.getScrollX(), -view.getScrollY());
            view.draw(c);
        }catch(Exception e)
        {
            e.printStackTrace();
            bmp = null;
        }
        return bmp;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to path/filename, overwriting any existing file.
     * mkdir creates only the last directory level, so a missing parent makes the open fail and the
     * method returns false.
     */
    public static boolean saveImageToLocal(Bitmap bmp, String path,String filename) {
        boolean result = false;
        if(bmp == null || filename == null || path == null)
            return result;

        if(filename.length()<=0 || path.length()<=0)
            return result;

        File file = new File(path);
        if(!file.exists()||!file.isDirectory()){
            file.mkdir();
        }
        File imageFile = new File(path, filename);
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return  result;
    }

    /**
     * Counts whole days since the Unix epoch in UTC by dividing the millisecond time by 86,400,000
     * and truncating. The division is done in float, so the quotient is first rounded to float
     * precision and then cast.
     */
    public static long getCurDateDay(){
        long back_values = 0;
        try {
            Date date = new Date();
            long date_amount = (long) (date.getTime() / 86400000f);
            back_values = date_amount;
        }catch(Exception e)
        {e.printStackTrace();}
        return back_values;
    }

    /**
     * Extracts the zip's entries into destDir; if the zip cannot be opened, it is deleted and
     * false is returned. Directory entries are created with a single mkdir unless their path
     * contains "../". File entries whose path has a ".." segment are skipped, and so are files
     * that already exist, so earlier output is never overwritten. Any stream error returns false
     * at once, and the remaining entries are not extracted.
     */
    public static boolean upZipFile(String zipPath, String destDir){

        ZipFile zfile = null;
        try {
            //关键语句，传递压缩包的路径，解析出ZipFile对象
            zfile = new ZipFile(zipPath);
        } catch (IOException e) {
            e.printStackTrace();
            File imagefie = new File(zipPath);
            if(imagefie != null)
                imagefie.delete();
            return false;
        }
        //获取压缩包中的各个子文件/文件夹
        Enumeration<? extends ZipEntry> zList = zfile.entries();
        ZipEntry ze = null;
        byte[] buf = new byte[1024];

        while (zList.hasMoreElements()) {
            //依次获取压缩包中的文件/文件夹
            ze = zList.nextElement();
            //判断该元素是否为一个文件夹
            if (ze.isDirectory()) {
                String dirstr = destDir + "/" + ze.getName();
                Log.i("zipentry is dir",  "dirstr="+ dirstr);
                dirstr.trim();
                //符合条件的需要创建该文件夹在文件系统中面
                if(!dirstr.contains("../")) {
                    File f = new File(dirstr);
                    if (!f.exists()) {
                        f.mkdir();
                    }
                }
                continue;
            }
            String entryName = ze.getName().replace("\\","/");
            // Wrapping the name in slashes lets one contains check catch ".." at the start, in the
            // middle or at the end: "../x" becomes "/../x/".
            if(("/" + entryName + "/").contains("/../"))
                continue;
            // getRealFileName also creates any missing parent directories for nested entries.
            File file = getRealFileName(destDir,ze.getName());
            if(file != null && file.exists())
                continue;
            OutputStream os = null;
            try {
                os = new BufferedOutputStream(new FileOutputStream(file));
            } catch (FileNotFoundException e) {
                Log.i("file not find " ,e.getMessage() );
                return false;
            }
            InputStream is = null;
            try {
                is = new BufferedInputStream(zfile.getInputStream(ze));
            } catch (IOException e) {
                Log.i("BufferedInputStream " ,e.getMessage() );
                return false;
            }

            int readLen = 0;
            try {
                while ((readLen = is.read(buf, 0, 1024)) != -1) {
                    os.write(buf, 0, readLen);
                }
            }catch (IOException e) {
                Log.i("os.write " ,e.getMessage() );
                return false;
            }

            // Streams are closed after each entry before the next one, so open handles do not pile
            // up across many entries.
            try {
                is.close();
                os.close();
            }catch (IOException e) {
                Log.i("is.close " ,e.getMessage() );
                return false;
            }
        }
        try {
            zfile.close();
        } catch (IOException e) {
            Log.i("zfile.close " ,e.getMessage() );
            return false;
        }
        return true;
    }

    /**
     * Builds baseDir/absFileName one segment at a time after turning backslashes into slashes, and
     * creates the parent directories. For baseDir "/d" and "a/b/c.txt" it makes /d/a/b and returns
     * /d/a/b/c.txt. A name with a single segment is joined directly without creating directories.
     * Null or empty input returns null.
     */
    public static File getRealFileName(String baseDir, String absFileName){

        if(baseDir == null || absFileName == null)
            return null;
        if(absFileName.length() <= 0 ||baseDir.length() <= 0)
            return null;

        absFileName = absFileName.replace("\\","/");
        String[] dirs = absFileName.split("/");
        File ret = new File(baseDir);

        if(dirs.length  > 1 ){
            for (int i = 0 ; i < dirs.length -1;i++) {
                ret = new File(ret, dirs[i]);
            }
            if(!ret.exists())
                ret.mkdirs();
            ret = new File(ret, dirs[dirs.length - 1]);
        }
        else
            ret = new File(ret,absFileName);

        return ret;
    }

    /**
     * Formats a count of seconds as hh:mm:ss with two-digit padding. 3725 first gives minute 62
     * and second 5, then hour 1 and minute 2, so the result is "01:02:05". Hours of 100 or more
     * print with three digits.
     */
    public static String getTimeString(int playtime) {
        int hour = 0;
        int minute = playtime / 60;
        int second = playtime % 60;

        if(minute >= 60)
        {
            hour = minute/60;
            minute = minute%60;
        }

        String hourstr = "";
        String minutestr = "";
        String secondstr = "";

        if(second < 10)
            secondstr = "0"+second;
        else
            secondstr = ""+second;
        if(minute < 10)
            minutestr = "0"+minute;
        else
            minutestr = ""+minute;
        if(hour < 10)
            hourstr = "0"+hour;
        else
            hourstr = ""+hour;

        hourstr = hourstr+":"+minutestr+":"+secondstr;
        return hourstr;
    }

 /**
  * Turns on uniform auto-sizing from min up to 18 dip in 1 dip steps. TextViewCompat throws
  * IllegalArgumentException unless min is positive and below that maximum.
  */
 public static void setTextAutoSize(TextView tv,int min,int max){

        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                (TextView)tv, min,
                18, 1, TypedValue.COMPLEX_UNIT_DIP);
    }

    /**
     * Same as setTextAutoSize, but the upper bound is the caller's max, so min must be below max.
     */
    public static void setTextAutoSizeTrue(TextView tv,int min,int max){

        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                (TextView)tv, min,
                max, 1, TypedValue.COMPLEX_UNIT_DIP);
    }

 /**
  * Uses the platform's default range for uniform auto-size.
  */
 public static void setTextAutoSize(TextView tv){

        TextViewCompat.setAutoSizeTextTypeWithDefaults(
                (TextView)tv,TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }

    // 只接收本应用发出的广播（低版本用清单里声明的签名权限）
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter){
        // From API 33 the flag alone keeps other apps' broadcasts out. Below 33 the permission
        // name is built from the package name, so it follows the applicationId.
        if (Build.VERSION.SDK_INT >= 33)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    /**
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect; below
     * API 21 nothing changes. Any exception, such as an unknown colour id, is printed and ignored.
     */
    public static void setWindowStatusBarColor(Activity activity, int colorResId){
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(activity.getResources().getColor(colorResId));
            }
        }catch(Exception e)
        {e.printStackTrace();}
    }

    /**
     * Removes \ / * < > | and double quotes, changes : ? ' ( ) and , to full-width forms, then
     * trims. "a/b:c?" becomes "ab：c？", and null returns null.
     */
    public static  String FormateDbString(String str_key) {
        if(str_key == null)
            return null;

        String result = str_key;
        result = result.replace("\\","");
        result = result.replace("/","");
        result = result.replace(":","：");
        result = result.replace("*","");
        result = result.replace("?","？");
        result = result.replace("<","");
        result = result.replace(">","");
        result = result.replace("|","");
        result = result.replace("\"","");
        result = result.replace("'","’");
        result = result.replace("(","（");
        result = result.replace(")","）");
        result = result.replace(",","，");
        result = result.trim();
        return  result;
    }

    /**
     * Null or empty text counts as valid.
     */
    public static boolean isTalkMsgValid(String str_key) {
        if(str_key == null|| str_key.length() <= 0)
            return  true;

        // Removes spaces and several ASCII and full-width punctuation marks, then uppercases,
        // before the substring checks. Because of this, spacing or dots between letters do not
        // avoid a match, and the Latin entries also match lower-case input. Any single hit rejects
        // the whole message.
        String result_str = str_key.replace(" ","");
        result_str = result_str.replace(",","");
        result_str = result_str.replace("，","");

        result_str = result_str.replace(".","");
        result_str = result_str.replace("。","");

        result_str = result_str.replace("'","");
        result_str = result_str.replace("‘","");
        result_str = result_str.replace("’","");

        result_str = result_str.replace("“","");
        result_str = result_str.replace("”","");

        result_str = result_str.toUpperCase();

        if(
                        result_str.contains("SB") ||
                        result_str.contains("撩妹") ||
                        result_str.contains("傻逼") ||
                        result_str.contains("傻B") ||
                        result_str.contains("妈逼") ||
                        result_str.contains("婊子") ||
                        result_str.contains("神经") ||
                        result_str.contains("我操") ||
                        result_str.contains("操你妈") ||
                        result_str.contains("老公") ||
                        result_str.contains("老婆") ||
                        result_str.contains("情书") ||
                        result_str.contains("恋爱") ||
                        result_str.contains("亲嘴") ||
                        result_str.contains("表白") ||
                        result_str.contains("鸡巴") ||
                        result_str.contains("男朋友") ||
                        result_str.contains("女朋友") ||
                        result_str.contains("喜欢我") ||
                        result_str.contains("喜欢你") ||
                        result_str.contains("男友") ||
                        result_str.contains("女友") ||
                        result_str.contains("贱人") ||
                        result_str.contains("滚") ||
                        result_str.contains("他妈的") ||
                        result_str.contains("女盆友") ||
                        result_str.contains("男盆友") ||
                        result_str.contains("处对象") ||
                        result_str.contains("有病") ||
                        result_str.contains("老子") ||
                        result_str.contains("找死") ||
                        result_str.contains("脑残") ||
                        result_str.contains("智障") ||
                        result_str.contains("二逼") ||
                        result_str.contains("操你") ||
                        result_str.contains("猪头") ||
                        result_str.contains("TM") ||
                        result_str.contains("傻子") ||
                        result_str.contains("我靠") ||
                        result_str.contains("卧槽") ||
                        result_str.contains("去死") ||
                        result_str.contains("黄图") ||
                        result_str.contains("找对象") ||
                        result_str.contains("收对象") ||
                        result_str.contains("不要脸") ||
                        result_str.contains("垃圾货") ||
                        result_str.contains("男票") ||
                        result_str.contains("女票") ||
                        result_str.contains("GUN") ||
                        result_str.contains("\u5ac2\u5b50") ||
                        result_str.contains("畜生") ||
                        result_str.contains("骚逼") ||
                        result_str.contains("狗屎") ||
                        result_str.contains("单身狗") ||
                        result_str.contains("混蛋")
                )
            return false;

        return  true;
    }

//////////////////////////////////////////////////////////////////
    public static boolean ifHaveLocationPriv(Context cxt) {
        // Below API 23 permissions are granted at install, so true is returned without a check;
        // from 23 the runtime grant is checked.
        if (Build.VERSION.SDK_INT >= 23) {
            return checkHaveLocationPriv(cxt);
        }
        else {
            return  true;
        }
    }

    public static boolean ifHavePhonePriv(Context cxt) {
        // Same API 23 split as ifHaveLocationPriv, for READ_PHONE_STATE.
        if (Build.VERSION.SDK_INT >= 23) {
            return checkHavePhonePriv(cxt);
        }
        else {
            return  true;
        }
    }

    public static boolean ifHaveStoragePriv(Context cxt) {
        // Same API 23 split as ifHaveLocationPriv, for WRITE_EXTERNAL_STORAGE; the three
        // external-storage sync methods depend on it.
        if (Build.VERSION.SDK_INT >= 23) {
            return checkHaveStoragePriv(cxt);
        }
        else {
            return  true;
        }
    }

    @TargetApi(23)
    private static boolean checkHaveLocationPriv(Context cxt) {
        int priv = 0;
        if(cxt == null)
            return  false;
        priv = cxt.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        return  priv == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(23)
    private static boolean checkHavePhonePriv(Context cxt) {
        int priv = 0;
        if(cxt == null)
            return  false;
        priv = cxt.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
        return  priv == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(23)
    private static boolean checkHaveStoragePriv(Context cxt) {
        int priv = 0;
        if(cxt == null)
            return  false;
        priv = cxt.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return  priv == PackageManager.PERMISSION_GRANTED;
    }

    /////////////////////////////////////////////////////////////////////////
    public  static boolean ExStorageHaveUserInfo(Context context) throws IOException {
        // Returns true only when storage permission is held, external storage is mounted, the
        // user-info file exists at the storage root and its user_key entry is non-empty. Non-blank
        // lines are joined without any separator, so each key=value pair has to end with its own
        // ';' rather than a line break.
        boolean result = false;
        if(context == null)
            return false;

        if(!ifHaveStoragePriv(context))
            return false;

        String sdcard_state_str = Environment.getExternalStorageState();
        if( !sdcard_state_str.equals(Environment.MEDIA_MOUNTED))
            return  false;

        String exroot_path = Environment.getExternalStorageDirectory().getAbsolutePath();

        String readfilepath = exroot_path + "/"+ context.getResources().getString(R.string.exfile_user_info);

        File newFile = new File(readfilepath);
        if(!newFile.exists() )
            return  false;

        String org_info = "";
        StringBuilder sb = new StringBuilder();

        InputStream inputstream = new FileInputStream(newFile);
        BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputstream));

        String line = "";
        while ((line = bufferReader.readLine()) != null) {
            if(line.trim().length() > 0)
                sb.append(line);
        }
        bufferReader.close();
        inputstream.close();
        org_info = sb.toString();

        String local_id = getValueByKey(org_info,context.getResources().getString(R.string.user_key));
        getValueByKey(org_info,context.getResources().getString(R.string.user_score_key));

        if(local_id != null && local_id.length() > 0)
            result = true;

        return  result;
    }

    public  static String SyncExStorageToLocal(Context context) throws IOException {
        // Reads the user-info file under the same conditions as ExStorageHaveUserInfo. When it
        // holds a user id, writes the id, net name and grade into preferences and returns the id;
        // otherwise returns "" and changes nothing. The grade goes through parse2Int, so a missing
        // or non-digit value is stored as 0. Score entries in the file are not copied back.
        String result = "";

        if(context == null)
            return result;

        if(!ifHaveStoragePriv(context))
            return result;
        String sdcard_state_str = Environment.getExternalStorageState();
        if( !sdcard_state_str.equals(Environment.MEDIA_MOUNTED))
            return  result;

        String exroot_path = Environment.getExternalStorageDirectory().getAbsolutePath();

        String readfilepath = exroot_path + "/"+ context.getResources().getString(R.string.exfile_user_info);

        File newFile = new File(readfilepath);
        if(!newFile.exists())
            return  result;
        String org_info = "";
        StringBuilder sb = new StringBuilder();

        InputStream inputstream = new FileInputStream(newFile);
        BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputstream));

        String line = "";
        while ((line = bufferReader.readLine()) != null) {
            if(line.trim().length() > 0)
                sb.append(line);
        }
        bufferReader.close();
        inputstream.close();
        org_info = sb.toString();

        String local_id = getValueByKey(org_info,context.getResources().getString(R.string.user_key));
        String net_name = getValueByKey(org_info,context.getResources().getString(R.string.net_name));
        String grade_value = getValueByKey(org_info, context.getResources().getString(R.string.user_grade));

        if(local_id != null && local_id.length() > 0) {
            result = local_id;
            SharedPreferences sp = context.getSharedPreferences(context.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
            String key = context.getResources().getString(R.string.user_key);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, local_id);

            editor.putString(context.getResources().getString(R.string.net_name), net_name);
            int grade = parse2Int(grade_value);
            editor.putInt(context.getResources().getString(R.string.user_grade), grade);
            editor.apply();
        }
        return  result;
    }

    public  static String SyncLocalToExStorage(Context context) throws IOException {
        // Writes the preference values as key=value; pairs with resource strings as keys,
        // replacing the whole file. This is the format that SyncExStorageToLocal and
        // ExStorageHaveUserInfo parse. Returns the stored id, which is "" when none is saved.
        String result = "";
        if(context == null)
            return result;

        if(!ifHaveStoragePriv(context))
            return result;

        String sdcard_state_str = Environment.getExternalStorageState();
        if( !sdcard_state_str.equals(Environment.MEDIA_MOUNTED))
            return  result;
        String exroot_path = Environment.getExternalStorageDirectory().getAbsolutePath();

        String store_filepath = exroot_path + "/"+ context.getResources().getString(R.string.exfile_user_info);

        File newFile = new File(store_filepath);
        // createNewFile only creates an empty file; FileWriter below truncates and rewrites it
        // either way.
        if(!newFile.exists())
            newFile.createNewFile();

        SharedPreferences sp = context.getSharedPreferences(context.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        String key_id = context.getResources().getString(R.string.user_key);
        String local_id = sp.getString(key_id,"");

        String score_key = context.getResources().getString(R.string.user_score_key);
        int user_score = sp.getInt(score_key,0);

        String answerscore_key = context.getResources().getString(R.string.user_answer_score);
        int answer_score = sp.getInt(answerscore_key,0);

        String daoru_key = context.getResources().getString(R.string.user_daoru_score);
        int daoru_score = sp.getInt(daoru_key,0);
        // Caps the imported score at the answer score: an answer score of 30 with a daoru score of
        // 50 writes 30.
        if(daoru_score > answer_score)
            daoru_score = answer_score;

        String net_key = context.getResources().getString(R.string.net_name);
        String net_name = sp.getString(net_key,"");

        String grade_key =context.getResources().getString(R.string.user_grade);
        int grade_value = sp.getInt(grade_key,0);

        String save_str = key_id+"="+local_id+";"+score_key+"="+user_score+";"+answerscore_key+"="+answer_score+";"+daoru_key+"="+daoru_score+";"+ net_key+"="+ net_name+";"+ grade_key+"="+ grade_value+";";
        FileWriter fw  = new FileWriter(newFile);
        fw.write(save_str);
        fw.flush();
        fw.close();
        fw = null;

        result = local_id;
        return  result;
    }

 //////////////////////////////////////////////////////////////////////////////////////////
    public   static String  getCurrentUserID(Context cxt) {
        // A null context returns a single space rather than "", so an isEmpty check on the result
        // would treat it as a present id.
        if(cxt == null)
            return  " ";
        String keyname = cxt.getResources().getString(R.string.config_file);
        String key = cxt.getResources().getString(R.string.user_key);
        SharedPreferences sp = cxt.getSharedPreferences(keyname, Context.MODE_PRIVATE);
        String result = sp.getString(key,"");
        return  result;
    }

    public static String  getCurrentUserName(Context cxt) {
        if(cxt == null)
            return  "";
        SharedPreferences sp = cxt.getSharedPreferences(cxt.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        String net_key = cxt.getResources().getString(R.string.net_name);
        String net_name = sp.getString(net_key,"");
        return net_name;
    }
/////////////////////////////////////////////////////////////////////////////////////////

    static public boolean isApkInDebug(Context context) {
        // True when the installed build is marked debuggable. Any exception, such as from a null
        // context, gives false.
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

//////////////////////////////////////////////////////////////////////////////////////////
}
