/*
 * Stores and reads per-user values in one SharedPreferences file, whose name comes from the
 * config_file string resource: a privilege period, an image-sending expiry day, a chat background
 * choice, the current score and the answer score. It also turns a score into rows of rank icons.
 * Each entry's key is read from a string resource, so a getter and its saver only meet if both
 * look up the same resource. calcSunStarsCount splits a score into counts per rank.
 * refreshStarSignUI clears a layout and adds one icon per counted unit through
 * addImageViewtoLinearLayout. Every write uses apply(), which updates the in-memory preferences at
 * once and writes to disk in the background.
 */
package com.example.zhou.iwrite.ScoreShop;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 积分商城工具类
 *
 */
public class ScoreShopUtil
{
    /**
     * The only day counts getPrivNeedScore prices. Any other value costs 0 there.
     */
    public static final int PRIV_DAYS_FIVE = 5;
    public static final int PRIV_DAYS_THIRTY = 30;
    public static final int PRIV_DAYS_SIXTY = 60;

    /**
     * Keys of the map that calcSunStarsCount fills, one per rank, from the largest unit (625
     * points) down to the smallest (1 point).
     */
    public static final String KEY_COUNT_COSMOS = "COSMOS_COUNT";//星际宇宙
    public static final String KEY_COUNT_SPACE = "SPACE_COUNT";//广阔太空
    public static final String KEY_COUNT_SUN = "SUN_COUNT";//太阳
    public static final String KEY_COUNT_MOON = "MOON_COUNT";//月亮
    public static final String KEY_COUNT_STAR = "STAR_COUNT";//星

    /**
     * Copies the two privilege entries from userAuths into the preferences file. A null context or
     * map makes it do nothing.
     */
    public static void saveAuthority(Context ctx,HashMap<String,Long> userAuths)
    {
        if(ctx ==null || userAuths ==null)
        {
            return;
        }

        String sPrivDay = ctx.getResources().getString(R.string.auth_period);
        String newDay = ctx.getResources().getString(R.string.auth_new_day);
        // Both keys must be present in userAuths. A missing key gives null from get, and unboxing
        // null into a long throws NullPointerException.
        long privDay = userAuths.get(sPrivDay);
        long setNewDay = userAuths.get(newDay);

        String sPreName = ctx.getResources().getString(R.string.config_file);
        // Mode 0 is Context.MODE_PRIVATE. Every method here opens the same file this way.
        SharedPreferences sp = ctx.getSharedPreferences(sPreName,0);
        SharedPreferences.Editor spe = sp.edit();

        spe.putLong(sPrivDay,privDay);
        spe.putLong(newDay,setNewDay);
        spe.apply();
    }
    /**
     * Returns a map that always holds both privilege keys, read from the preferences file with 0
     * for any key never saved. The result can therefore be passed back to saveAuthority without a
     * missing-key failure. It returns null only for a null context.
     */
    public static HashMap<String,Long> getAuthority(Context ctx)
    {
        if(ctx ==null)
        {
            return null;
        }
        HashMap<String,Long> privMap = new HashMap<>();

        String sPreName = ctx.getResources().getString(R.string.config_file);
        SharedPreferences sp = ctx.getSharedPreferences(sPreName,0);

        String sPrivDay = ctx.getResources().getString(R.string.auth_period);
        String newDay = ctx.getResources().getString(R.string.auth_new_day);

        long privDay = sp.getLong(sPrivDay,0);
        long setNewDay = sp.getLong(newDay,0);

        privMap.put(sPrivDay,privDay);
        privMap.put(newDay,setNewDay);

        return privMap;
    }
    /*
    *是否拥有权限
     */
    public static boolean IshaveAuthority(Context ctx)
    {
        // No null check on ctx here, so a null context throws, unlike the neighbouring methods.
        String sPreName = ctx.getResources().getString(R.string.config_file);
        SharedPreferences sp = ctx.getSharedPreferences(sPreName,0);
        String sPrivDay = ctx.getResources().getString(R.string.auth_period);
        String newDay = ctx.getResources().getString(R.string.auth_new_day);

        // A missing net_name entry reads as the empty string, which fails the length test below.
        String sNetName = sp.getString(ctx.getResources().getString(R.string.net_name), "");
        long privDay = sp.getLong(sPrivDay,0);
        long setNewDay = sp.getLong(newDay,0);

        long curTime = CacheInfoMgr.getCurDateDay();

        // True only if the net_name value is non-empty, privDay is positive, and no more than
        // privDay units have passed since setNewDay. This assumes setNewDay is on the same scale
        // as CacheInfoMgr.getCurDateDay. Example: privDay 30 with setNewDay 100 passes at current
        // day 130 (30 >= 30) and fails at 131.
        return (sNetName.length()>0) && (privDay >0)
                && (privDay>=(curTime - setNewDay));
    }
    /*
    * 是否有权限发送图片或文件
     */
    public static boolean canSendImage(Context ctx)
    {
        if(ctx ==null)
        {
            return false;
        }

        // The stored value is compared directly with the current day, so it acts as an expiry day,
        // not a duration. Example: stored 200 allows sending at day 199 and not at day 200. A
        // never-saved value of 0 fails for any positive current day.
        long validDays = getSendImgAuthDays(ctx);
        long curDays = CacheInfoMgr.getCurDateDay();

        return  ((validDays - curDays)>0) ? true :false;

    }
    /*
    * 关于是否能发送图片或文件的天数信息
     */
    public static long getSendImgAuthDays(Context ctx)
    {
        if(ctx==null)
        {
            return 0;
        }

        // Returns the raw value stored under the auth_img_day key. It gives 0 when nothing is
        // saved or the context is null.
        String sPreName = ctx.getResources().getString(R.string.config_file);
        SharedPreferences sp = ctx.getSharedPreferences(sPreName,0);

        String validDays = ctx.getResources().getString(R.string.auth_img_day);
        long val = sp.getLong(validDays,0);

        return val;
    }

    public static void saveSendImgAuthDays(Context ctx,long val)
    {
        if(ctx==null)
        {
            return;
        }

        // Overwrites the previous value. The caller must pass the absolute day that canSendImage
        // compares against.
        String validDays = ctx.getResources().getString(R.string.auth_img_day);

        String sPreName = ctx.getResources().getString(R.string.config_file);
        SharedPreferences sp = ctx.getSharedPreferences(sPreName,0);
        SharedPreferences.Editor spe = sp.edit();

        spe.putLong(validDays,val);
        spe.apply();
    }
    /*
    *获取登录用户消息背景信息
    * */
    public static int getMsgBackGroundInfo(Context ctx)
    {
        if(ctx==null)
        {
            return 0;
        }
        // Returns 0 when no background choice has been saved, as well as for a null context.
        String sPreName = ctx.getResources().getString(R.string.config_file);
        SharedPreferences sp = ctx.getSharedPreferences(sPreName,0);

        String bgID = ctx.getResources().getString(R.string.msg_backgnd_key);

        return sp.getInt(bgID,0);
    }
    public static void  saveMsgBackGroundInfo(Context ctx,int bgID)
    {
        if(ctx ==null)
        {
            return;
        }
        String sPreName = ctx.getResources().getString(R.string.config_file);
        // Overwrites any earlier choice under the msg_backgnd_key key.
        String bgKey = ctx.getResources().getString(R.string.msg_backgnd_key);

        SharedPreferences sp = ctx.getSharedPreferences(sPreName,0);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(bgKey,bgID);

        spe.apply();
    }
    //聊天消息背景
    public static final String CHAT_FROM_KEY = "from";
    /**
     * Map keys used in every entry of createMsgBackGroundList. CHAT_FROM_KEY holds the chatfrom
     * drawable and CHAT_TO_KEY the chatto drawable of the same pair.
     */
    public static final String CHAT_TO_KEY = "to";

    public static ArrayList<HashMap<String,Integer>> createMsgBackGroundList()
    {
        // Builds a fresh list of 30 entries on each call, so callers may modify it. Index 0 holds
        // the _normal pair and index n (1 to 29) holds the _bg_n pair. New pairs added at the end
        // keep the existing indices unchanged.
        ArrayList<HashMap<String,Integer>> uImages = new ArrayList<>();

        HashMap<String,Integer> item0 = new HashMap<>();
        item0.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_normal);
        item0.put(CHAT_TO_KEY,R.drawable.chatto_bg_normal);
        uImages.add(item0);

        HashMap<String,Integer> item1 = new HashMap<>();
        item1.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_1);
        item1.put(CHAT_TO_KEY,R.drawable.chatto_bg_1);
        uImages.add(item1);

        HashMap<String,Integer> item2 = new HashMap<>();
        item2.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_2);
        item2.put(CHAT_TO_KEY,R.drawable.chatto_bg_2);
        uImages.add(item2);

        HashMap<String,Integer> item3 = new HashMap<>();
        item3.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_3);
        item3.put(CHAT_TO_KEY,R.drawable.chatto_bg_3);
        uImages.add(item3);

        HashMap<String,Integer> item4 = new HashMap<>();
        item4.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_4);
        item4.put(CHAT_TO_KEY,R.drawable.chatto_bg_4);
        uImages.add(item4);

        HashMap<String,Integer> item5 = new HashMap<>();
        item5.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_5);
        item5.put(CHAT_TO_KEY,R.drawable.chatto_bg_5);
        uImages.add(item5);

        HashMap<String,Integer> item6 = new HashMap<>();
        item6.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_6);
        item6.put(CHAT_TO_KEY,R.drawable.chatto_bg_6);
        uImages.add(item6);

        HashMap<String,Integer> item7 = new HashMap<>();
        item7.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_7);
        item7.put(CHAT_TO_KEY,R.drawable.chatto_bg_7);
        uImages.add(item7);

        HashMap<String,Integer> item8 = new HashMap<>();
        item8.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_8);
        item8.put(CHAT_TO_KEY,R.drawable.chatto_bg_8);
        uImages.add(item8);

        HashMap<String,Integer> item9 = new HashMap<>();
        item9.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_9);
        item9.put(CHAT_TO_KEY,R.drawable.chatto_bg_9);
        uImages.add(item9);

        HashMap<String,Integer> item10 = new HashMap<>();
        item10.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_10);
        item10.put(CHAT_TO_KEY,R.drawable.chatto_bg_10);
        uImages.add(item10);

        HashMap<String,Integer> item11 = new HashMap<>();
        item11.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_11);
        item11.put(CHAT_TO_KEY,R.drawable.chatto_bg_11);
        uImages.add(item11);

        HashMap<String,Integer> item12 = new HashMap<>();
        item12.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_12);
        item12.put(CHAT_TO_KEY,R.drawable.chatto_bg_12);
        uImages.add(item12);

        HashMap<String,Integer> item13 = new HashMap<>();
        item13.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_13);
        item13.put(CHAT_TO_KEY,R.drawable.chatto_bg_13);
        uImages.add(item13);

        HashMap<String,Integer> item14 = new HashMap<>();
        item14.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_14);
        item14.put(CHAT_TO_KEY,R.drawable.chatto_bg_14);
        uImages.add(item14);

        HashMap<String,Integer> item15 = new HashMap<>();
        item15.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_15);
        item15.put(CHAT_TO_KEY,R.drawable.chatto_bg_15);
        uImages.add(item15);

        HashMap<String,Integer> item16 = new HashMap<>();
        item16.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_16);
        item16.put(CHAT_TO_KEY,R.drawable.chatto_bg_16);
        uImages.add(item16);

        HashMap<String,Integer> item17 = new HashMap<>();
        item17.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_17);
        item17.put(CHAT_TO_KEY,R.drawable.chatto_bg_17);
        uImages.add(item17);

        HashMap<String,Integer> item18= new HashMap<>();
        item18.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_18);
        item18.put(CHAT_TO_KEY,R.drawable.chatto_bg_18);
        uImages.add(item18);

        HashMap<String,Integer> item19 = new HashMap<>();
        item19.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_19);
        item19.put(CHAT_TO_KEY,R.drawable.chatto_bg_19);
        uImages.add(item19);

        HashMap<String,Integer> item20 = new HashMap<>();
        item20.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_20);
        item20.put(CHAT_TO_KEY,R.drawable.chatto_bg_20);
        uImages.add(item20);

        HashMap<String,Integer> item21 = new HashMap<>();
        item21.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_21);
        item21.put(CHAT_TO_KEY,R.drawable.chatto_bg_21);
        uImages.add(item21);

        HashMap<String,Integer> item22 = new HashMap<>();
        item22.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_22);
        item22.put(CHAT_TO_KEY,R.drawable.chatto_bg_22);
        uImages.add(item22);

        HashMap<String,Integer> item23 = new HashMap<>();
        item23.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_23);
        item23.put(CHAT_TO_KEY,R.drawable.chatto_bg_23);
        uImages.add(item23);

        HashMap<String,Integer> item24 = new HashMap<>();
        item24.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_24);
        item24.put(CHAT_TO_KEY,R.drawable.chatto_bg_24);
        uImages.add(item24);

        HashMap<String,Integer> item25 = new HashMap<>();
        item25.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_25);
        item25.put(CHAT_TO_KEY,R.drawable.chatto_bg_25);
        uImages.add(item25);

        HashMap<String,Integer> item26 = new HashMap<>();
        item26.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_26);
        item26.put(CHAT_TO_KEY,R.drawable.chatto_bg_26);
        uImages.add(item26);

        HashMap<String,Integer> item27 = new HashMap<>();
        item27.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_27);
        item27.put(CHAT_TO_KEY,R.drawable.chatto_bg_27);
        uImages.add(item27);

        HashMap<String,Integer> item28 = new HashMap<>();
        item28.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_28);
        item28.put(CHAT_TO_KEY,R.drawable.chatto_bg_28);
        uImages.add(item28);

        HashMap<String,Integer> item29= new HashMap<>();
        item29.put(CHAT_FROM_KEY,R.drawable.chatfrom_bg_29);
        item29.put(CHAT_TO_KEY,R.drawable.chatto_bg_29);
        uImages.add(item29);

        return uImages;
    }
    /*
   *返回当前个人积分
    */
    public static int getCurScore(Context ctx)
    {
        // No null check on ctx. A score never saved reads as 0.
        String sPreName = ctx.getResources().getString(R.string.config_file);
        String sScroeKey = ctx.getResources().getString(R.string.user_score_key);
        SharedPreferences sp = ctx.getSharedPreferences(sPreName,0);

        return  sp.getInt(sScroeKey,0);
    }
    /*
    *  调用该方法，将新的积分信息保存到文件中去
     */
    public static void saveCurScore(Context ctx,int newScore)
    {
        // Replaces the stored score and does not add to it, so the caller must pass the new total.
        String sPreName = ctx.getResources().getString(R.string.config_file);
        SharedPreferences sp = ctx.getSharedPreferences(sPreName,0);
        String sScroeKey = ctx.getResources().getString(R.string.user_score_key);

        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(sScroeKey, newScore);
        spe.apply();
    }
    /*
    *保存答题累计积分信息
     */

    public static void saveAnswerScore(Context ctx,int newAnswerScore)
    {
        // Writes only the answer score. Unlike fixAnswerScore, it leaves the current score and the
        // user_daoru_score value untouched.
        String sPreName = ctx.getResources().getString(R.string.config_file);
        SharedPreferences sp = ctx.getSharedPreferences(sPreName,0);
        String sKey = ctx.getResources().getString(R.string.user_answer_score);

        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(sKey,newAnswerScore);
        spe.apply();
    }
    /*
     * 保存答题积分；若新答题积分小于已保存值，则从当前积分中扣除导入的积分并清零导入积分
     */
    public static void fixAnswerScore(Context ctx,int answerScore)
    {
        // Reads the saved answer score, the current score and the value under user_daoru_score
        // before deciding, all defaulting to 0.
        String sPreName = ctx.getResources().getString(R.string.config_file);
        SharedPreferences sp = ctx.getSharedPreferences(sPreName,0);

        String sKey = ctx.getResources().getString(R.string.user_answer_score);
        int preAnswerScore = sp.getInt(sKey,0);

        String scoreKey = ctx.getResources().getString(R.string.user_score_key);
        int score = sp.getInt(scoreKey,0);

        String sFlag = ctx.getResources().getString(R.string.user_daoru_score);
        int daoFlag = sp.getInt(sFlag,0);

        // A new answer score below the saved one triggers the rollback branch. Example: saved
        // answer 50, new 40, score 300, daoFlag 120 gives a stored score of 180, answer 40 and
        // daoFlag 0.
        if(answerScore < preAnswerScore)//倒入积分了
        {
            score = score - daoFlag;
            // Clamps at zero. With daoFlag 400 and score 300 the result would be -100, so 0 is
            // stored instead.
            score = (score < 0) ? 0 :score;

            // All three values go through one editor, so they are applied together.
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt(sKey, answerScore);
            spe.putInt(scoreKey,score);
            spe.putInt(sFlag,0);
            spe.apply();
        }
        else
        {
            // When the answer score does not drop, only the answer score is stored. The current
            // score and daoFlag stay as they were.
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt(sKey, answerScore);
            spe.apply();
        }

        // The in-memory cache receives the new answer score in both branches.
        CacheInfoMgr.Instance().setAnswerScore(answerScore);
    }

    /**
    * 计算太阳、月亮、星星的数量
     */
    public static void calcSunStarsCount(int score,Map<String,Integer> countMap)
    {
        if(countMap ==null)
        {
            return;
        }
        // Greedy split into units of 625, 125, 25, 5 and 1, which are powers of five. Example: 789
        // gives 1 cosmos (164 left), 1 space (39 left), 1 sun (14 left), 2 moons (4 left) and 4
        // stars. All five keys are always written, overwriting any earlier values in countMap.
        // Java integer division truncates toward zero, so a negative score gives zero or negative
        // counts: -7 gives a moon count of -1 and a star count of -2.
        int count = 0;
        count = score/625;  //计算星际宇宙个数
        countMap.put(KEY_COUNT_COSMOS,count);

        score = score- count*625;//计算余分

        count = score/125;//计算广阔太空的个数
        countMap.put(KEY_COUNT_SPACE,count);

        score = score- count*125;//计算余分

        count = score/25;//计算出太阳个数
        countMap.put(KEY_COUNT_SUN,count);

        score = score-count*25;

        count = score/5;//计算出月亮个数
        countMap.put(KEY_COUNT_MOON,count);

        score = score - count*5;//计算出星星个数

        countMap.put(KEY_COUNT_STAR,score);
    }

    /*
    * 根据积分信息更新星级显示状态
    */
    public static void refreshStarSignUI(Context ctx, LinearLayout sunsLayout,String score)
    {
        // Null, empty and non-numeric strings, as judged by CacheInfoMgr.isNumeric, leave the
        // layout as it is.
        if(score ==null || score.length() <=0)
        {
            return;
        }

        if(CacheInfoMgr.isNumeric(score))
        {
            refreshStarSignUI(ctx,sunsLayout, CacheInfoMgr.parse2Int(score));
        }
    }

    public static void refreshStarSignUI(Context ctx,LinearLayout sunsLayout,int score)
    {
        // Returns before the layout is cleared, so a zero or negative score keeps whatever icons
        // were shown before.
        if(score<=0)
        {
            return;
        }

        Map<String,Integer> totalCount = new HashMap<String,Integer>();
        // totalCount is sure to contain all five keys, so unboxing the get calls below cannot hit
        // null.
        calcSunStarsCount(score,totalCount);

        if(sunsLayout !=null)
        {
            int imgID = 0;
            int count = 0;

            // Clearing first keeps repeated calls from stacking icons from earlier scores.
            sunsLayout.removeAllViews();

            // Icons are added from the largest rank to the smallest, and each loop adds as many
            // copies as that rank's count. A zero count adds none.
            count = totalCount.get(KEY_COUNT_COSMOS);
            imgID = R.drawable.cosmos;

            while(count >0)
            {
                addImageViewtoLinearLayout(ctx, sunsLayout, imgID);
                count--;
            }

            count = totalCount.get(KEY_COUNT_SPACE);
            imgID = R.drawable.space;
            while(count >0)
            {
                addImageViewtoLinearLayout(ctx, sunsLayout, imgID);
                count--;
            }

            count = totalCount.get(KEY_COUNT_SUN);
            imgID = R.drawable.sun;

            while (count > 0)
            {
                addImageViewtoLinearLayout(ctx, sunsLayout, imgID);
                count--;
            }

            count = totalCount.get(KEY_COUNT_MOON);
            imgID = R.drawable.moon;

            while(count >0)
            {
                addImageViewtoLinearLayout(ctx, sunsLayout, imgID);
                count--;
            }

            count = totalCount.get(KEY_COUNT_STAR);
            imgID = R.drawable.star;

            while(count >0)
            {
                addImageViewtoLinearLayout(ctx, sunsLayout, imgID);
                count--;
            }
        }
    }

    /**
     * Creates an ImageView showing resid and appends it to parentLayout. A null layout makes it do
     * nothing.
     */
    public static void addImageViewtoLinearLayout(Context ctx, LinearLayout parentLayout, int resid) {
        if (parentLayout == null)
        {
            return;
        }

        ImageView imgView = new ImageView(ctx);
        imgView.setImageResource(resid);
        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The view must be added before its layout params are read. An ImageView built without
        // params has none until addView gives it the parent's default params, which for a
        // LinearLayout are LinearLayout.LayoutParams, so the cast below holds.
        parentLayout.addView(imgView);

        LinearLayout.LayoutParams childParam = (LinearLayout.LayoutParams) imgView.getLayoutParams();
        childParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Width 0 with weight 1 makes every icon take an equal share of the space along the
        // layout's orientation. In a horizontal layout that is the width, and height fills the
        // parent.
        childParam.width = 0;
        childParam.weight = 1;

        // Setting the params again makes the parent lay out the child with the changed size and
        // weight.
        imgView.setLayoutParams(childParam);
    }

    public static int getPrivNeedScore(long val)
    {
        // Maps 5 days to 20000, 30 days to 100000 and 60 days to 200000. Any other value keeps the
        // initial 0.
        int score = 0;

        if(val == PRIV_DAYS_FIVE)
        {
            score = 20000;
        }
        else if(val == PRIV_DAYS_THIRTY)
        {
            score = 100000;
        }
        else if(val == PRIV_DAYS_SIXTY)
        {
            score = 200000;
        }

        return score;
    }
}
