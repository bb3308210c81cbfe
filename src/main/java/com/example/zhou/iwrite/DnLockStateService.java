/*
 * Polls the server for a lock state and rebroadcasts the reply. Each start reads a group id from
 * the intent and replaces any running Timer with one that fires at once and then every three
 * minutes. On each tick, unless a request is still pending, refreshUserState() builds a URL from
 * that id and the stored user name, and DownLoad_Link_String fetches it on a worker thread. The
 * reply is posted to DnLockServHandler on the main thread. The handler passes it to
 * refreshUserState(String) for broadcast and clears mb_isLoading so a later tick can fetch again.
 */
package com.example.zhou.iwrite;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DnLockStateService extends Service {
    private Timer timer;
    private TimerTask timerTask;

    private Intent intent_broadcast;

    /**
     * Set when a request starts and cleared on failure or once its reply is handled. Timer ticks
     * that find it set skip their request.
     */
    private boolean mb_isLoading;
    /**
     * Cleared in onDestroy so the handler drops replies that arrive after the service is gone.
     */
    private boolean mb_isActivityRun;
    private Handler mh_ProcessHandler;

    private String mstr_groupId;

    public DnLockStateService() {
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

        // One Intent is reused for every broadcast, and each broadcast overwrites its LOCK_STATE
        // extra.
        intent_broadcast = new Intent("com.example.zhou.iwrite.DNLOCKRECIVER");
        mb_isActivityRun = true;
        mh_ProcessHandler = new DnLockServHandler(DnLockStateService.this);
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a destroyed service
     * reachable.
     */
    private static class DnLockServHandler extends Handler
    {
        private final WeakReference<DnLockStateService> mActivity;
        public DnLockServHandler(DnLockStateService serv)
        {
            mActivity = new WeakReference<DnLockStateService>(serv);
        }

        @Override
        public void handleMessage(Message msg)
        {
            DnLockStateService serv = mActivity.get();
            if ( !( ( serv != null ) && serv.mb_isActivityRun ) )
            {
                return;
            }

            switch ( msg.what )
            {
                // The resource id itself serves as the message code, matching the value
                // DownLoad_Link_String puts in msg.what.
                case R.integer.DNLOAD_USER_INFO_OK:
                {
                    String strResult = (String)msg.obj;
                    strResult = strResult.trim();

                    serv.refreshUserState(strResult);

                    // Clearing the flag after the broadcast lets the next timer tick issue a new
                    // request.
                    serv.mb_isLoading = false;
                    break;
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ( intent != null )
        {
            // When the system restarts the service with a null intent, the group id is empty and
            // the URL carries no group.
            mstr_groupId = intent.getStringExtra("GROUP_TYPEID");
        }
        else
        {
            mstr_groupId = "";
        }

        // 重复启动时停掉旧的定时器
        if (timer != null)
        {
            timer.cancel();
        }

        timer = new Timer();
        // The task runs on the Timer's own thread, not the main thread. With a delay of 0, the
        // first check starts immediately.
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

        // 180秒更新一次锁定状态
        timer.schedule(timerTask, 0, 1000 * 60 * 3);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Flagged before teardown so any reply still in flight is ignored by the handler.
        // Cancelling the timer stops new ticks but does not abort a request already running.
        mb_isActivityRun = false;
        super.onDestroy();

        if (timer != null)
        {
            timer.cancel();
        }
    }

    private void refreshUserState(String strLockInfo)
    {
        if ( intent_broadcast != null )
        {
            // Receivers get the trimmed response body as-is under LOCK_STATE; nothing is parsed
            // here.
            intent_broadcast.putExtra("LOCK_STATE", strLockInfo);
            sendBroadcast(intent_broadcast);
        }
    }

    private void refreshUserState()
    {
        // The group id goes straight after the resource URL, then the user name as a further
        // parameter. For example, group 3 gives base + "3&username=" + name.
        StringBuilder strBuff = new StringBuilder(getResources().getString(R.string.get_lockuser_asp));
        strBuff.append(mstr_groupId);

        SharedPreferences confSET =
                getSharedPreferences(getResources().getString(R.string.config_file),MODE_PRIVATE);
        String strUserName =
                confSET.getString(getResources().getString(R.string.user_key),"");

        // With no stored user name the tick does nothing and mb_isLoading stays false.
        if ( strUserName.length() <= 0 )
        {
            return;
        }
        strBuff.append("&username=");
        strBuff.append(strUserName);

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
                        // reaches the handler to do it.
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
