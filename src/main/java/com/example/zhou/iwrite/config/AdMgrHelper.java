/*
 * Decides whether each ad placement may be shown, and stores ad-related settings in the single
 * SharedPreferences file named by R.string.config_file. The display checks read a control string
 * from that file and look for the letters "C" and "T". The splash check also reads an in-memory
 * singleton flag that marks the first ad of the day. Other helpers store a day stamp and a
 * personalization state, which is also passed to GlobalSetting. saveCSJAdInfo writes six CSJ ad
 * identifiers together, and separate getters read each one back.
 */
package com.example.zhou.iwrite.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.R;
import com.qq.e.comm.managers.setting.GlobalSetting;

import java.util.HashMap;

public class AdMgrHelper {

    //广点通
    public static final String GDT_APPID = "YOUR_GDT_APP_ID";
    /**
     * These values are stored under gdt_personal_key, and openGDTPersonSet and closeGDTPersonSet
     * pass the same numbers, 0 and 1, to GlobalSetting.setPersonalizedState.
     */
    public static final int GDT_PERSIONAL_OPEN = 0;
    public static final int GDT_PERSIONAL_CLOSE = 1;

    /**
     * The single instance is created lazily and lives only in memory, so the first-time flag
     * starts again as true whenever the process starts.
     */
    private static AdMgrHelper m_Helper = null;
    private AdMgrHelper() {}

    /**
     * Stays true until a caller clears it through setIfTodayFirstTimeAd; canShowCSJSplashAd and
     * isFirstTimeAd read it.
     */
    private boolean mb_isTodayFirstTimeAd;
    /**
     * The first call creates the instance and sets the first-time flag to true; every later call
     * returns that same object without touching the flag.
     */
    public static AdMgrHelper Instance()
    {
        if(m_Helper == null) {
            m_Helper = new AdMgrHelper();
            m_Helper.mb_isTodayFirstTimeAd = true;
        }
        return m_Helper;
    }

    public void setIfTodayFirstTimeAd(boolean bfirsttime){
        mb_isTodayFirstTimeAd = bfirsttime;
    }

    public boolean getIfTodayFirstTimeAd(){
        return mb_isTodayFirstTimeAd;
    }


    //含C则展示；含T则不展示；否则仅在非当日首次时展示
    public static boolean canShowCSJSplashAd(Context context){
        // "C" takes priority, so a control string holding both "C" and "T" still returns true
        // here.
        if(checkCtrlKey(context, "C") ){
            return true;
        }
        // With neither letter present, the splash shows only after the first-time flag is cleared:
        // a flag of true gives false and a flag of false gives true. With "T" present the result
        // is false whatever the flag holds.
        if(!checkCtrlKey(context, "T")) {
            boolean bfirsttime =  AdMgrHelper.Instance().getIfTodayFirstTimeAd();
            if(!bfirsttime)
                return true;
        }
        return false;
    }

    public static boolean canShowCSJNative_InsertAd(Context context){
        // Native and insert ads depend on "C" alone; "T" and the first-time flag play no part
        // here.
        return checkCtrlKey(context, "C");
    }

    public static boolean canShowCSJBannerAd(Context context, boolean isgdt){
        if(checkCtrlKey(context, "C") ){
            return true;
        }
        // Uses the same priority as the splash check, but when neither letter is present the
        // caller's isgdt argument decides the result.
        if(checkCtrlKey(context, "T")) {
            return false;
        }
        return isgdt;
    }

    /**
     * Runs a substring test on the string stored under R.string.can_send_score. A missing entry
     * reads as empty, so every key tests false. A key longer than one character must appear as one
     * contiguous run.
     */
    protected static boolean checkCtrlKey(Context context, String key){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        String account = sharedPreferences.getString(context.getResources().getString(R.string.can_send_score), "");
        if(account.contains(key))
            return true;
        return false;
    }

    public static boolean isFirstTimeAd(Context context){
        return AdMgrHelper.Instance().getIfTodayFirstTimeAd();
    }

    public static void saveFirstAdTime(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.config_file), context.MODE_PRIVATE);
        String account = context.getResources().getString(R.string.showad_day_key);
        SharedPreferences.Editor ed = sharedPreferences.edit();
        // Stores CacheInfoMgr.getCurDateDay() under showad_day_key. apply() writes to disk in the
        // background, but reads from the same preferences see the new value at once.
        ed.putLong(account, CacheInfoMgr.getCurDateDay());
        ed.apply();
    }

    public static long getFirstAdTime(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.config_file), context.MODE_PRIVATE);
        String account = context.getResources().getString(R.string.showad_day_key);
        // Returns 0 when saveFirstAdTime has never run.
        return sharedPreferences.getLong(account, 0);
    }

    public static void openGDTPersonSet(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.config_file), context.MODE_PRIVATE);
        String key = context.getResources().getString(R.string.gdt_personal_key);
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putInt(key, GDT_PERSIONAL_OPEN);
        ed.apply();
        // The preference records the choice, and GlobalSetting receives the same value 0 for the
        // running process.
        GlobalSetting.setPersonalizedState(0);
    }

    public static void closeGDTPersonSet(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.config_file), context.MODE_PRIVATE);
        String key = context.getResources().getString(R.string.gdt_personal_key);
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putInt(key, GDT_PERSIONAL_CLOSE);
        ed.apply();
        GlobalSetting.setPersonalizedState(1);
    }

    public static boolean ifGDTPersoSetOpen(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.config_file), context.MODE_PRIVATE);
        String key = context.getResources().getString(R.string.gdt_personal_key);
        // The default 0 equals GDT_PERSIONAL_OPEN, so a device that never stored a choice reports
        // the setting as open.
        int istate = sharedPreferences.getInt(key, 0);
        if(istate == GDT_PERSIONAL_OPEN)
            return true;
        else
            return false;
    }

    //收集穿山甲id保存
    public static void saveCSJAdInfo(Context context, HashMap<String, String> adMap){
        // A null context or null map writes nothing, and earlier stored ids stay in place.
        if(context == null || adMap==null)
            return;

        // A key missing from the map yields null. putString with null removes that preference, so
        // the matching getter later falls back to its default.
        String appid = adMap.get("cjappid");
        String appname = adMap.get("cjname");
        String csjsplashid = adMap.get("cjsplashid");
        String csjnativeid = adMap.get("cjnativeid");
        String csjinsertid = adMap.get("cjinsertid");
        String csjbannerid = adMap.get("cjbannerid");

        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.config_file), context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPreferences.edit();
        String account_appid = context.getResources().getString(R.string.cjapp_ad_key);
        String account_appname = context.getResources().getString(R.string.cjapp_name_key);
        String account_csjsplashid = context.getResources().getString(R.string.cjsplash_ad_key);
        String account_csjinsertid = context.getResources().getString(R.string.cjinsert_ad_key);
        String account_csjbannerid = context.getResources().getString(R.string.cjbanner_ad_key);
        String account_csjnativeid = context.getResources().getString(R.string.cjnative_ad_key);

        ed.putString(account_appid, appid);
        ed.putString(account_appname, appname);
        ed.putString(account_csjsplashid, csjsplashid);
        ed.putString(account_csjinsertid, csjinsertid);
        ed.putString(account_csjbannerid, csjbannerid);
        ed.putString(account_csjnativeid, csjnativeid);

        // All six ids are written by this one apply.
        ed.apply();
    }

    public static String getCSJAppID(Context context){
        // A null context and a missing stored id both return the same built-in string.
        if(context == null)
            return "YOUR_CSJ_APP_ID";
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.config_file), context.MODE_PRIVATE);
        String account_appid = context.getResources().getString(R.string.cjapp_ad_key);
        String appid = sharedPreferences.getString(account_appid, "YOUR_CSJ_APP_ID");
        return appid;
    }

    public static String getCSJAppName(Context context){
        if(context == null)
            return "zwb_android";
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.config_file), context.MODE_PRIVATE);
        String account_appname = context.getResources().getString(R.string.cjapp_name_key);
        String appname = sharedPreferences.getString(account_appname, "zwb_android");
        return appname;
    }

    public static String getCSJSplashId(Context context){
        // This getter and the banner, insert and native getters below return an empty string both
        // for a null context and when saveCSJAdInfo never stored that id, so empty means no id is
        // available.
        if(context == null)
            return "";
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.config_file), context.MODE_PRIVATE);
        String id = context.getResources().getString(R.string.cjsplash_ad_key);
        String appname = sharedPreferences.getString(id, "");
        return appname;
    }

    public static String getCSJBannerId(Context context){
        if(context == null)
            return "";
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.config_file), context.MODE_PRIVATE);
        String id = context.getResources().getString(R.string.cjbanner_ad_key);
        String appname = sharedPreferences.getString(id, "");
        return appname;
    }

    public static String getCSJInsertId(Context context){
        if(context == null)
            return "";
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.config_file), context.MODE_PRIVATE);
        String id = context.getResources().getString(R.string.cjinsert_ad_key);
        String appname = sharedPreferences.getString(id, "");
        return appname;
    }

    public static String getCSJNativeId(Context context){
        if(context == null)
            return "";
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.config_file), context.MODE_PRIVATE);
        String id = context.getResources().getString(R.string.cjnative_ad_key);
        String appname = sharedPreferences.getString(id, "");
        return appname;
    }


}
