/*
 * Shows one group, picked by the "groupid" extra, as five tabbed pages in a ViewPager, and asks a
 * server whether the local user may post and chat there. onCreate builds the page fragments,
 * reusing any that the fragment manager restored, then starts a background HTTP request whose
 * trimmed body is the user's level. A weakly referenced Handler brings that result to the UI
 * thread; it toggles the two action buttons and passes the membership state to the article and
 * post pages. A bottom banner is loaded separately, trying the CSJ path first and falling back to
 * the GDT path; onDestroy clears the running flag so late responses are dropped, and frees the
 * banner objects.
 */
package com.example.zhou.iwrite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.Nullable;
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
import com.example.zhou.iwrite.config.AdMgrHelper;
import com.example.zhou.iwrite.config.TTAdManagerHolder;
import com.example.zhou.iwrite.fragattach.FragShetuanArticleList;
import com.example.zhou.iwrite.fragattach.FragShetuanCardList;
import com.example.zhou.iwrite.fragattach.FragShetuanMainInfo;
import com.example.zhou.iwrite.fragattach.FragShetuanMsgList;
import com.example.zhou.iwrite.fragattach.FragShetuanUserList;
import com.google.android.material.tabs.TabLayout;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ShetuanInfoActivity extends FragmentActivity implements
		View.OnClickListener, UnifiedBannerADListener {
	
	/**
	 * Page indexes shared by the views array, the adapter positions and arrTabTitle, so all three
	 * must keep the same order.
	 */
	public final static int PAGE_ITEM_MAIN    = 0 ;
	public final static int PAGE_ITEM_ARTICLE = 1 ;
	public final static int PAGE_ITEM_USER    = 2 ;
	public final static int PAGE_ITEM_CARD    = 3 ;
	public final static int PAGE_ITEM_MSG     = 4 ; 

	/**
	 * What ids the download thread posts to the handler; the values only need to differ from each
	 * other.
	 */
	static final  int MSG_LOAD_OK  = 29457 ;
	static final  int MSG_LOAD_NOK = 28691 ;
	/**
	 * Doubles as a state flag: procPushMsg only acts when the push button shows exactly this text,
	 * which the handler sets only for levels 2 to 4.
	 */
	private static final String PUSH_TXT = "发帖" ;
	private static final String TALK_MSG = "聊聊" ;
	
	/**
	 * Raw "userlimit" extra; initUI turns it into the member limit, falling back to 200 when it is
	 * not numeric.
	 */
	private String strUserLimit;

	private String strShetuanId;
	private String strShetuanUserName;
	/**
	 * Level string from the server, or "4" for the debug test account; stays null until a
	 * MSG_LOAD_OK message is handled.
	 */
	private String mstr_struserlevel;
	/**
	 * Created in onCreate on the main thread, so its messages are handled on the UI thread even
	 * though the download runs on a worker thread.
	 */
	private Handler mh_Handler        = null ;
	
	private final static String arrTabTitle[] = new String[]{
		"首页" , "美文" , "成员" ,	"签到" , "帖子"
	};

	//页面组件
	private ImageButton ibtn_back = null;
	private  TabLayout tab_main = null ;
	private Button btn_pushmsg = null ;
	private Button btn_talkmsg = null ;

	private ViewPager   viewpager_shetuan = null;
	private Fragment[]  views = null;

	/**
	 * True from onCreate until onDestroy; the handler drops any message that arrives after it
	 * turns false.
	 */
	private boolean mb_isActivityRun = false ;

	private ViewGroup bannerContainer = null;
	private UnifiedBannerView bv = null ;

	private TTNativeExpressAd	mTTAd;
	private TTAdNative mTTAdNative = null;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shetuaninfo);
		Intent i = getIntent();
		strShetuanId       = i.getStringExtra("groupid");
		strShetuanUserName = i.getStringExtra("username");
		strUserLimit       = i.getStringExtra("userlimit");
		
		// Set before the request starts so that a fast response is not thrown away.
		mb_isActivityRun   = true ;
		mh_Handler         = new ShetuanInfoHandler(this) ;

		//初始化UI
		initUI();
		//加载内容
		loadContent();
		CacheInfoMgr.Instance().addReadTimes();
		//显示广告
		bannerContainer = this.findViewById(R.id.bannerContainer);

		// Called after bannerContainer is looked up, because both ad paths add views to it.
		showAdvertisement();
	}
	/**
	 * Static, holding only a weak reference, so a pending message does not keep a finished
	 * activity alive; a collected activity makes handleMessage return at once.
	 */
	private static class ShetuanInfoHandler extends Handler
	{
		private final WeakReference<ShetuanInfoActivity> mActivity ;
		public ShetuanInfoHandler(ShetuanInfoActivity act){
			mActivity = new WeakReference<ShetuanInfoActivity>(act) ;
		}
		@SuppressLint("ShowToast")
		@Override
		public void handleMessage(Message msg) {
			//判空
			ShetuanInfoActivity act = mActivity.get() ;
			if(msg == null || act == null || !act.mb_isActivityRun){
				return;
			}
			if(ShetuanInfoActivity.MSG_LOAD_OK == msg.what){
				//获得了用户信息
				String str = (String)msg.obj ;
				String strUserInfo = str;
				// In a debug build the test account gets level "4" whatever the server sent;
				// otherwise the response body is used as the level as it stands.
				if(CacheInfoMgr.isApkInDebug(act) && CacheInfoMgr.getLocalUserId(act).trim().equals("testadmin")){
					//调试状态下，测试账号管理权限
					if(CacheInfoMgr.getLocalUserId(act).trim().equals("testadmin")){
						act.mstr_struserlevel = "4" ;
						str = "4" ;
					}
				}else{
					act.mstr_struserlevel = strUserInfo ;
					str = strUserInfo ;
				}
				// The buttons change only when the current user name is found in the local
				// database; otherwise a toast is shown, the buttons keep their current state, and
				// the stored level is still updated.
				if( act.isLocalUserNormal()){
					//如果是这三个状态，都可以发帖聊天
					if(str.equals("2")||str.equals("3")||str.equals("4")){
						act.btn_pushmsg.setText(PUSH_TXT);
						act.btn_pushmsg.setEnabled(true);
						act.btn_pushmsg.setVisibility(View.VISIBLE);
						
						act.setUserMemState(true);

						act.btn_talkmsg.setText(TALK_MSG);
						act.btn_talkmsg.setEnabled(true);
						act.btn_talkmsg.setVisibility(View.VISIBLE);
					}else{
						//其他状态，则显示非法用户
						act.btn_pushmsg.setText("");
						act.btn_pushmsg.setEnabled(false);
						act.btn_pushmsg.setVisibility(View.INVISIBLE);

						act.setUserMemState(false);

						act.btn_talkmsg.setText("");
						act.btn_talkmsg.setEnabled(false);
						act.btn_talkmsg.setVisibility(View.INVISIBLE);
					}
				}else{
					Toast.makeText(act, "账号异常！", Toast.LENGTH_SHORT).show() ;
				}
			}else if(ShetuanInfoActivity.MSG_LOAD_NOK == msg.what){
				//获取成员信息失败
				act.btn_pushmsg.setText("");
				act.btn_pushmsg.setEnabled(false);
				act.btn_pushmsg.setVisibility(View.INVISIBLE);

				act.btn_talkmsg.setText("");
				act.btn_talkmsg.setEnabled(false);
				act.btn_talkmsg.setVisibility(View.INVISIBLE);
			}
		}
	}
	/**
	 * Casts depend on initUI having stored the post list at PAGE_ITEM_MSG and the article list at
	 * PAGE_ITEM_ARTICLE; both pages receive the current level along with the flag.
	 */
	private void setUserMemState(boolean bState){
		//更新帖子列表的成员状态
		FragShetuanMsgList fragShetuanMsgList = (FragShetuanMsgList)views[PAGE_ITEM_MSG];
		if(fragShetuanMsgList != null){
			fragShetuanMsgList.setIsShetuanMemOrnot(bState);
			fragShetuanMsgList.setShetuanMemLevel(mstr_struserlevel);
		}
		//更新美文列表的成员状态
		FragShetuanArticleList fragShetuanArticleList =(FragShetuanArticleList)views[PAGE_ITEM_ARTICLE];
		if(fragShetuanArticleList != null){
			fragShetuanArticleList.setIsShetuanMemOrnot(bState);
			fragShetuanArticleList.setShetuanMemLevel(mstr_struserlevel);
		}
		
	}
	private boolean isLocalUserNormal(){
		//本地操作，是否已经在本地注册过了呢?
		String strUserName = getCurrentUserID();
		// Uses the saved user name, which is an empty string if none has been stored.
		return CacheInfoMgr.Instance().isLocalUserInDB(this,strUserName);
	}
	private void showAdvertisement(){
		// Banners appear only when the cached ad type is 2 or higher; CSJ is tried first when
		// AdMgrHelper allows it.
		if(CacheInfoMgr.Instance().getAdverseType() >= 2){
			//显示下方的BANNER广告，优先使用头条广告
			if(AdMgrHelper.canShowCSJBannerAd(this,true)){
				// Falls back to GDT only when no CSJ request could be started; a CSJ load that
				// fails later just clears the container.
				if(!tryshowCSJAdvertisement()){
					showGDTAdvertisement();
				}
			}else{
				showGDTAdvertisement();
			}
		}
	}
	/**
	 * Returns true as soon as a request is issued, which needs a non-empty CSJ banner id and an ad
	 * native object; the native object is created once and reused.
	 */
	private boolean tryshowCSJAdvertisement(){
		//call the advertisement
		String strCSJAppID = AdMgrHelper.getCSJBannerId(this);
		if(strCSJAppID !=null && strCSJAppID.length() > 0){
			if(mTTAdNative == null){
				mTTAdNative = TTAdManagerHolder.get(this).
						createAdNative(this);
			}
			if(mTTAdNative != null){
				showCSJAdvertisement(strCSJAppID);
				return true;
			}
		}
		return false;
	}
	private void showCSJAdvertisement(String strCSJAppID) {
		if(mTTAdNative == null) return;

		// Clears any earlier banner before the asynchronous load, so only the newly rendered view
		// ends up in the container.
		bannerContainer.removeAllViews();
		AdSlot bannerSlotind = new AdSlot.Builder()
				.setCodeId(strCSJAppID)
				.setSupportDeepLink(true)//是否支持深度连接
				.setNativeAdType(AdSlot.TYPE_BANNER)
				.setAdCount(1)
				.setExpressViewAcceptedSize(600, 0)
				.build();
		mTTAdNative.loadBannerExpressAd(bannerSlotind, new TTAdNative.NativeExpressAdListener() {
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
				// Only the first ad is used, since the slot asks for one; it is kept in mTTAd so
				// onDestroy can destroy it.
				mTTAd = ads.get(0);
				// Rotation interval in milliseconds: 30 * 1000 = 30 seconds.
				mTTAd.setSlideIntervalTime(30*1000);
				bindBannerAdListener(mTTAd);
				mTTAd.render();
			}
		});
	}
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
				// The banner view exists only after rendering succeeds, so it is added here and
				// not in the load callback.
				bannerContainer.removeAllViews();
				bannerContainer.addView(view);
			}
		});
		// Download progress callbacks are attached only to ads whose interaction type is download.
		if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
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
	 * Despite its name it only writes to the log; no toast is shown.
	 */
	private void showToast(String ad) {
		Log.i("app-CSJ-",ad) ;
	}
	private void showGDTAdvertisement() {
		//使用广点通广告
		String strAppID = CacheInfoMgr.Instance().getAdAppID(this);
		String strBannerID = CacheInfoMgr.Instance().getAdBannerID(this);
		String strInsertID = CacheInfoMgr.Instance().getAdInsertID(this);
		// All three GDT ids must be non-empty before loading, although only the app and banner ids
		// are read when the banner is built.
		if(strAppID != null && strAppID.length() > 0 ){
			if(strBannerID != null && strBannerID.length() > 0 ){
				if(strInsertID != null && strInsertID.length() > 0 ){
					getBanner().loadAD();
					Log.i("AD_DEMO", "调用loadAD");
				}
			}
		}
	}
	/**
	 * 创建一个UnifiedBanner广告条，设置好位置添加到父容器
	 */
	private UnifiedBannerView getBanner() {
		CacheInfoMgr.Instance().getAdAppID(this);
		String strBannerID = CacheInfoMgr.Instance().getAdBannerID(this);
		// Each call removes and destroys the previous banner view, so at most one GDT view sits in
		// the container.
		if (null != bv) {
			bannerContainer.removeView(bv);
			bv.destroy();
		}

		bv = new UnifiedBannerView(this, strBannerID, this);
		bannerContainer.addView(bv, getUnifiedBannerLayoutParams());
		return bv;
	}
	/**
	 * Full screen width with a 640:100 aspect ratio; for example a 1080 px wide screen gives
	 * height round(1080 / 6.4) = round(168.75) = 169.
	 */
	private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
		Point screenSize = new Point();
		getWindowManager().getDefaultDisplay().getSize(screenSize);
		//广点通
		int w = screenSize.x;
		int h = Math.round(screenSize.x / ((float) 640 / 100));

		return new FrameLayout.LayoutParams(w, h);
	}
	@Override
	public void onNoAD(AdError adError) {
		Log.i("GDT-",
				String.format("onNoAD, error code: %d, error msg: %s",
						adError.getErrorCode(), adError.getErrorMsg()));
		// The view is created before loading, so a failed load hides it instead of leaving an
		// empty strip.
		if (null != bv) {
			bv.setVisibility(View.GONE);
		}
	}
	@Override
	public void onADReceive() {
		Log.i("GDT-Banner", "onADReceive");
		if (null != bv) {
			bv.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onADExposure() {
		Log.i("GDT-Banner", "onADExposure");
	}
	@Override
	public void onADClosed() {
		Log.i("GDT-Banner", "onADClosed");
		// Clears the field after destroying, so later callbacks and onDestroy skip the destroyed
		// view.
		if (null != bv) {
			bannerContainer.removeAllViews();
			bv.destroy();
			bv = null;
		}
	}
	@Override
	public void onADClicked() {
		Log.i("GDT-Banner", "onADClicked ");
	}
	@Override
	public void onADLeftApplication() {
		Log.i("GDT-Banner", "onADLeftApplication");
	}
	//=============================
	private Fragment findPageFrag(int pos){
		//获取重建后已恢复的页面
		return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager_shetuan + ":" + pos);
	}
	private void initUI(){
		  ibtn_back = (ImageButton)findViewById(R.id.ibtn_back);
		  tab_main = (TabLayout)findViewById(R.id.tab_main);
		  btn_pushmsg = (Button)findViewById(R.id.btn_pushmsg);
		  btn_talkmsg = (Button)findViewById(R.id.btn_talkmsg);
		  viewpager_shetuan = (ViewPager)findViewById(R.id.viewpager_shetuan);

		  views = new Fragment[5];

		Fragment fMain = findPageFrag(PAGE_ITEM_MAIN);
		// Reusing the restored instance keeps the views array pointing at the fragment the adapter
		// actually shows, so later calls such as setUserMemState reach the visible page.
		FragShetuanMainInfo fragShetuanMainInfo = fMain instanceof FragShetuanMainInfo ? (FragShetuanMainInfo) fMain : new FragShetuanMainInfo();
		fragShetuanMainInfo.setShetuanKeyInfo(strShetuanId,strShetuanUserName);

		Fragment fUser = findPageFrag(PAGE_ITEM_USER);
		FragShetuanUserList fragShetuanUserList = fUser instanceof FragShetuanUserList ? (FragShetuanUserList) fUser : new FragShetuanUserList();
		fragShetuanUserList.setShetuanKeyInfo(strShetuanId,strShetuanUserName);
		int number = 200;
		if(CacheInfoMgr.isNumeric(strUserLimit)){
			// Example: "50" gives a limit of 50, while null or "abc" keep the default of 200.
			number = CacheInfoMgr.parse2Int(strUserLimit);
		}
		fragShetuanUserList.setShetuanUserLimit(number);

		Fragment fCard = findPageFrag(PAGE_ITEM_CARD);
		FragShetuanCardList fragShetuanCardList = fCard instanceof FragShetuanCardList ? (FragShetuanCardList) fCard : new FragShetuanCardList();
		fragShetuanCardList.setShetuanKeyInfo(strShetuanId,strShetuanUserName);

		Fragment fMsg = findPageFrag(PAGE_ITEM_MSG);
		FragShetuanMsgList fragShetuanMsgList = fMsg instanceof FragShetuanMsgList ? (FragShetuanMsgList) fMsg : new FragShetuanMsgList();
		fragShetuanMsgList.setShetuanKeyInfo(strShetuanId,strShetuanUserName);
		// Post and article pages start as non-member with level "0" until the server response
		// arrives.
		fragShetuanMsgList.setIsShetuanMemOrnot(false);
		fragShetuanMsgList.setShetuanMemLevel("0");

		Fragment fArticle = findPageFrag(PAGE_ITEM_ARTICLE);
		FragShetuanArticleList fragShetuanArticleList = fArticle instanceof FragShetuanArticleList ? (FragShetuanArticleList) fArticle : new FragShetuanArticleList();
		fragShetuanArticleList.setShetuanKeyInfo(strShetuanId, strShetuanUserName);
		fragShetuanArticleList.setIsShetuanMemOrnot(false);
		fragShetuanArticleList.setShetuanMemLevel("0");

		views[PAGE_ITEM_MAIN   ]    = fragShetuanMainInfo;
		views[PAGE_ITEM_ARTICLE]    = fragShetuanArticleList;
		views[PAGE_ITEM_USER   ]    = fragShetuanUserList;
		views[PAGE_ITEM_CARD   ]    = fragShetuanCardList;
		views[PAGE_ITEM_MSG    ]    = fragShetuanMsgList;

		// The adapter reads the views array directly, so the array must be filled before this
		// line.
		viewpager_shetuan.setAdapter(new ShetuanInfoPagerAdapter(getSupportFragmentManager()));  //设置适配器  
		viewpager_shetuan.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {//设置页面切换监听  
			@Override  
			public void onPageSelected(int arg0) {  
			}  
			@Override  
			public void onPageScrolled(int i, float v, int i1) {  
			}  
			@Override
			public void onPageScrollStateChanged(int i) { 
			}  
		}); 
		
		tab_main.setupWithViewPager(viewpager_shetuan);
		
		ibtn_back.setOnClickListener(this);
		btn_pushmsg.setOnClickListener(this);
		btn_talkmsg.setOnClickListener(this);
	}
	private String getCurrentUserID() {
		//获得当前用户的名称
		String str = getResources().getString(R.string.config_file);
		String strUserName = getResources().getString(R.string.user_key);
		SharedPreferences sp = this.getSharedPreferences(str, Context.MODE_PRIVATE);
		// Returns an empty string when no user name has been saved.
		return  sp.getString(strUserName,"") ;
	}
	private void loadContent(){
		// Without a group id no request is made, so the buttons keep their layout state and the
		// level stays null.
		if(strShetuanId == null || strShetuanId.length() <= 0){
			return ;
		}
		//加载内容
		String strUrl = getResources().getString(R.string.get_shetuanuserLV_asp) ;
		// Query values are appended as they are, with no URL encoding.
		strUrl = strUrl + "?groupid=" + strShetuanId + "&curusername=" + getCurrentUserID() ;
		DownLoad_Link_Html_Msg(strUrl,MSG_LOAD_OK, MSG_LOAD_NOK);
	}
	@Override
	protected void onDestroy() {
		// Cleared first so that any message still queued or in flight is ignored by the handler.
		mb_isActivityRun = false ;
		bannerContainer.removeAllViews();

		if(this.bv != null){
			this.bv.destroy();
			this.bv = null ;
		}

		if(mTTAd != null){
			mTTAd.destroy();
			mTTAd = null;
		}
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		int vid = v.getId() ;
		if(vid == R.id.ibtn_back){
			finish() ;
		}else if(vid == R.id.btn_pushmsg){
			procPushMsg() ;
		}else if(vid == R.id.btn_talkmsg){
			procTalkMsg() ;
		}
	}
	private void procTalkMsg() {
		Intent intent = new Intent(this, TalkGroupActivity.class);
		intent.putExtra("GRPID", strShetuanId);
		// Passes the level as it stands, which is null if no MSG_LOAD_OK message has been handled
		// yet.
		intent.putExtra("USERLEVEL", mstr_struserlevel);
		startActivity(intent);
	}
	private void procPushMsg() {
		//判断发送的类型 
		String strTitle = btn_pushmsg.getText().toString() ;
		if(strTitle.equals(PUSH_TXT)){
			//转为发送新消息
			Intent i = new Intent(this,ShetuanPushMsgActivity.class);
			i.putExtra("groupid", strShetuanId);
			startActivity(i);
		}
	}
	//===========下载短消息
	private void DownLoad_Link_Html_Msg(final String strUrl,final int idOk,
										final int idNok) {
		// Each call builds its own client with 15-second connect and read timeouts and runs the
		// blocking request on a new thread.
		new Thread() {
			@Override
			public void run() {
				//创建okhttpClient对象
				OkHttpClient.Builder  builer = new OkHttpClient.Builder() ;
				//设置连接超时时间
				builer.connectTimeout(15, TimeUnit.SECONDS);
				builer.readTimeout(15, TimeUnit.SECONDS);
				OkHttpClient mOkHttpClient = builer.build() ;
				//new call
				Call call = mOkHttpClient.newCall(new Request.Builder().get().url(strUrl).build());
				try {
					Response response = call.execute();
					if(response.isSuccessful()){
						// The trimmed body becomes the message object, which the handler reads as
						// the user level.
						String str = response.body().string().trim();
						if(ShetuanInfoActivity.this.mh_Handler != null){
							//请求成功，通知界面
							Message  msg = ShetuanInfoActivity.this.mh_Handler.obtainMessage();
							msg.what = idOk ;
							msg.obj = str ;
							ShetuanInfoActivity.this.mh_Handler.sendMessage(msg);
						}
					}else{
						//下载失败
						if(ShetuanInfoActivity.this.mh_Handler != null){
							ShetuanInfoActivity.this.mh_Handler.sendEmptyMessage(idNok);
						}
					}
				}catch (IOException e) {
					e.printStackTrace();
					//下载失败
					if(ShetuanInfoActivity.this.mh_Handler != null){
						ShetuanInfoActivity.this.mh_Handler.sendEmptyMessage(idNok);
					}
				}
			}
		}.start();
	}
	//---------------
	public class ShetuanInfoPagerAdapter extends FragmentPagerAdapter {
			public ShetuanInfoPagerAdapter(FragmentManager fragmentManager) {
				super(fragmentManager);
			}
			//每个item
			@Override
			public Fragment getItem(int position) {
				return views[position];
			}
			@Override
			public int getCount() {
				return views.length ;
			}
			@Override
			public CharSequence getPageTitle(int position) {
				return arrTabTitle[position];
			}
	}
}
