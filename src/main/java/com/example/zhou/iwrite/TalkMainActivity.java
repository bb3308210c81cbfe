/*
 * Runs a group chat screen: it loads the message list for the selected talk type and group from
 * HTTP endpoints, polls for newer messages, sends typed messages, and shows ad units around the
 * chat. Network calls run on plain background threads and report back through TalkMainHandler on
 * the main thread, which updates msgListData, the adapter and the polling state (mi_MaxMsgID,
 * mb_canReloadContent, mi_LoadTimes). A full load clears and refills the list, and every reply
 * then schedules a delayed incremental reload until the reload budget is spent or the user acts
 * again. Lock state arrives by broadcast and decides whether sending is blocked, while
 * SharedPreferences hold the user id, score, message count and chosen background. The ad code
 * chooses between the CSJ (TTAdNative) and GDT (com.qq.e) SDKs, and the bNowShowInsertAd flag
 * routes the GDT callbacks that banner and interstitial share.
 */
package com.example.zhou.iwrite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;
import com.example.zhou.iwrite.config.AdMgrHelper;
import com.example.zhou.iwrite.config.TTAdManagerHolder;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
 * The activity is its own listener for the com.qq.e banner, interstitial and native-express ads,
 * so all their callbacks land here; callbacks that both banner and interstitial use are shared and
 * branch on bNowShowInsertAd.
 */
public class TalkMainActivity extends AppCompatActivity implements View.OnClickListener, NativeExpressAD.NativeExpressADListener
        ,UnifiedInterstitialADListener,UnifiedBannerADListener {
    private TextView tv_talk_title;
    private EditText et_talk_input;
    private Button btn_talk_sky,btn_talk_dragon,btn_talk_write,btn_new_msg,btn_talk_send,btn_talk_tip;
    private ImageButton btn_talk_return,btn_talkmgr,btn_talkself,ibtn_sel_img,
    btn_talkrefrsh,ibtn_setbackground,ibtn_search;
    private RecyclerView lv_talk_content;
    private ArrayList<HashMap<String, String> > msgListData;
    private TalkListMainAdapter talkListAdapter;
    /**
     * Current talk type text; it is sent as talktype in every load, reload and send request and
     * decides which of the three tab buttons is highlighted.
     */
    private String mstr_talkType;
    private TextView tv_lock_info;
    private View focus;

    /**
     * Receives lock-state broadcasts and passes their LOCK_STATE extra to refreshLockState;
     * registered in onCreate, unregistered in onDestroy.
     */
    private BroadcastReceiver lockstateReiceiver;
    private BroadcastReceiver altuserReceiver;
    /**
     * Group id from the launching intent; appended as groupid to every request and handed to
     * DnLockStateService and the lock links.
     */
    private String mstr_GroupTypeId;
    private String mstr_LocalUid;
    /**
     * Set once any send succeeds; onDestroy then adds 10 points to the stored score.
     */
    private boolean mb_canGiveScore;
    /**
     * Cleared in onDestroy; TalkMainHandler drops every message once it is false.
     */
    private boolean mb_isActivityRun;
    private boolean mb_showCSJNativeAd;
    private int mi_loadpage;
    /**
     * Highest message id from the last reply; reload_Content sends it as newid, and a reply
     * without a numeric maxmsgid resets it to 0.
     */
    private int mi_MaxMsgID;
    /**
     * Gate that allows one reload request at a time: reload_Content clears it after dispatching,
     * and the handler sets it again when a load reply, reload reply or load failure arrives.
     */
    private boolean mb_canReloadContent;
    /**
     * True while a delayed reload is pending, so repeated startNextReload calls schedule at most
     * one runnable.
     */
    private boolean mb_isWaitingReload;
    /**
     * Counts timed reloads since the last user action; sends, tab taps, manual refresh and photo
     * returns reset it to 0.
     */
    private int mi_LoadTimes;
    /**
     * Set first in onDestroy; the list builders, reload_Content and the pending runnable check it
     * so nothing is loaded or drawn after teardown.
     */
    private boolean mb_isActivityClosed;
    /**
     * Main-thread handler that receives the results of the background HTTP threads.
     */
    private Handler msgHandler;
    /**
     * Derived from talkmgr in the full-load reply: above 0 makes the user a group manager, above 1
     * a big group manager.
     */
    private boolean mb_isGroupMgr;
    private boolean mb_isBigGroupMgr;

    private ViewGroup bannerContainer;
    private UnifiedBannerView bv;
    /**
     * Ad container inside the close dialog; set by showSureCloseDlg and used by the GDT
     * native-express callbacks.
     */
    private ViewGroup container;
    private NativeExpressADView nativeExpressADView;
    private NativeExpressAD nativeExpressAD;

    /**
     * True from showAD until that interstitial fails or closes; routes the shared onNoAD,
     * onADReceive and onADClosed callbacks to the interstitial branch instead of the banner one.
     */
    private boolean bNowShowInsertAd = false;
    private UnifiedInterstitialAD iad;
    private TTAdNative mTTAdNative;
    /**
     * Holds the last loaded CSJ ad of any kind; insert, banner and native loads all store into it,
     * and closeCSJNativeAdvertisement and onDestroy destroy whatever it holds at that moment.
     */
    private TTNativeExpressAd mTTAd;

    /**
     * Lock states of the local user as set by refreshLockState: not locked, muted (the unlock
     * button can lift it with score) and banned.
     */
    static final int LOCK_TYPE_NONE = 0;
    static final int LOCK_TYPE_LOCK = 1;
    static final int LOCK_TYPE_DEAD = 2;
    private int mi_LockType;
    /**
     * Timed reloads stop once mi_LoadTimes is above this value, which allows six timed reloads
     * after each reset.
     */
    private static final int MAX_NULLLOAD_TIMES = 5;
    /**
     * Record terminator in server replies; text after the last separator is not parsed as a
     * record.
     */
    static final String MSG_FLIT_KEY = "<br>";
    /**
     * Message codes from the download threads to TalkMainHandler: full load succeeded, any load or
     * reload failed, incremental reload succeeded.
     */
    private static final int MSG_LOAD_OK = 2020;
    private static final int MSG_LOAD_NOK = 2021;
    private static final int MSG_RELOAD_OK = 3030;

    /**
     * Request code for the gallery pick started by procSelBakGround and handled in
     * onActivityResult.
     */
    private static final int PHOTO_REQUEST_GALLERY = 2;
    private static final int PHOTO_REQUEST_CUT = 3;

    private static final String TITLE = "TITLE";
    private static final String LINK = "LINK";

    /**
     * Values stored under talk_ground_file: NOBACKHOTO selects the default background,
     * BACKPHOTOFILE names the saved picture.
     */
    private static final String NOBACKHOTO = "NONE";
    private static final String BACKPHOTOFILE = "zlqbackphoto.jpg";
    /**
     * Message codes for the send thread's success and failure.
     */
    private static final int MSG_SEND_OK = 1010;
    private static final int MSG_SEND_NOK = 1011;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_talkmain);
        focus = findViewById(R.id.talkmainfocus);

        // The talk type defaults to the sky tab text; a non-null TITLE extra replaces it.
        mstr_talkType = getResources().getString(R.string.talk_sky_txt);
        Intent getIntent = this.getIntent();
        mstr_GroupTypeId = getIntent.getStringExtra(getResources().getString(R.string.group_typeid_key));
        String UserTalkType = getIntent.getStringExtra(TITLE);
        if ((UserTalkType != null) && (mstr_talkType.length() > 0) )
            mstr_talkType = UserTalkType;

        // Polling starts clean: no known max id, no reloads used, and no reload allowed until the
        // first full load answers.
        mi_MaxMsgID = 0;
        mi_LoadTimes = 0;

        mb_canReloadContent = false;
        mb_isWaitingReload = false;
        mb_isActivityClosed = false;
        mb_isGroupMgr = false;
        mb_isBigGroupMgr = false;
        mi_LockType = LOCK_TYPE_NONE;

        // The receivers update views, which init_UI below binds during this same onCreate.
        lockstateReiceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra is passed on unparsed; refreshLockState ignores null or empty values.
                String strLockState = intent.getStringExtra("LOCK_STATE");
                refreshLockState(strLockState);
            }
        };

        IntentFilter lock_filter = new IntentFilter();
        lock_filter.addAction("com.example.zhou.iwrite.DNLOCKRECIVER");
        CacheInfoMgr.registerAppReceiver(this, lockstateReiceiver, lock_filter);

        // Prefills the input with an @mention when an ALT_USERNAME broadcast arrives.
        altuserReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String strNetName = intent.getStringExtra("ALT_USERNAME");
                setAltUserNetName(strNetName);
            }
        };
        IntentFilter altuser_filter = new IntentFilter();
        altuser_filter.addAction("com.example.zhou.iwrite.ALTUSER");
        CacheInfoMgr.registerAppReceiver(this, altuserReceiver, altuser_filter);

        // Order matters below: init_UI must bind the views before the state, background and
        // talk-type calls use them, and msgHandler must exist before refreshTalkType starts the
        // first load, whose thread reports to it.
        mstr_LocalUid = getLocalUserId();
        mb_isActivityRun = true;
        msgHandler = new TalkMainHandler(this);
        init_UI();
        initCanTalkMgr();
        initTalkState();
        init_BackGround();
        refreshTalkType(mstr_talkType);

        // The lock-state service receives the group id here and is stopped in onDestroy.
        Intent intent = new Intent(this, DnLockStateService.class);
        intent.putExtra("GROUP_TYPEID",mstr_GroupTypeId);
        startService(intent);

        // Decided once here: whether CSJ replaces GDT for the interstitial, the close-dialog
        // layout and its native ad.
        mb_showCSJNativeAd = AdMgrHelper.canShowCSJNative_InsertAd(this);

        CacheInfoMgr.Instance().addReadTimes();
        // bannerContainer must be set before showAdvertisement, whose banner path adds views to
        // it.
        bannerContainer = getBannerContainer();
        showAdvertisement();

        //设置状态栏颜色
        CacheInfoMgr.setWindowStatusBarColor(this,R.color.colorFloatButton);
    }

    /**
     * Disables the input and send button with a hint at the first failing check: user not in the
     * local DB, talking not allowed, account not yet valid, or, for a can_send_score value
     * containing "U", no bound mobile number. When every check passes the input stays enabled.
     */
    private void initTalkState() {
        if (CacheInfoMgr.Instance().isLocalUserInDB(this,mstr_LocalUid)) {
            if (CacheInfoMgr.Instance().canTalk()) {
                if (!CacheInfoMgr.Instance().isUserValid()) {
                    et_talk_input.setHint("账户审核中，审核通过后可发言......");
                    et_talk_input.setEnabled(false);
                    btn_talk_send.setEnabled(false);
                } else {
                    SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
                    String strWriteUserId = sharedPreferences.getString(getResources().getString(R.string.can_send_score), "");
                    if (strWriteUserId.contains("U")) {
                        // A null or empty real name blocks sending only in the "U" case.
                        String strMobileNumber = CacheInfoMgr.Instance().getServRealName();
                        if ((strMobileNumber == null) || (strMobileNumber.length() <= 0)) {
                            et_talk_input.setHint("根据政策要求，发言需绑定手机号......");
                            et_talk_input.setEnabled(false);
                            btn_talk_send.setEnabled(false);
                        }
                    }
                }
            } else {
                et_talk_input.setHint("账户禁言中......");
                et_talk_input.setEnabled(false);
                btn_talk_send.setEnabled(false);
            }
        } else {
            et_talk_input.setHint("账户异常，暂无法发言......");
            et_talk_input.setEnabled(false);
            btn_talk_send.setEnabled(false);
        }
    }

    /**
     * Hides the talk manager button when the stored can_send_score value contains "9"; any other
     * value, including the default "0", shows it.
     */
    private void initCanTalkMgr() {
        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        String strManger = sharedPreferences.getString(getResources().getString(R.string.can_send_score), "0").trim();
        boolean bCanDelMsg = strManger.contains("9");
        if (bCanDelMsg == true)
            btn_talkmgr.setVisibility(View.GONE);
        else
            btn_talkmgr.setVisibility(View.VISIBLE);
    }

    /**
     * Loads one CSJ interaction ad; bindCSJInsertAdListener shows it only after rendering
     * succeeds.
     */
    private void showCSJInsertAd(){
        // The CSJ loader is created lazily and reused by every CSJ ad path in this class.
        if (mTTAdNative == null)
            mTTAdNative = TTAdManagerHolder.get(this).createAdNative(this);

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AdMgrHelper.getCSJInsertId(this)) //广告位id
                .setSupportDeepLink(true)
                .setAdCount(1) //请求广告数量为1到3条
                .setExpressViewAcceptedSize(300,0) //期望模板广告view的size,单位dp
                .build();

        mTTAdNative.loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                // showToast only writes to the log, so load errors are not visible to the user.
                showToast("load error : " + code + ", " + message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // An empty result leaves no ad and nothing further happens.
                if (ads == null || ads.size() == 0){
                    return;
                }
                mTTAd = ads.get(0);
                bindCSJInsertAdListener(mTTAd);
                mTTAd.render();
            }
        });

    }

    /**
     * Wires display callbacks and, only for ads whose interaction type is download, the
     * download-progress callbacks.
     */
    private void bindCSJInsertAdListener(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
            @Override
            public void onAdDismiss() {
                showToast("广告关闭");
            }

            @Override
            public void onAdClicked(View view, int type) {
                showToast("广告被点击");
            }

            @Override
            public void onAdShow(View view, int type) {
                showToast("广告展示");
                // Clearing the shared flag keeps tryShowInsertAd from starting another talk
                // interstitial while it stays false.
                CacheInfoMgr.mb_canshowTalkAd = false;
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                showToast(msg + " code:" + code);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                showToast("渲染成功");
                // The interstitial is displayed only now that rendering has finished.
                mTTAd.showInteractionExpressAd(TalkMainActivity.this);
            }
        });

        // Ads that are not downloads need no download feedback, so the method ends here.
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD){
            return;
        }

        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
                showToast("点击开始下载");
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                showToast("下载暂停，点击继续");
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                showToast( "下载失败，点击重新下载");
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                showToast( "安装完成，点击图片打开");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                showToast( "点击安装");
            }


        });
    }

    /**
     * Returns the top banner container view.
     */
    private ViewGroup getBannerContainer() {
        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        sharedPreferences.getString(getResources().getString(R.string.can_send_score),"");
        return ((ViewGroup) this.findViewById(R.id.talk_banner_container_top));
    }

    /**
     * Tries the interstitial first and falls back to a banner only when no interstitial load was
     * started.
     */
    private void showAdvertisement() {
        if (!tryShowInsertAd()){
           tryShowBannerAd();
        }
    }

    /**
     * Returns true when an interstitial load was started; it needs a non-empty app id and insert
     * id, an ad type of at least 4 and mb_canshowTalkAd still true. Example: ad type 3 returns
     * false and showAdvertisement goes on to the banner.
     */
    private boolean tryShowInsertAd() {
        String appId = CacheInfoMgr.Instance().getAdAppID(this);
        String insertAdId = CacheInfoMgr.Instance().getAdInsertID(this);

        if ((appId == null) || (appId.length() <= 0) ||
                (insertAdId == null) || (insertAdId.length() <= 0))
            return false; //广告信息不完整

        if (CacheInfoMgr.Instance().getAdverseType() >= 4) {
            if (CacheInfoMgr.mb_canshowTalkAd == true) { //出现广告的时间间隔内已经出现了此类型广告，不再显示
                if (mb_showCSJNativeAd)
                    showCSJInsertAd();
                else {
                    // The GDT path also calls addSearchTimes on CacheInfoMgr.
                    showAD();
                    CacheInfoMgr.Instance().addSearchTimes();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a banner when both ids are present and the ad type is at least 2; prefers CSJ when
     * AdMgrHelper allows it and falls back to a fresh GDT banner if the CSJ path cannot start.
     * Returns true once a load was requested, not when an ad appeared.
     */
    private boolean tryShowBannerAd() {
        String appId = CacheInfoMgr.Instance().getAdAppID(this);
        String bannerId = CacheInfoMgr.Instance().getAdBannerID(this);

        if ((appId == null) || (appId.length() <= 0) ||
                (bannerId == null) || (bannerId.length() <= 0))
            return false;  //广告信息不完整

        if (CacheInfoMgr.Instance().getAdverseType() >= 2) {
            if (AdMgrHelper.canShowCSJBannerAd(this, false)) {
                if (!tryshowCSJAdvertisement()) {
                    getBanner().loadAD(); //显示广点通广告
                }
            }
            else
                getBanner().loadAD();

            Log.i("AD_DEMO", "调用loadAD");
            return true;
        }
        return false;
    }

    /**
     * Starts a CSJ banner when a CSJ banner id exists and the loader can be created; false makes
     * the caller use GDT instead.
     */
    private boolean tryshowCSJAdvertisement() {
        String cjsId = AdMgrHelper.getCSJBannerId(this);
        if ((cjsId == null) || (cjsId.length() <= 0))
            return false;
        if (mTTAdNative == null)
            mTTAdNative = TTAdManagerHolder.get(this).createAdNative(this);

        if (mTTAdNative != null){
            showCSJAdvertisement(cjsId);
            return true;
        }
        return false;
    }

    /**
     * Empties the banner area before loading; the new view is added only when rendering succeeds.
     */
    private void showCSJAdvertisement(String cjsId){
        if (mTTAdNative == null)
        {
            return;
        }
        //清理广告
        bannerContainer.removeAllViews();

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(cjsId)
                .setSupportDeepLink(true)
                .setNativeAdType(AdSlot.TYPE_BANNER)
                .setAdCount(1)
                .setExpressViewAcceptedSize(600, 0) //期望view的size,单位dp
                .build();
        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                showToast("load error : " + code + ", " + message);
                bannerContainer.removeAllViews();
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.size() == 0){
                    return;
                }
                mTTAd = ads.get(0);
                // 30*1000 = 30000 ms between banner slides.
                mTTAd.setSlideIntervalTime(30*1000);
                bindBannerAdListener(mTTAd);
                mTTAd.render();
            }
        });
    }

    /**
     * On render success the banner view replaces whatever bannerContainer holds; download
     * callbacks are added only for download-type ads.
     */
    private void bindBannerAdListener(TTNativeExpressAd ad) {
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
                bannerContainer.removeAllViews();

                bannerContainer.addView(view);
            }
        });
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD){
            return;
        }

        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
                showToast("点击开始下载");
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                showToast("下载暂停，点击继续");
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                showToast( "下载失败，点击重新下载");
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                showToast( "安装完成，点击图片打开");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                showToast( "点击安装");
            }

        });
    }

    /**
     * Builds a new GDT banner on every call: any previous one is removed from the container and
     * destroyed, then the new view is added with screen-width layout, and this activity receives
     * its callbacks.
     */
    private UnifiedBannerView getBanner() {
        String appId = CacheInfoMgr.Instance().getAdAppID(this);
        String bannerId = CacheInfoMgr.Instance().getAdBannerID(this);
        if (bv != null) {
            bannerContainer.removeView(bv);
            bv.destroy();
        }
        this.bv = new UnifiedBannerView(this, bannerId, this);
        bannerContainer.addView(bv, getUnifiedBannerLayoutParams());
        return bv;
    }

    /**
     * Full screen width, height width / 6.4 rounded. Example: a 1080 px wide screen gives 1080 x
     * 169 (168.75 rounded up).
     */
    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        return new FrameLayout.LayoutParams(screenSize.x,
                Math.round(screenSize.x / 6.4f));
    }

    /**
     * Serves both GDT formats: a failed interstitial clears the flag, drops the ad and falls back
     * to a banner; a failed banner is only hidden.
     */
    @Override
    public void onNoAD(AdError adError) {
        Log.i(
                "GDT-",
                String.format("onNoAD, error code: %d, error msg: %s",
                        adError.getErrorCode(), adError.getErrorMsg()));
        if (bNowShowInsertAd) {//显示的是插屏广告
            bNowShowInsertAd = false;
            if (iad != null) {
                iad.destroy();
                iad = null;
            }
            tryShowBannerAd(); //显示广点通的Banner广告
        } else {//显示的是Banner广告
            if (bv != null)
                bv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onADOpened() {
        Log.i("GDT-", "onADOpened");
    }

    /**
     * An interstitial is shown as soon as it is received and clears mb_canshowTalkAd; a banner is
     * made visible.
     */
    @Override
    public void onADReceive() {
        Log.i("GDT-Banner", "onADReceive");
        if (bNowShowInsertAd) {//显示插屏
            if (iad != null) {
                iad.show();
                CacheInfoMgr.mb_canshowTalkAd = false;
            }
        } else {//显示Banner广告
            if (bv != null)
                bv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onVideoCached() {
        Log.i("GDT-Inter", "onVideoCached");
    }

    @Override
    public void onADExposure() {
        Log.i("GDT-Banner", "onADExposure");
    }

    /**
     * A closed interstitial clears the flag so later callbacks go to the banner branch; a closed
     * banner is removed and destroyed, and the next getBanner builds a new one.
     */
    @Override
    public void onADClosed() {
        Log.i("GDT-Banner", "onADClosed");
        if (bNowShowInsertAd) { //插屏广告被关闭
            bNowShowInsertAd = false;
        } else { //Banner广告被关闭
            if (bv != null){
                bannerContainer.removeAllViews();
                bv.destroy();
                bv = null;
            }
        }
    }

    @Override
    public void onADClicked() {
        Log.i("GDT-Banner", "onADClicked : " + "clickUrl");
    }

    @Override
    public void onADLeftApplication() {
        Log.i("GDT-Banner", "onADLeftApplication");
    }

    /**
     * The interstitial render callbacks only log.
     */
    @Override
    public void onRenderSuccess() {
        Log.i("GDT-Interstitial", "onRenderSuccess");
    }

    @Override
    public void onRenderFail() {
        Log.i("GDT-Interstitial", "onRenderFail");
    }

    /**
     * Closes and destroys any current interstitial and always builds a new one with this activity
     * as listener.
     */
    private UnifiedInterstitialAD get_search_IAD() {
        if (iad != null) {
            iad.close();
            iad.destroy();
            iad = null;
        }
        if (iad == null) {
            String appId = CacheInfoMgr.Instance().getAdAppID(this);
            String insertId = CacheInfoMgr.Instance().getAdInsertID(this);
            iad = new UnifiedInterstitialAD(this, insertId, this);
        }
        return iad;
    }

    /**
     * Starts an interstitial load and marks the shared GDT callbacks as belonging to it.
     */
    private void showAD() {
        UnifiedInterstitialAD iad = get_search_IAD();
        iad.loadAD();
        bNowShowInsertAd = true;
    }

    /**
     * Back finishes the activity directly, without the close dialog.
     */
    @Override
    public void onBackPressed() {
       this.finish();
    }


    /**
     * Shows the leave-confirmation dialog unless tip_day_last already holds today's day value,
     * which the dialog's checkbox stores; otherwise it leaves at once through the default back
     * handling or finish, depending on the caller.
     */
    private void tryShowCloseDlg(boolean bisBackPress) {
        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        long lastday = CacheInfoMgr.getCurDateDay();
        long saveDay = sharedPreferences.getLong(getResources().getString(R.string.tip_day_last), 0);
        if (lastday != saveDay) {
            showSureCloseDlg(bisBackPress);
        } else {
            if (bisBackPress)
                super.onBackPressed();
            else
                this.finish();
        }
    }

    /**
     * Builds the leave-confirmation dialog in the dialog window: ok leaves, cancel stays, the
     * checkbox silences the dialog for today, and every dismissal frees the ad shown inside it.
     */
    private void showSureCloseDlg(boolean bisBackPress) {
        final boolean bisBackPressed = bisBackPress;
        final AlertDialog CloseDlg = new AlertDialog.Builder(this).create();
        CloseDlg.show();

        Window ShowTipWin = CloseDlg.getWindow();
        // Both layouts must provide every id looked up below.
        if (mb_showCSJNativeAd)
            ShowTipWin.setContentView(R.layout.alert_showtip_csj);
        else
            ShowTipWin.setContentView(R.layout.alert_showtip);
        Button btnOk = (Button) ShowTipWin.findViewById(R.id.btn_ok);
        Button btnCancel = (Button) ShowTipWin.findViewById(R.id.btn_cancel);
        TextView tv_showtip = (TextView) ShowTipWin.findViewById(R.id.tv_showtip);
        tv_showtip.setText("小主，请再聊聊吧！");
        btnOk.setText("走了");
        btnCancel.setText("留下");

        // The container field is also read by the GDT native callbacks; the default image stays
        // until an ad renders.
        container = (ViewGroup)ShowTipWin.findViewById(R.id.adcontainer);
        container.setBackgroundResource(R.drawable.sad0); //广告加载前显示默认背景
        showAdvertisement(container);//显示广告
        LinearLayout tipLayout = (LinearLayout) ShowTipWin.findViewById(R.id.layout_tip);
        tipLayout.setVisibility(View.VISIBLE);
        TextView tv_show_rule = (TextView) ShowTipWin.findViewById(R.id.tv_showrule);
        tv_show_rule.setVisibility(View.INVISIBLE);

        final CheckBox cb_check_tip = (CheckBox) ShowTipWin.findViewById(R.id.check_tip);
        // Any change of the checkbox, checked or unchecked, closes the dialog and stores today's
        // day, so tryShowCloseDlg skips the dialog for the rest of that day.
        cb_check_tip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
           @Override
           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
           CloseDlg.dismiss();

           long  check_day = CacheInfoMgr.getCurDateDay();
           String config_file = getResources().getString(R.string.config_file);
           String tip_day_last = getResources().getString(R.string.tip_day_last);
           SharedPreferences test = getSharedPreferences(config_file,MODE_PRIVATE);
           SharedPreferences.Editor ShowTipDlgEdit = test.edit();
           ShowTipDlgEdit.putLong(tip_day_last,check_day);
           ShowTipDlgEdit.apply();
          }
        });

        // bisBackPressed picks between the default back handling and finish, as tryShowCloseDlg
        // does.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloseDlg.dismiss();
                if (bisBackPressed)
                    TalkMainActivity.super.onBackPressed();
                else
                    TalkMainActivity.this.finish();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloseDlg.dismiss();
            }
        });

        // Ok, cancel and the checkbox all dismiss the dialog, so each path ends here and frees the
        // dialog's ad.
        CloseDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                closeAdvertisement();
            }
        });
    }

    /**
     * Loads one native ad into the dialog container when the ad type is at least 3, through CSJ or
     * GDT as chosen in onCreate; GDT also needs a non-empty app id and native id, and its result
     * arrives in onADLoaded.
     */
    private void showAdvertisement(ViewGroup container) {
        if (CacheInfoMgr.Instance().getAdverseType() >= 3){
            if (container == null) //没有准备好广告Banner容器，放弃不再显示
                return;
            if (mb_showCSJNativeAd)
                showCSJNativeAdvertisement(container);
            else { //展示广点通广告
                String appId = CacheInfoMgr.Instance().getAdAppID(this);
                String nativeAdId = CacheInfoMgr.Instance().getAdNativeID(this);

                if ((appId == null) || (appId.length() <= 0) ||
                        (nativeAdId == null) || (nativeAdId.length() <= 0))
                    return; //广告位信息不完整

                try {
                    // The NumberFormatException catch only logs that the ad size was rejected.
                    nativeExpressAD = new NativeExpressAD(this, new ADSize(-1, 300), nativeAdId, this);
                    nativeExpressAD.loadAD(1); //一次只加载1条广告
                } catch (NumberFormatException e) {
                    Log.w("MainActivity-NativeAd", "ad size invalid.");
                }
            }

        }
    }

    /**
     * Frees the dialog ad of whichever SDK is active; exceptions are caught and printed.
     */
    private void closeAdvertisement() {
        try {
            if (mb_showCSJNativeAd)
                closeCSJNativeAdvertisement();
            else {//关闭广点通广告
                if (nativeExpressADView != null) {
                    nativeExpressADView.destroy();
                    nativeExpressADView = null;
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Loads and renders one CSJ native express ad for the given container; the listener is bound
     * before render so the success callback can place the view.
     */
    private void showCSJNativeAdvertisement(final ViewGroup container){
        if (mTTAdNative == null)
            mTTAdNative = TTAdManagerHolder.get(this).createAdNative(this);

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AdMgrHelper.getCSJNativeId(this)) //广告位id
                .setSupportDeepLink(true)
                .setAdCount(1) //请求广告数量为1到3条
                .setExpressViewAcceptedSize(350,300) //期望模板广告view的size,单位dp
                .build();

        mTTAdNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                showToast("load error : " + code + ", " + message);
                container.removeAllViews();
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.size() == 0){
                    return;
                }
                mTTAd = ads.get(0);
                bindCSJNativeAdListener(mTTAd, container);
                mTTAd.render();
            }
        });
    }

    /**
     * On render success the ad view replaces the container's contents.
     */
    private void bindCSJNativeAdListener(TTNativeExpressAd ad, final ViewGroup container) {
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
                container.removeAllViews();
                container.addView(view);
            }
        });
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD){
            return;
        }

        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
                showToast("点击开始下载");
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                showToast("下载暂停，点击继续");
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                showToast( "下载失败，点击重新下载");
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                showToast( "安装完成，点击图片打开");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                showToast( "点击安装");
            }

        });
    }

    /**
     * Destroys whichever CSJ ad mTTAd currently holds.
     */
    private void closeCSJNativeAdvertisement() {
        if (mTTAd != null){
            mTTAd.destroy();
            mTTAd = null;
        }
    }

    /**
     * Writes to the log under one tag and shows no toast, so every ad status message in this class
     * is visible only in the log.
     */
    private void showToast(String msg) {
        Log.i("zlq-CSJ-", msg);
    }

    /**
     * Replaces the previous GDT native view: destroys it, makes the dialog container visible and
     * empty, then adds and renders the first ad in the list; relies on the container field set by
     * showSureCloseDlg.
     */
    @Override
    public void onADLoaded(List<NativeExpressADView> list) {
        Log.i("TalkMainAct-NativeAd", "onADLoaded: " + list.size());
        if (nativeExpressADView != null) {
            nativeExpressADView.destroy();
        }

        if (container.getVisibility() != View.VISIBLE) {
            container.setVisibility(View.VISIBLE);
        }
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }

        nativeExpressADView = list.get(0);

        container.addView(nativeExpressADView);
        nativeExpressADView.render();
    }

    @Override
    public void onRenderFail(NativeExpressADView nativeExpressADView) {
        Log.i("ChengYuActvity-NativeAd", "onRenderFail");
    }

    @Override
    public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
        Log.i("ChengYuActvity-NativeAd", "onRenderSuccess");
    }

    @Override
    public void onADExposure(NativeExpressADView nativeExpressADView) {
        Log.i("ChengYuActvity-NativeAd", "onADExposure");
    }

    @Override
    public void onADClicked(NativeExpressADView nativeExpressADView) {
        Log.i("ChengYuActvity-NativeAd", "onADClicked");
    }

    /**
     * Leaves the dialog container empty when the user closes the native ad.
     */
    @Override
    public void onADClosed(NativeExpressADView nativeExpressADView) {
        Log.i("ChengYuActvity-NativeAd", "onADClosed");
        if (container != null) {
            if (container.getChildCount() > 0) {
                container.removeAllViews();
            }
        }
    }

    @Override
    public void onADLeftApplication(NativeExpressADView nativeExpressADView) {
        Log.i("ChengYuActvity-NativeAd", "onADLeftApplication");
    }

    private void setAltUserNetName(String strNetName) {
        if (et_talk_input != null) {
            if ((strNetName != null) && (strNetName.length() > 0)) {
                String strTalkPrompt = "@" + strNetName + "，";
                et_talk_input.setText(strTalkPrompt);
                et_talk_input.setSelection(et_talk_input.getText().toString().length());
            }
        }
    }

    /**
     * Parses a lock broadcast: usercount is read from the whole string, then each
     * "<br>"-terminated record adds its username to the lock tip and, when its userid is the local
     * user, sets mi_LockType from its dead flag. Example: "A<br>B<br>" yields records A and B,
     * while "A<br>B" yields only A. A count of 0 or a non-numeric count resets to LOCK_TYPE_NONE
     * and hides the unlock button.
     */
    private void refreshLockState(String strLockState) {
        if ((strLockState == null) || (strLockState.length() <= 0))
            return;
        StringBuilder locktip = new StringBuilder(getResources().getString(R.string.lock_tip_txt));
        String lockcount = CacheInfoMgr.getValueByKey(strLockState, "usercount");
        int nLockCount = 0;
        if (CacheInfoMgr.isNumeric(lockcount)) {
            nLockCount = Integer.parseInt(lockcount);
        }
        if (nLockCount <= 0) {
            mi_LockType = LOCK_TYPE_NONE;
            btn_new_msg.setVisibility(View.GONE);
            locktip.append("暂无");
            tv_lock_info.setText(locktip.toString());
            return;
        }
        String strLocalUserId = getLocalUserId();
        String strCurRecord = null;
        String strUserId = null;
        String strUserName = null;
        String strUserDead = null;

        // Reset before scanning, so a local user absent from the new list counts as unlocked.
        mi_LockType = LOCK_TYPE_NONE;
        int nFlit = strLockState.indexOf(MSG_FLIT_KEY);
        while ((nFlit >= 0) && (strLockState.length() > 0)) {
            strCurRecord = strLockState.substring(0, nFlit);
            strLockState = strLockState.substring(nFlit + MSG_FLIT_KEY.length());

            strUserId = CacheInfoMgr.getValueByKey(strCurRecord, "userid").trim();
            strUserName = CacheInfoMgr.getValueByKey(strCurRecord, "username").trim();
            strUserDead = CacheInfoMgr.getValueByKey(strCurRecord, "dead").trim();
            // If the local user appears in more than one record, the last one decides.
            if (strLocalUserId.equals(strUserId)) {
                int nDeadFlag = 0;
                if (CacheInfoMgr.isNumeric(strUserDead))
                    nDeadFlag = CacheInfoMgr.parse2Int(strUserDead);

                // A positive numeric dead value means banned; zero or a non-numeric value means
                // muted.
                if (nDeadFlag > 0)
                    mi_LockType = LOCK_TYPE_DEAD;
                else
                    mi_LockType = LOCK_TYPE_LOCK;
            }
            locktip.append(strUserName);
            locktip.append("\n");
            nFlit = strLockState.indexOf(MSG_FLIT_KEY);
        }
        tv_lock_info.setText(locktip.toString());
        // The button appears for muted and banned users, but the click handler only unlocks when
        // the type is LOCK_TYPE_LOCK.
        if (mi_LockType == LOCK_TYPE_LOCK) {
            btn_new_msg.setVisibility(View.VISIBLE);
        } else if (mi_LockType == LOCK_TYPE_DEAD) {
            btn_new_msg.setTextColor(Color.RED);
            btn_new_msg.setText("您当前已被系统封号！");
            btn_new_msg.setVisibility(View.VISIBLE);
        } else {
            btn_new_msg.setVisibility(View.GONE);
        }
    }

    /**
     * Stores talkmsgcount into CacheInfoMgr and preferences when numeric, and sets mi_MaxMsgID
     * from maxmsgid. Example: maxmsgid=57 makes the next reload send newid=57; a reply without a
     * number resets it to 0, so the following reload sends newid=0.
     */
    private void saveNewMsgIDAndMsgCount(String strContext){
        String strMsgCount = CacheInfoMgr.getValueByKey(strContext,"talkmsgcount");
        if (CacheInfoMgr.isNumeric(strMsgCount)) {
           int nMsgCount =  Integer.parseInt(strMsgCount);
           CacheInfoMgr.Instance().setTalkMsgMainCount(nMsgCount);
           saveNewTalkMsgMainCount();
        }

        String strMaxMsgId = CacheInfoMgr.getValueByKey(strContext,"maxmsgid");
        if (CacheInfoMgr.isNumeric(strMaxMsgId)) {
            this.mi_MaxMsgID = Integer.parseInt(strMaxMsgId);
        } else {
            this.mi_MaxMsgID = 0;
        }
    }

    /**
     * Adds reply records from an incremental reload without clearing the list; rows are built like
     * in showMsgList but marked deletable, and the manager flag from the last full load decides
     * talkCanLock.
     */
    private void showMsgListOther(String strResult) {
        if ((strResult == null) || (strResult.length() <= 0) || ( msgListData == null) ||
                this.mb_isActivityClosed)
            return;
        String delimtip = getResources().getString(R.string.help_answer5_asp);
        boolean bHasNewMsg = false;

       String talkLockValue = mb_isGroupMgr ? "canLockTalk" : "notLockTalk";
       int ndelimtip = strResult.indexOf(MSG_FLIT_KEY);
       // Every record is inserted at the size taken before the loop, so later records of one reply
       // land before earlier ones. Example: with 10 rows, reply "A<br>B<br>" puts B at index 10
       // and A at 11.
       int nCurMaxCount = msgListData.size();
        // Each pass parses the text before the next separator and keeps the rest in strResult,
        // until no separator remains.
        while ((ndelimtip >= 0) && (strResult.length() > 0)) {
            String curRecord = strResult.substring(0, ndelimtip);
            strResult = strResult.substring(ndelimtip + MSG_FLIT_KEY.length());
            HashMap<String, String> map = new HashMap<String, String>();
            String strSendUid = CacheInfoMgr.getValueByKey(curRecord, "senduid").trim();
            String strRecvUid = CacheInfoMgr.getValueByKey(curRecord, "recvuid").trim();
            String strSendUserImgSrc = CacheInfoMgr.getValueByKey(curRecord, "senduserimg").trim();
            String strRecvUserImgSrc = CacheInfoMgr.getValueByKey(curRecord, "recvuserimg").trim();
            String strMsgId = CacheInfoMgr.getValueByKey(curRecord, "messageid").trim();
            String strCntType = CacheInfoMgr.getValueByKey(curRecord,"cnttype").trim();
            String strRecvNetName = CacheInfoMgr.getValueByKey(curRecord,"sendnetname").trim();
            String banground = CacheInfoMgr.getValueByKey(curRecord,"bakGrnd").trim();
            String strMsgType = "send";
            if (!this.mstr_LocalUid.equals(strSendUid))
                strMsgType = "recv";
            map.put("RecvNetName", strRecvNetName);
            map.put("msgtype", strMsgType);
            map.put("imgUrl", strSendUserImgSrc);
            map.put("msgUid", strSendUid);
            map.put("msgId", strMsgId);
            map.put("msgDelLink", getResources().getString(R.string.del_talkmsg_main_asp));
            map.put("msgCntType", strCntType);
            map.put("talkCanLock", talkLockValue);
            map.put("talkLockLink", getResources().getString(R.string.save_lockuser_asp) + mstr_GroupTypeId);
            map.put("bakGrnd",banground);

            String strMsgCnt = CacheInfoMgr.getValueByKey(curRecord, "msg").trim();
            // Link records are split the same way as in showMsgList.
            if (strCntType.equals("link")) {
                map.put("TITLE", CacheInfoMgr.getValueByKeySplit(strMsgCnt,TITLE,getResources().getString(R.string.share_cntend)));
                map.put("LINK",  CacheInfoMgr.getValueByKeySplit(strMsgCnt,LINK,getResources().getString(R.string.share_cntend)));
                int nLast = strMsgCnt.indexOf(getResources().getString(R.string.share_cntend));
                if ( nLast >= 0) {
                    strMsgCnt = strMsgCnt.substring(0,nLast);
                }
            } else {
                map.put("TITLE", "");
                map.put("LINK", "");
            }

            map.put("msgCnt", strMsgCnt);
            map.put("msgTime", CacheInfoMgr.getValueByKey(curRecord, "talkdate").trim());
            map.put("POPTYPE", "POPUINFO");
            map.put("msgCanDel", "canDelMsg");

            msgListData.add(nCurMaxCount, map);
            ndelimtip = strResult.indexOf(MSG_FLIT_KEY);
            bHasNewMsg = true;
        }
        // The adapter is refreshed and the list scrolled to its last row only when at least one
        // record was parsed.
        if (bHasNewMsg == true) {
            talkListAdapter.notifyDataSetChanged();
            if ( msgListData.size() > 0) {
                lv_talk_content.smoothScrollToPosition(msgListData.size() - 1);
            }
        }
    }

    /**
     * Fills the list from a full-load reply, which the handler clears first. talkmgr sets the
     * manager flags: 2 gives both, 1 only mb_isGroupMgr, missing or non-numeric neither. Any
     * record with cansendimg 1 shows the send-image button.
     */
    private void showMsgList(String strResult) {
        if ((strResult == null) || (strResult.length() <= 0) || ( msgListData == null) ||
                this.mb_isActivityClosed)
            return;
        String delimtip = getResources().getString(R.string.help_answer5_asp);
        boolean canSendImg = false;

        int nWriteTalkUser = 0;
        // talkmgr is looked up in the whole reply, not in a single record.
        String talkmgr = CacheInfoMgr.getValueByKey(strResult,"talkmgr");
        if (CacheInfoMgr.isNumeric(talkmgr))
            nWriteTalkUser = Integer.parseInt(talkmgr);

        mb_isGroupMgr = (nWriteTalkUser > 0);
        mb_isBigGroupMgr = (nWriteTalkUser > 1);

        // The adapter learns the big-manager flag before the rows are built.
        talkListAdapter.setBigGroupMgr(mb_isBigGroupMgr);

        String talkLockValue = mb_isGroupMgr ? "canLockTalk" : "notLockTalk";
        int ndelimtip = strResult.indexOf(MSG_FLIT_KEY);
        while ((ndelimtip >= 0) && (strResult.length() > 0)) {
            String curRecord = strResult.substring(0, ndelimtip);
            strResult = strResult.substring(ndelimtip + MSG_FLIT_KEY.length());
            HashMap<String, String> map = new HashMap<String, String>();
            String strSendUid = CacheInfoMgr.getValueByKey(curRecord, "senduid").trim();
            String strRecvUid = CacheInfoMgr.getValueByKey(curRecord, "recvuid").trim();
            String strSendUserImgSrc = CacheInfoMgr.getValueByKey(curRecord, "senduserimg").trim();
            String strRecvUserImgSrc = CacheInfoMgr.getValueByKey(curRecord, "recvuserimg").trim();
            String strMsgId = CacheInfoMgr.getValueByKey(curRecord, "messageid").trim();
            String strCntType = CacheInfoMgr.getValueByKey(curRecord,"cnttype").trim();
            String strRecvNetName = CacheInfoMgr.getValueByKey(curRecord,"sendnetname").trim();
            String banground = CacheInfoMgr.getValueByKey(curRecord,"bakGrnd").trim();
            // One record with cansendimg 1 is enough to show the send-image button after the loop.
            if (CacheInfoMgr.getValueByKey(curRecord, "cansendimg").trim().equals("1"))
                canSendImg = true;
            String strMsgType = "send";
            if (!this.mstr_LocalUid.equals(strSendUid))
                strMsgType = "recv";
            map.put("RecvNetName", strRecvNetName);
            map.put("msgtype", strMsgType);
            map.put("imgUrl", strSendUserImgSrc);
            map.put("msgUid", strSendUid);
            map.put("msgId", strMsgId);
            map.put("msgDelLink", getResources().getString(R.string.del_talkmsg_main_asp));
            map.put("msgCntType", strCntType);
            map.put("talkCanLock", talkLockValue);
            map.put("talkLockLink", getResources().getString(R.string.save_lockuser_asp) + mstr_GroupTypeId);
            map.put("bakGrnd",banground);

            String strMsgCnt = CacheInfoMgr.getValueByKey(curRecord, "msg").trim();
            // Link messages carry TITLE and LINK inside msg, ended by the share_cntend marker; the
            // shown text keeps only what comes before the marker.
            if (strCntType.equals("link")) {
                map.put("TITLE", CacheInfoMgr.getValueByKeySplit(strMsgCnt,TITLE,getResources().getString(R.string.share_cntend)));
                map.put("LINK",  CacheInfoMgr.getValueByKeySplit(strMsgCnt,LINK,getResources().getString(R.string.share_cntend)));
                int nLast = strMsgCnt.indexOf(getResources().getString(R.string.share_cntend));
                if ( nLast >= 0) {
                    strMsgCnt = strMsgCnt.substring(0,nLast);
                }
            } else {
                map.put("TITLE", "");
                map.put("LINK", "");
            }

            map.put("msgCnt", strMsgCnt);
            map.put("msgTime", CacheInfoMgr.getValueByKey(curRecord, "talkdate").trim());
            map.put("POPTYPE", "POPUINFO");
            // Rows from a full load are marked not deletable, unlike rows added by
            // showMsgListOther.
            map.put("msgCanDel", "notDelMsg");

            // Inserting at 0 reverses reply order: "A<br>B<br>" leaves B above A.
            msgListData.add(0, map);
            ndelimtip = strResult.indexOf(MSG_FLIT_KEY);
        }
        // Refreshed even when the reply held no records, so the cleared list is redrawn.
        talkListAdapter.notifyDataSetChanged();
        if ( msgListData.size() > 0) {
            lv_talk_content.smoothScrollToPosition(msgListData.size() - 1);
        }

        if (canSendImg)
            ibtn_sel_img.setVisibility(View.VISIBLE);
        else
            ibtn_sel_img.setVisibility(View.GONE);
    }

    /**
     * Reads the stored message count, 0 when absent.
     */
    private int getLocalTalkMsgMainCount() {
      SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
      String talk_key = getResources().getString(R.string.talk_msgmain_count);
      int nRet = sharedPreferences.getInt(talk_key, 0);
      return  nRet;
    }

    /**
     * Persists CacheInfoMgr's current message count under talk_msgmain_count.
     */
    private void saveNewTalkMsgMainCount() {
        String config_file = getResources().getString(R.string.config_file);
        String talk_key  = getResources().getString(R.string.talk_msgmain_count);
        SharedPreferences User_info = getSharedPreferences(config_file, MODE_PRIVATE);
        SharedPreferences.Editor e = User_info.edit();
        e.putInt(talk_key, CacheInfoMgr.Instance().getTalkMsgMainCount());
        e.apply();
    }

    /**
     * Binds views and click listeners and sets up a vertical RecyclerView whose adapter shares
     * msgListData, so list edits appear after notifyDataSetChanged; the page stays 1 and the score
     * flag starts false.
     */
    private void init_UI() {
        mi_loadpage = 1;
        mb_canGiveScore = false;

        tv_lock_info = (TextView) findViewById(R.id.tv_lock_info);
        et_talk_input = (EditText) findViewById(R.id.et_talkmain_input);
        btn_talk_send = (Button) findViewById(R.id.btn_talkmain_send);
        btn_talk_return = (ImageButton) findViewById(R.id.btn_talkmain_return);
        btn_new_msg = (Button) findViewById(R.id.btn_new_msg);

        btn_talk_sky = (Button) findViewById(R.id.btn_talk_sky);
        btn_talk_dragon =(Button) findViewById(R.id.btn_talk_dragon);
        btn_talkmgr = (ImageButton) findViewById(R.id.btn_talkmgr);
        ibtn_sel_img = (ImageButton)findViewById(R.id.ibtn_sendimg);

        btn_talk_write = (Button) findViewById(R.id.btn_talk_write);
        btn_talkself = (ImageButton) findViewById(R.id.btn_talkself);
        btn_talk_tip = (Button) findViewById(R.id.btn_talk_tip);

        btn_talkrefrsh = (ImageButton) findViewById(R.id.btn_talkrefrsh);
        ibtn_setbackground = (ImageButton) findViewById(R.id.ibtn_setbackground);
        ibtn_search = (ImageButton) findViewById(R.id.ibtn_search);

        // The background button is hidden below API 16, matching init_BackGround, which applies a
        // picture only from API 16 on.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
            ibtn_setbackground.setVisibility(View.GONE);
        else
            ibtn_setbackground.setVisibility(View.VISIBLE);

        btn_talk_send.setOnClickListener(this);
        btn_talk_return.setOnClickListener(this);
        btn_new_msg.setOnClickListener(this);
        ibtn_sel_img.setOnClickListener(this);

        btn_talk_dragon.setOnClickListener(this);
        btn_talk_sky.setOnClickListener(this);
        btn_talkmgr.setOnClickListener(this);

        btn_talk_write.setOnClickListener(this);
        btn_talkself.setOnClickListener(this);
        btn_talk_tip.setOnClickListener(this);

        btn_talkrefrsh.setOnClickListener(this);
        ibtn_setbackground.setOnClickListener(this);
        ibtn_search.setOnClickListener(this);

        lv_talk_content = (RecyclerView) findViewById(R.id.lv_talkmain_content);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        lv_talk_content.setLayoutManager(mLayoutManager);

        msgListData = new ArrayList<HashMap<String, String>>();
        talkListAdapter = new TalkListMainAdapter(this, msgListData);
        lv_talk_content.setAdapter(talkListAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Schedules one reload 4500 ms later (1000 * 4 + 500), unless one is pending or the counter is
     * above MAX_NULLLOAD_TIMES. Example: after a reset, counts 0 to 5 each allow a run, the sixth
     * run raises the counter to 6, and the next call stops polling until something resets it.
     */
    private void startNextReload() {
        if (mb_isWaitingReload)
            return;
        mb_isWaitingReload = true;
        // When the activity has closed, the pending flag stays set, so nothing more is scheduled.
        if (mb_isActivityClosed)
            return;
        if (this.mi_LoadTimes > MAX_NULLLOAD_TIMES) {
            mb_isWaitingReload = false;
            return;
        } else {
            // new Handler() takes the calling thread's looper; this method is called from
            // TalkMainHandler, so the runnable runs on the main thread.
            final Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mb_isWaitingReload = false;
                    if (!mb_isActivityClosed) {
                        String curTalkType = mstr_talkType;
                        reload_Content(curTalkType);
                        // The counter rises even when reload_Content skipped the request.
                        mi_LoadTimes++;
                    }
                }
            };
            handler.postDelayed(runnable, 1000 * 4 + 500l);
        }
    }

    /**
     * Requests messages newer than mi_MaxMsgID from the other endpoint when no reload is in
     * flight, and does nothing without a user id; the reply comes back as MSG_RELOAD_OK or
     * MSG_LOAD_NOK.
     */
    private void reload_Content(String curTalkType) {
        if (!this.mb_canReloadContent)
            return;
        // The query carries user id, talk type, page (kept at 1 by init_UI), newid and group id.
        String get_talkmsg_asp = getResources().getString(R.string.get_talkmsg_other_asp);
        String strUserId = getLocalUserId();
        if ((strUserId == null) || (strUserId.length() <= 0)) {
            return;
        }
        StringBuilder talkurl = new StringBuilder(get_talkmsg_asp);
        talkurl.append("?");
        talkurl.append("userid1=").append(strUserId);
        talkurl.append("&");
        talkurl.append("talktype=").append(curTalkType);
        talkurl.append("&");
        talkurl.append("page=").append(mi_loadpage);
        talkurl.append("&");
        talkurl.append("newid=").append(mi_MaxMsgID);
        talkurl.append("&");
        talkurl.append("groupid=").append(mstr_GroupTypeId);

        String strLink = talkurl.toString();
        if (mb_isActivityClosed)
            return;
        DownLoad_Link_String_Other(strLink);
        // Clearing the gate after dispatch stops a second reload until the handler reopens it.
        mb_canReloadContent = false;
    }

    /**
     * Full load for the current talk type; its MSG_LOAD_OK reply clears and rebuilds the list, and
     * unlike reload_Content it is not held back by mb_canReloadContent.
     */
    private void load_Content() {
        String friend_talk_asp = getResources().getString(R.string.get_talkmsg_main_asp);
        String strUserId = getLocalUserId();
        if ((strUserId == null) || (strUserId.length() <= 0)) {
            return;
        }
        String curTalkType = mstr_talkType;
        StringBuilder talkurl = new StringBuilder(friend_talk_asp);
        talkurl.append("?");
        talkurl.append("userid1=").append(strUserId);
        talkurl.append("&");
        talkurl.append("talktype=").append(curTalkType);
        talkurl.append("&");
        talkurl.append("page=").append(mi_loadpage);
        talkurl.append("&");
        // newid is fixed at 0 here, where reload_Content sends mi_MaxMsgID.
        talkurl.append("newid=").append(0);
        talkurl.append("&");
        talkurl.append("groupid=").append(mstr_GroupTypeId);

        String strLink = talkurl.toString();
        DownLoad_Link_String(strLink);
    }

    /**
     * Moves focus to the background view, so the input field does not hold focus when the screen
     * resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();
    }

    /**
     * Sets the closed flags first so pending runnables and late handler messages stop, then
     * unregisters receivers, stops the lock service and frees ads. After a successful send, with a
     * stored net name, 10 points are added to the score, e.g. 40 becomes 50.
     */
    @Override
    protected void onDestroy() {
        mb_isActivityClosed = true;
        mb_isActivityRun = false;
        super.onDestroy();

        if (altuserReceiver != null)
            unregisterReceiver(altuserReceiver);

        if (lockstateReiceiver != null)
            unregisterReceiver(lockstateReiceiver);

        Intent intent = new Intent(this, DnLockStateService.class);
        stopService(intent);

        bannerContainer.removeAllViews();
        if (bv != null) {
            bv.destroy();
            bv = null;
        }

        if (iad != null)
            iad.destroy();

        if (mTTAd != null) {
            mTTAd.destroy();
            mTTAd = null;
        }

        //群聊赠送积分
        if (mb_canGiveScore) {
            SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
            String local_name = sharedPreferences.getString(getResources().getString(R.string.net_name), null);
            if ((local_name != null) && (local_name.length() > 0)) {
                String user_score = getResources().getString(R.string.user_score_key);
                int local_score = sharedPreferences.getInt(user_score, 0);
                local_score += 10;

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(user_score,local_score);
                editor.apply();
                new ToastUtil().Short(this,"  聊天赠送 10 个积分  ").setToastBackground(Color.WHITE,R.drawable.toast_radius).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_talkmain_send: //发送聊天信息
                // Muted and banned users get an explanation dialog instead of a send.
                if (mi_LockType == LOCK_TYPE_LOCK) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle("温馨提示").setMessage("亲，您已被系统禁言，\n可自行解禁或者等待第二天系统解禁！").
                            setPositiveButton("知道了", null).show();
                } else if (mi_LockType == LOCK_TYPE_DEAD) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle("温馨提示").setMessage("亲，您已被系统封号，暂时无法发送消息！").
                            setPositiveButton("知道了", null).show();
                } else {
                    try {
                        String strMsg = et_talk_input.getText().toString().trim();
                        if (strMsg.length() > 0) {
                            // The trimmed message is cut to 1000 characters: 1200 characters send
                            // the first 1000, 300 are sent whole. The input is cleared only when
                            // the text passes isMsgValid.
                            int nMaxLen = 1000;
                            int nCurLen = strMsg.length();
                            if (nCurLen > nMaxLen)
                                nCurLen = nMaxLen;
                            strMsg = strMsg.substring(0, nCurLen);
                            if (isMsgValid(strMsg)) {
                                et_talk_input.setText("");
                                saveMsgtoServer(strMsg);
                                // Sending resets the reload budget so polling continues after this
                                // message.
                                mi_LoadTimes = 0;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            case R.id.btn_talkmain_return: //退出聊天
                finish();
                break;
            case R.id.btn_new_msg: //解锁聊天
                // Unlocking needs at least 100 points and applies only to a muted user: the unlock
                // request is sent, 100 points are deducted and the lock state is cleared locally
                // at once, without waiting for the reply.
                if (canUnLockTalk()) {
                    if (mi_LockType == LOCK_TYPE_LOCK) {
                        String strUserId = getLocalUserId();
                        StringBuilder srcUrl = new StringBuilder(getResources().getString(R.string.del_lockuser_asp));
                        srcUrl.append(mstr_GroupTypeId).append("&username=").append(strUserId);
                        OnlyProc_Link(srcUrl.toString());
                        ReleaseScore();
                        mi_LockType = LOCK_TYPE_NONE;
                        btn_new_msg.setVisibility(View.GONE);
                    }
                } else {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle("温馨提示").setMessage("亲，您的积分不足以解禁发言，可等待第二天自动解除！").
                            setPositiveButton("知道了", null).show();
                }
                break;
            case R.id.ibtn_sendimg: //群聊发图
                if (mi_LockType == LOCK_TYPE_LOCK) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle("温馨提示").setMessage("亲，您已被系统禁言，\n可自行解禁或者等待第二天系统解禁！").
                            setPositiveButton("知道了", null).show();
                } else if (mi_LockType == LOCK_TYPE_DEAD) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle("温馨提示").setMessage("亲，您已被系统封号，暂时无法发送消息！").
                            setPositiveButton("知道了", null).show();
                } else {
                    // The extras keep PushPhotoActivity's names: SendUid and SendImg carry the
                    // local user, RecvUid the talk type and RecvImg the group id; onActivityResult
                    // reloads when it returns.
                    String recv_uid = getLocalUserId();
                    String recv_img = CacheInfoMgr.Instance().getUserServImgPath(this);
                    String send_uid = mstr_talkType;
                    String send_img = mstr_GroupTypeId;
                    Intent PushPhotoIntent = new Intent(this, PushPhotoActivity.class);
                    PushPhotoIntent.putExtra("SendUid", recv_uid);
                    PushPhotoIntent.putExtra("SendImg", recv_img);
                    PushPhotoIntent.putExtra("RecvUid", send_uid);
                    PushPhotoIntent.putExtra("RecvImg", send_img);
                    PushPhotoIntent.putExtra("UpImgAsp", getResources().getString(R.string.upload_mainbigphoto_address));
                    PushPhotoIntent.putExtra("SaveImgAsp", getResources().getString(R.string.save_mainbigphoto_address));
                    startActivityForResult(PushPhotoIntent, this.getResources().getInteger(R.integer.PUSH_PHOTO_CODE));
                }
                break;
            // Tapping the current tab reloads incrementally, another tab switches type and does a
            // full load; either way the reload budget resets.
            case R.id.btn_talk_sky:
                String strSkytxt = getResources().getString(R.string.talk_sky_txt);
                if (mstr_talkType.equals(strSkytxt)) {
                    String curTalkType = mstr_talkType;
                    reload_Content(curTalkType);
                } else {
                    refreshTalkType(strSkytxt);
                }
                this.mi_LoadTimes = 0;
                break;
            case R.id.btn_talk_dragon:
                String strDragontxt = getResources().getString(R.string.talk_dragon_txt);
                if (mstr_talkType.equals(strDragontxt)) {
                    String curTalkType = mstr_talkType;
                    reload_Content(curTalkType);
                } else {
                    refreshTalkType(strDragontxt);
                }
                this.mi_LoadTimes = 0;
                break;
            case R.id.btn_talk_write:
                String strWritetxt = getResources().getString(R.string.talk_write_txt);
                if (mstr_talkType.equals(strWritetxt)) {
                    String curTalkType = mstr_talkType;
                    reload_Content(curTalkType);
                } else {
                    refreshTalkType(strWritetxt);
                }
                this.mi_LoadTimes = 0;
                break;
            case R.id.btn_talkmgr: //聊天管理
                showTalkLearnMgr();

                break;
            // Both this button and the tip button open the talk center for all types and hide the
            // tip button.
            case  R.id.btn_talkself://好友聊天
                Intent friend_talk_intent = new Intent(this,TalkCenterActivity.class);
                friend_talk_intent.putExtra(getResources().getString(R.string.talk_cennter_type),getResources().getString(R.string.talk_type_all));
                startActivity(friend_talk_intent);
                btn_talk_tip.setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_talk_tip:
                Intent talk_center_intent = new Intent(this,TalkCenterActivity.class);
                talk_center_intent.putExtra(getResources().getString(R.string.talk_cennter_type),getResources().getString(R.string.talk_type_all));
                startActivity(talk_center_intent);
                btn_talk_tip.setVisibility(View.INVISIBLE);
                break;
            // Manual refresh is an incremental reload, held back by the same single-request gate.
            case R.id.btn_talkrefrsh: //刷新
                String curTalkType = mstr_talkType;
                reload_Content(curTalkType);
                this.mi_LoadTimes = 0;
                break;
            case R.id.ibtn_setbackground://设置聊天主页背景
                procSelBakGround();
                break;
            case R.id.ibtn_search:
                Intent IntentSearch = new Intent(this, SearchActivity.class);
                IntentSearch.putExtra("SEARCH_TYPE","SEARCH_LOCAL");
                startActivity(IntentSearch);
                break;
            default:
                break;
        }
    }

    /**
     * Returns CacheInfoMgr.isTalkMsgValid for a non-empty message and shows a warning toast when
     * it fails; null or empty counts as valid.
     */
    private boolean isMsgValid(String strSendMsg) {
        if ((strSendMsg != null) && (strSendMsg.length() > 0)) {
            boolean bRet = CacheInfoMgr.isTalkMsgValid(strSendMsg);
            if (!bRet) {
                Toast.makeText(this, "不可发敏感或者骂人的信息！", Toast.LENGTH_SHORT).show();
            }
            return bRet;
        }
        return true;
    }

    /**
     * Opens the group management screen for the current group.
     */
    private void showTalkMgr() {//展示群管理页面
        Intent dn_talkmgr_intent = new Intent(this, TalkMgrActivity.class);
        dn_talkmgr_intent.putExtra(getResources().getString(R.string.group_typeid_key), mstr_GroupTypeId);
        startActivity(dn_talkmgr_intent);
    }

    private void showTalkLearnMgr() {
        Intent dn_talklearnmgr_intent = new Intent(this, TalkLearnActivity.class);
        startActivity(dn_talklearnmgr_intent);
    }

    /**
     * True when the stored score is 100 or more; 99 is not enough.
     */
    private boolean canUnLockTalk() {
        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        int local_score = sharedPreferences.getInt(getResources().getString(R.string.user_score_key), 0);
        if (local_score >= 100)
            return true;
        else
            return false;
    }

    /**
     * Deducts 100 points only when a net name is stored, e.g. 150 becomes 50, and shows a toast
     * about it.
     */
    private void ReleaseScore() {
        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        String local_name = sharedPreferences.getString(getResources().getString(R.string.net_name), null);
        if ((local_name != null) && (local_name.length() > 0)) {
            String user_score = getResources().getString(R.string.user_score_key);
            int local_score = sharedPreferences.getInt(user_score, 0);
            local_score -= 100;

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(user_score,local_score);
            editor.apply();
            new ToastUtil().Short(this,"  解禁消耗 100 个积分  ").setToastBackground(Color.WHITE,R.drawable.toast_radius).show();
        }
    }

    /**
     * Sets the current type, highlights its tab in orange (255,165,0) and resets the other two to
     * the tag style, then starts a full load. An unknown type still loads but leaves the tab
     * colors as they were; null or empty returns without loading.
     */
    private void refreshTalkType(String strType) {
        if ((strType == null) || (strType.length() <= 0))
            return;
        mstr_talkType = strType;
        if (strType.equals(getResources().getString(R.string.talk_sky_txt))) {
            btn_talk_sky.setBackgroundColor(Color.rgb(255, 165, 0));
            btn_talk_dragon.setBackgroundResource(R.drawable.searchtagstyle);
            btn_talk_write.setBackgroundResource(R.drawable.searchtagstyle);
        } else if (strType.equals(getResources().getString(R.string.talk_dragon_txt))) {
            btn_talk_dragon.setBackgroundColor(Color.rgb(255, 165, 0));
            btn_talk_sky.setBackgroundResource(R.drawable.searchtagstyle);
            btn_talk_write.setBackgroundResource(R.drawable.searchtagstyle);
        } else if (strType.equals(getResources().getString(R.string.talk_write_txt))) {
            btn_talk_write.setBackgroundColor(Color.rgb(255, 165, 0));
            btn_talk_dragon.setBackgroundResource(R.drawable.searchtagstyle);
            btn_talk_sky.setBackgroundResource(R.drawable.searchtagstyle);
        }
        load_Content();
    }

    /**
     * A return from PushPhotoActivity triggers an incremental reload whatever the result code. A
     * gallery pick is decoded, saved as JPEG at quality 85 in the directory from getSystemDBPath,
     * stored as the chosen background and applied.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.getResources().getInteger(R.integer.PUSH_PHOTO_CODE)) {//发图页面返回
            String curTalkType = mstr_talkType;
            reload_Content(curTalkType);
            this.mi_LoadTimes = 0;
        } else if (requestCode == PHOTO_REQUEST_GALLERY) { //选择图片来自图库的回调
            // 从相册返回的数据
            if (data != null) {
                // 得到图片的Uri
                Uri uri = data.getData();
                try {
                    // Any exception from opening, decoding or writing ends in a printed stack
                    // trace, and the background stays as it was.
                    Bitmap bit = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
                    String phototAfile = CacheInfoMgr.Instance().getSystemDBPath(this, BACKPHOTOFILE);
                    File phototFile = new File(phototAfile);
                    // The path is treated as a directory and created if missing; the file is
                    // written inside it.
                    if (!phototFile.exists()) {
                        phototFile.mkdir();
                    }
                    File backphototFile = new File(phototFile, BACKPHOTOFILE);
                    try {
                        FileOutputStream bofs = new FileOutputStream(backphototFile);
                        bit.compress(Bitmap.CompressFormat.JPEG,85,bofs);
                        bofs.flush();
                        bofs.close();
                        // setBackGround must run before init_BackGround, which reads the stored
                        // choice; apply() updates the in-memory preferences at once, so that read
                        // sees the new value.
                        setBackGround(true);
                        init_BackGround();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // super is called for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Collects the form values on the main thread into finals, then posts them from a background
     * thread with 15 s connect and read timeouts; success sends MSG_SEND_OK with the body, an HTTP
     * error or IOException sends MSG_SEND_NOK.
     */
    private void saveMsgtoServer(String strSendMsg) {
        if ((strSendMsg == null) || (strSendMsg.length() <= 0))
            return;
        final String save_talkmsg_main_asp = getResources().getString(R.string.save_talkmsg_main1_asp);
        final String strSendUid = getLocalUserId();
        final String strSendUserImg = CacheInfoMgr.Instance().getUserServImgPath(this);
        final String strTalkType =  mstr_talkType;
        // The text sent goes through CacheInfoMgr.tryFormatMsg, while the content type comes from
        // the raw text.
        final String strSendMsg1 = CacheInfoMgr.tryFormatMsg(strSendMsg,this);
        final String strCntType = getMsgType(strSendMsg);
        final String strMsgTime = getLocalDateTime();
        final String strGroupId = mstr_GroupTypeId;
        final String strNetName = getLocalUserNetName();
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                int nTimeOut = 15;
                builder.connectTimeout(nTimeOut,TimeUnit.SECONDS);
                builder.readTimeout(nTimeOut, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();

                FormBody body = new FormBody.Builder()
                        .add("senduid",strSendUid)
                        .add("senduserimg",strSendUserImg)
                        .add("talktype",strTalkType)
                        .add("msg",strSendMsg1)
                        .add("talkdate",strMsgTime)
                        .add("groupid",strGroupId)
                        .add("netname",strNetName)
                        .add("cnttype",strCntType)
                        .build();
                final Request request = new Request.Builder()
                        .post(body)
                        .url(save_talkmsg_main_asp)
                        .build();
                final Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    // A non-2xx response counts as a failure, like an IOException.
                    if (response.isSuccessful()) {
                        String result = response.body().string().trim();
                        Log.i("zlq-result",result);
                        if (msgHandler != null) {
                            Message fmsg = msgHandler.obtainMessage();
                            fmsg.what = MSG_SEND_OK;
                            fmsg.obj = result;
                            msgHandler.sendMessage(fmsg);
                        }
                    } else {
                        if (msgHandler != null)
                           msgHandler.sendEmptyMessage(MSG_SEND_NOK);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (msgHandler != null)
                      msgHandler.sendEmptyMessage(MSG_SEND_NOK);
                }
            }
        }.start();
    }

    /**
     * Every message is sent with content type text.
     */
    private String getMsgType(String strSendMsg) {
        return "text";
    }

    /**
     * Local time as year-month-day hour:minute:second on a 24-hour clock, sent as talkdate.
     */
    private String getLocalDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDateTime = new Date(System.currentTimeMillis());
        String strDateTime = sdf.format(curDateTime);
        return  strDateTime;
    }

    private  String getLocalUserNetName() {
        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        String localnetname =  sharedPreferences.getString(getResources().getString(R.string.net_name), "");
        return localnetname;
    }

    /**
     * Returns the stored user id, or an empty string when none is stored, after passing the empty
     * value to PopDebugInfo; callers treat empty as no user and skip their request.
     */
    private String getLocalUserId() {

      SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
      String userid =  sharedPreferences.getString(getResources().getString(R.string.user_key), "");
      if ((userid == null) || (userid.length() <= 0))
      {
      CacheInfoMgr.PopDebugInfo(this,"TalkCenter-getLocalUserId-zlq-UserID=",userid);
      }
      return userid;
    }

    /**
     * Builds the full image URL from the stored server image path.
     */
    private String getLocalUserImgURL() {
        String curImageUrl = getResources().getString(R.string.img_ip_address);
        String userserverimg = CacheInfoMgr.Instance().getUserServImgPath(this);
        String WebImagePath = CacheInfoMgr.getUserImgWholeURL(getResources(),userserverimg);
        return WebImagePath;
    }

    /**
     * Same GET as DownLoad_Link_String, but success is reported as MSG_RELOAD_OK, which adds rows
     * instead of replacing them; failures share MSG_LOAD_NOK. A new client is built for each call.
     */
    private void DownLoad_Link_String_Other(final String strLink) {
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                int nTimeOut = 15;
                builder.connectTimeout(nTimeOut,TimeUnit.SECONDS);
                builder.readTimeout(nTimeOut, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                final Request request = new Request.Builder().get().url(strLink).build();
                final Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String result = response.body().string().trim();
                        if (msgHandler != null) {
                            Message fmsg = msgHandler.obtainMessage();
                            fmsg.what = MSG_RELOAD_OK;
                            fmsg.obj = result;
                            msgHandler.sendMessage(fmsg);
                        }
                    } else {
                        if (msgHandler != null)
                            msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (msgHandler != null)
                        msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                }
            }
        }.start();
     }


    /**
     * GET for full loads; success reports MSG_LOAD_OK with the trimmed body.
     */
    private void DownLoad_Link_String(final String strLink) {
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                int nTimeOut = 15;
                builder.connectTimeout(nTimeOut,TimeUnit.SECONDS);
                builder.readTimeout(nTimeOut, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                final Request request = new Request.Builder().get().url(strLink).build();
                final Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String result = response.body().string().trim();
                        if (msgHandler != null) {
                            Message fmsg = msgHandler.obtainMessage();
                            fmsg.what = MSG_LOAD_OK;
                            fmsg.obj = result;
                            msgHandler.sendMessage(fmsg);
                        }
                    } else {
                        if (msgHandler != null)
                         msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (msgHandler != null)
                     msgHandler.sendEmptyMessage(MSG_LOAD_NOK);
                }
            }
        }.start();
    }

    /**
     * Fire-and-forget GET used for unlocking; the outcome is only logged and nothing on screen
     * changes.
     */
    private void OnlyProc_Link(final String strLink) {
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                int nTimeOut = 15;
                builder.connectTimeout(nTimeOut,TimeUnit.SECONDS);
                builder.readTimeout(nTimeOut, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                final Request request = new Request.Builder().get().url(strLink).build();
                final Call call = client.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String result = response.body().string().trim();
                        Log.i("zlq-unlock successfull!", result);
                    } else {
                        Log.i("zlq-unlock fail!", "");
                     }
                } catch (IOException e) {
                   e.printStackTrace();
                    Log.i("zlq-unlock fail!", "");
                }
            }
        }.start();
    }

    /**
     * Static handler holding the activity through a WeakReference, so queued messages do not keep
     * a finished activity alive; messages are ignored once the activity is collected or
     * mb_isActivityRun is false.
     */
    private static class TalkMainHandler extends Handler {
        private final WeakReference<TalkMainActivity> mActivity;

        public TalkMainHandler(TalkMainActivity activity) {
            super();
            mActivity = new WeakReference<TalkMainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Returning early on a collected activity means no field is read through null.
            TalkMainActivity activity = mActivity.get();
            if (activity == null)
                return;
            if (!activity.mb_isActivityRun)
                return;
            switch (msg.what) {
                // Full load: save id and count, clear and rebuild the list, reopen the reload gate
                // and schedule the next poll.
                case MSG_LOAD_OK: {
                    String result = (String) msg.obj;
                    activity.saveNewMsgIDAndMsgCount(result);
                    activity.msgListData.clear();
                    activity.showMsgList(result);
                    activity.mb_canReloadContent = true;
                    activity.startNextReload();
                    break;
                }
                // Incremental reload: the same bookkeeping, but rows are added to the list.
                case MSG_RELOAD_OK:{
                    String result = (String) msg.obj;
                    activity.saveNewMsgIDAndMsgCount(result);
                    activity.showMsgListOther(result);
                    activity.mb_canReloadContent = true;
                    activity.startNextReload();
                    break;
                }
                // A failed load or reload still reopens the gate and schedules another poll, so
                // failures also use up the reload budget.
                case MSG_LOAD_NOK: {
                    Toast.makeText(activity, "load MSG failed!", Toast.LENGTH_SHORT).show();
                    activity.mb_canReloadContent = true;
                    activity.startNextReload();
                    break;
                }
                // Successful send: enables the exit bonus, raises the message count by one and
                // persists it, then asks for an incremental reload, which is skipped if one is
                // already in flight.
                case MSG_SEND_OK:{
                    activity.mb_canGiveScore = true;
                    int nMsgCount = CacheInfoMgr.Instance().getTalkMsgMainCount();
                    CacheInfoMgr.Instance().setTalkMsgMainCount(nMsgCount+1);
                    activity.saveNewTalkMsgMainCount();
                    String curTalkType = activity.mstr_talkType;
                    activity.reload_Content(curTalkType);
                    break;
                }
                // A send failure only informs the user; the input was already cleared before
                // sending.
                case MSG_SEND_NOK:{
                    Toast.makeText(activity, "聊天内容发送失败，请检查网络！", Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    }

    /**
     * Offers three choices: pick a gallery picture (handled in onActivityResult with
     * PHOTO_REQUEST_GALLERY), restore the default background and store NOBACKHOTO, or cancel.
     */
    private void procSelBakGround() {
        final AlertDialog selPhotoDlg = new AlertDialog.Builder(this).create();
        selPhotoDlg.show();

        Window selPhotoWin = selPhotoDlg.getWindow();
        selPhotoWin.setContentView(R.layout.alertsel_dialog);
        final Button btnRecoverCulor = (Button) selPhotoWin.findViewById(R.id.btn_recover);
        final Button btnSelFromPhoto = (Button) selPhotoWin.findViewById(R.id.btn_gallary);
        final Button btnCancel = (Button) selPhotoWin.findViewById(R.id.btn_cancel);

        btnSelFromPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selPhotoDlg.dismiss();
                //启动相册，结果在onActivityResult中处理
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, PHOTO_REQUEST_GALLERY);

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selPhotoDlg.dismiss();
            }
        });

        btnRecoverCulor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selPhotoDlg.dismiss();//取消对话框
                focus.setBackgroundResource(R.drawable.bg_activity);
                setBackGround(false);
            }
        });
    }

    /**
     * true stores the picture file name, false stores NOBACKHOTO.
     */
    private void setBackGround(boolean bSelCulor) {
        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        String strTalkGroundValue = getResources().getString(R.string.talk_ground_file);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (!bSelCulor)
            editor.putString(strTalkGroundValue,NOBACKHOTO);
        else
            editor.putString(strTalkGroundValue,BACKPHOTOFILE);
        editor.apply();
    }

    /**
     * Applies the stored choice: NOBACKHOTO, or nothing stored, gives the default drawable; a file
     * name is resolved through getSystemDBFilePath and applied only if the file exists and the API
     * level is 16 or higher, otherwise the current background stays.
     */
    private void init_BackGround() {
        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        String strTalkGroundValue = getResources().getString(R.string.talk_ground_file);
        String strTalkgroundFile = sharedPreferences.getString(strTalkGroundValue,NOBACKHOTO);
        if (strTalkgroundFile.equals(NOBACKHOTO)) {
            focus.setBackgroundResource(R.drawable.bg_activity);
        }
        else {
            String backphotoFileZLQ = CacheInfoMgr.Instance().getSystemDBFilePath(this,strTalkgroundFile);
            File zlqFilePath = new File(backphotoFileZLQ);
            if (zlqFilePath.exists()) {
                try {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(backphotoFileZLQ));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        focus.setBackground(bitmapDrawable);
                    }
                } catch (Exception aa) {
                    aa.printStackTrace();
                }
            }
        }
    }
}
