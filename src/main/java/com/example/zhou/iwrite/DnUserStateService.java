/*
 * Polls the server every five minutes for the signed-in user's state and broadcasts the reply.
 * Each start replaces any running Timer. On each tick, unless a request is pending,
 * refreshUserState() checks that CacheInfoMgr allows applying user info and that a user name and a
 * net_name value are stored. It then builds a query with needansnum and needcmtnum flags, which
 * DownLoad_Link_String fetches on a worker thread. DnUserServHandler receives the reply on the
 * main thread, passes it to refreshUserState(String), clears mb_isLoading and counts the load in
 * mi_loadTimes. That count decides whether later requests ask for comments.
 */
package com.example.zhou.iwrite;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.annotation.Nullable;

import com.example.zhou.iwrite.ScoreShop.ScoreShopUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DnUserStateService extends Service {
    private Timer timer;
    private TimerTask timerTask;

    private Intent intent_broadcast;

    /**
     * Set when a request starts and cleared on failure or once its reply is handled. Timer ticks
     * that find it set skip their request.
     */
    private boolean mb_isLoading;
    private boolean mb_isActivityRun;
    private Handler mh_ProcessHandler;

    /**
     * Counts handled replies since onCreate. While it is 0 the request passes the stored
     * have_push_write value; after that it sends needcmtnum=0.
     */
    private int mi_loadTimes;

    public DnUserStateService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // One Intent is reused for every broadcast, and each broadcast overwrites its USER_STATE
        // extra.
        intent_broadcast = new Intent("com.example.zhou.iwrite.DNLOADRECIVER");
        mb_isActivityRun = true;
        mb_isLoading = false;
        mi_loadTimes = 0;
        mh_ProcessHandler = new DnUserServHandler(DnUserStateService.this);
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a destroyed service
     * reachable; replies after onDestroy are dropped by the run check.
     */
    private static class DnUserServHandler extends Handler
    {
        private final WeakReference<DnUserStateService> mActivity;
        public DnUserServHandler(DnUserStateService serv)
        {
            mActivity = new WeakReference<DnUserStateService>(serv);
        }

        @Override
        public void handleMessage(Message msg)
        {
            DnUserStateService serv = mActivity.get();
            if ( !( ( serv != null ) && serv.mb_isActivityRun ) )
            {
                return;
            }

            switch ( msg.what )
            {
                case R.integer.DNLOAD_USER_INFO_OK:
                {
                    try
                    {
                        String strResult = (String)msg.obj;
                        strResult = strResult.trim();

                        serv.refreshUserState(strResult);

                        serv.mb_isLoading = false;
                        // Counted only when handling finishes without an exception. The first
                        // count switches needcmtnum to 0 for every later request until the service
                        // is recreated.
                        ++serv.mi_loadTimes;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    break;
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // 重复启动时停掉旧的定时器
        if (timer != null)
        {
            timer.cancel();
        }

        timer = new Timer();
        // Ticks run on the Timer thread. A delay of 0 runs the first check immediately, then every
        // 1000 * 60 * 5 = 300000 ms.
        timerTask =  new TimerTask()
        {
            @Override
            public void run()
            {
                if (( mb_isLoading == false ))
                {
                    refreshUserState();
                }
            }
        };

        // 300秒更新一次用户状态
        timer.schedule(timerTask, 0, 1000 * 60 * 5);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Set before teardown so replies still in flight are dropped by the handler. The timer
        // cancel stops further ticks but does not abort a running request.
        mb_isActivityRun = false;
        super.onDestroy();

        if (timer != null)
        {
            timer.cancel();
        }
    }

    private void refreshUserState(String strUserInfo)
    {
        // Nothing is broadcast while CacheInfoMgr disallows applying user info, even for a reply
        // fetched before that flag was read as false.
        if ( intent_broadcast != null && CacheInfoMgr.Instance().getCanApplyUserInfo())
        {
            String strCurUser = CacheInfoMgr.getValueByKey(strUserInfo,"curuser");
            SharedPreferences confSET =
                    getSharedPreferences(getResources().getString(R.string.config_file),MODE_PRIVATE);
            String strUserName =
                    confSET.getString(getResources().getString(R.string.user_key),"");
            // Broadcast when the reply's curuser equals the stored user name, or is missing or
            // blank. A reply naming a different user is dropped. equals on a null curuser is
            // false, and the short-circuit keeps trim() from running on null.
            if ( ( strUserName.equals(strCurUser)) ||
                    ( strCurUser == null) ||
                    ( strCurUser.trim().length() <= 0))
            {
                intent_broadcast.putExtra("USER_STATE", strUserInfo);
                sendBroadcast(intent_broadcast);
            }
        }
    }

    private void refreshUserState_add(String strUserInfo)
    {
        if ((null == strUserInfo) ||
                (strUserInfo.length() <= 0 ))
        {
            return;
        }

        String str1 = CacheInfoMgr.getValueByKey(strUserInfo,"answercount");
        if ( str1 == null || str1.length() <= 0 )
        {
            str1 = "0";
        }
        int iAnswerCount = CacheInfoMgr.parse2Int(str1);

        str1 = CacheInfoMgr.getValueByKey(strUserInfo,"score");
        if ( str1 == null || str1.length() <= 0 )
        {
            str1 = "0";
        }
        int iAnswerScore = CacheInfoMgr.parse2Int(str1);

        str1 = CacheInfoMgr.getValueByKey(strUserInfo,"exanswernum");
        if ( str1 == null || str1.length() <= 0 )
        {
            str1 = "0";
        }
        int iExAnswerCount = CacheInfoMgr.parse2Int(str1);

        str1 = CacheInfoMgr.getValueByKey(strUserInfo,"askcount");
        int iAskCount = CacheInfoMgr.parse2Int(str1);

        str1 = CacheInfoMgr.getValueByKey(strUserInfo,"talkmsgcount");
        int iTalkMsgCount = CacheInfoMgr.parse2Int(str1);

        str1 = CacheInfoMgr.getValueByKey(strUserInfo,"talkmainmsgcount");
        int iTalkMsgCount_all = CacheInfoMgr.parse2Int(str1);

        str1 = CacheInfoMgr.getValueByKey(strUserInfo,"fanscount");
        int iFansCount = CacheInfoMgr.parse2Int(str1);

        str1 = CacheInfoMgr.getValueByKey(strUserInfo,"scarecount");
        int iScareCount = CacheInfoMgr.parse2Int(str1);

        String strImgUrl = CacheInfoMgr.getValueByKey(strUserInfo,"imgurl");

        str1 = CacheInfoMgr.getValueByKey(strUserInfo,"pushcmtnum");
        if ( str1 == null || str1.length() <= 0 )
        {
            str1 = "0";
        }
        int iCmtCount = CacheInfoMgr.parse2Int(str1);

        String strUserID = CacheInfoMgr.getValueByKey(strUserInfo,"curuser");
        String strCanTalk = CacheInfoMgr.getValueByKey(strUserInfo,"cantalk");
        String strServRealName = CacheInfoMgr.getValueByKey(strUserInfo,"realname");
        String strServRealDay = CacheInfoMgr.getValueByKey(strUserInfo,"realday");
        String strGoodUser = CacheInfoMgr.getValueByKey(strUserInfo,"gooduser");
        String strConNum = CacheInfoMgr.getValueByKey(strUserInfo,"connum");
        String strUserTag = CacheInfoMgr.getValueByKey(strUserInfo,"usertag");

        CacheInfoMgr.Instance().setAnswerCount(iAnswerCount);
        CacheInfoMgr.Instance().setAnswerScore(iAnswerScore);
        CacheInfoMgr.Instance().setExAnswerCount(iExAnswerCount);
        CacheInfoMgr.Instance().setAskCount(iAskCount);
        CacheInfoMgr.Instance().setCmtCount(iCmtCount);
        CacheInfoMgr.Instance().setTalkMsgCount(iTalkMsgCount);
        CacheInfoMgr.Instance().setTalkMsgMainCount(iTalkMsgCount_all);
        CacheInfoMgr.Instance().setFansCount(iFansCount);
        CacheInfoMgr.Instance().setScareInfoCount(iScareCount);
        CacheInfoMgr.Instance().setUserServImgPath(this, strImgUrl);
        CacheInfoMgr.Instance().setSerUID(strUserID);
        CacheInfoMgr.Instance().setCanTalk(strCanTalk);
        CacheInfoMgr.Instance().setServRealName(strServRealName);
        CacheInfoMgr.Instance().setServRealDay(strServRealDay);
        CacheInfoMgr.Instance().setGoodUser(strGoodUser);
        CacheInfoMgr.Instance().setConNum(strConNum);
        CacheInfoMgr.Instance().setUserTag(strUserTag);

        ScoreShopUtil.saveAnswerScore(this,iAnswerScore);
    }

    private void refreshUserState()
    {
        // The same gate is checked again in refreshUserState(String) before broadcasting.
        if ( !(CacheInfoMgr.Instance().getCanApplyUserInfo()) )
        {
            return;
        }

        String strLink = getResources().getString(R.string.get_user_info1_asp);
        SharedPreferences confSET =
                getSharedPreferences(getResources().getString(R.string.config_file),MODE_PRIVATE);
        String strUserName =
                confSET.getString(getResources().getString(R.string.user_key),"");
        if ( strUserName.length() <= 0 )
        {
            return;
        }
        // A non-empty value under net_name is also required before any request, though only the
        // user name goes into the URL.
        String strPassWord =
                confSET.getString(getResources().getString(R.string.net_name),"");
        if ( strPassWord.length() <= 0 )
        {
            return;
        }

        // Stored as a day number. The default 0 means none is recorded, which keeps needansnum at
        // 0.
        long lastPushHelpDay = confSET.getLong(getResources().getString(R.string.push_help_day),0);
        int iNeedAnsNum = 0;
        try
        {
            java.util.Date date = new Date();
            // Milliseconds are divided by 86400000 as a float and truncated to whole days since
            // the epoch. For example, today 20000 and stored 19995 give 5 < 7, so needansnum=1;
            // stored 19990 gives 10, so it stays 0.
            long longDay = (long)(date.getTime() / (float)(1000 * 60 * 60 * 24));

            if ( longDay - lastPushHelpDay < 7 && lastPushHelpDay > 0 )
            {
                iNeedAnsNum = 1;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Defaults to 1 when never saved, so the first request after onCreate asks for comments
        // unless the setting was stored as another value.
        int iHavePushCmt = confSET.getInt(getResources().getString(R.string.have_push_write),1);
        int iNeedCmtNum = 0;

        if ( mi_loadTimes <= 0 )
        {
            iNeedCmtNum = iHavePushCmt;
        }

        // The resulting query looks like link?username=name&needansnum=0 or 1&needcmtnum=n.
        StringBuilder strBuff = new StringBuilder(strLink);
        strBuff.append("?username=");
        strBuff.append(strUserName);
        strBuff.append("&needansnum=");
        strBuff.append(iNeedAnsNum);
        strBuff.append("&needcmtnum=");
        strBuff.append(iNeedCmtNum);

        DownLoad_Link_String(strBuff.toString(),R.integer.DNLOAD_USER_INFO_OK);
    }

    private void DownLoad_Link_String(String strUrl,int TYPE)
    {
        // Set before the thread starts, so a tick that fires while this request is still
        // connecting sees it and skips.
        mb_isLoading = true;

        Thread downLoadThread = new Thread()
        {
            @Override
            public void run()
            {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                //创建OKhttpClient对象
                OkHttpClient client = builder.build();

                //创建一个Request
                Request request = new Request.Builder().get().url(strUrl).build();
                //new call
                Call call = client.newCall(request);
                try
                {
                    Response rsp = call.execute();
                    if (rsp.isSuccessful())
                    {
                        // The body is read and trimmed on the worker thread; only the resulting
                        // string is passed to the main thread.
                        String strResult = rsp.body().string();
                        strResult = strResult.trim();

                        if ( mh_ProcessHandler != null )
                        {
                            Message msg = mh_ProcessHandler.obtainMessage();
                            msg.what = TYPE;
                            msg.obj = strResult;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    }
                    else
                    {
                        // Non-2xx replies and I/O errors reset the flag here, because no message
                        // reaches the handler; mi_loadTimes is not advanced either.
                        mb_isLoading = false;
                    }
                }
                catch ( IOException e)
                {
                    e.printStackTrace();
                    mb_isLoading = false;
                }
            }
        };
        downLoadThread.start();
    }
}
