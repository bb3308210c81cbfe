/*
 * Shows one essay with its comment list, a banner ad, a favourite toggle and share actions.
 * onCreate wires the views and a CommentContainer over marr_ItemList, then showContent either
 * downloads the article by title and subtype or copies a stored text file into the cache file. In
 * both cases the text is read back by getHtmlFileContent, which also extracts mstr_AuthorUid;
 * after that, refreshComment fetches the comments and showCommentList parses them into
 * marr_ItemList. All network work runs on plain threads that post results to SelfContentHandler,
 * which acts only while mb_isActivityRun is true. Menus for a tapped comment depend on comparing
 * the author id and the commenter id with the local user id from SharedPreferences.
 */
package com.example.zhou.iwrite;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;
import com.example.zhou.iwrite.config.AdMgrHelper;
import com.example.zhou.iwrite.config.TTAdManagerHolder;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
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

public class ContentActivity extends AppCompatActivity implements View.OnClickListener, UnifiedBannerADListener {

	/**
	 * Message codes for share and comment posts. They must stay distinct from each other and from
	 * the R.integer download codes, because all of them are case labels of the same switch in
	 * SelfContentHandler.
	 */
	private static final int MSG_SEND_OK = 3656;
	private static final int MSG_SEND_NOK = 3647;
	private static final int MSG_COMMENT_OK = 2818;
	private static final int MSG_COMMENT_NOK = 2717;
	/**
	 * Record separator in the comment response. showCommentList takes a record only when a
	 * separator follows it.
	 */
	static final String DATA_FLIT_KEY = "<br>";
	private TextView tv_comment;
	private TextView tv_comment_title;
	private LinearLayout webViewContainer;
	private CommentContainer cmtContainer;
	private Button btn_to_comment;
	private EditText edt_discuss_content;
	private View focus;
	private TextView mtv_title;
	private TextView mtv_htmlView;
	private String mstr_Title;
	private String mstr_SubType;
	private String mstr_CacheArtical;
	private String mstr_SystemPath;
	private ImageButton mbtn_back;
	private Button mbtn_store;
	private Button btn_share;
	private Button btn_discuss_push;
	private Handler mh_ProcMessage;
	/**
	 * Set in onCreate and cleared first thing in onDestroy. SelfContentHandler drops every message
	 * that arrives after that, so late network results do not touch a finished screen.
	 */
	private boolean mb_isActivityRun;
	private String mstr_GoodNum = "0";
	/**
	 * Set just after the content load starts. onDestroy compares against it to decide whether
	 * reading points are awarded.
	 */
	private long lstartReadTime;
	/**
	 * Author id taken from the cached article by getHtmlFileContent; null until that method has
	 * run. It chooses the author or non-author comment menu and is passed to CommentActivity.
	 */
	private String mstr_AuthorUid;
	private View layout_capture;

	/**
	 * Each map holds username, id and comment. The same list object is held by cmtContainer, so it
	 * is cleared and edited in place, never replaced, and each change is followed by
	 * cmtContainer.notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, String>> marr_ItemList;

	/**
	 * Put into msg.arg1 by LoadArticalFromServer_OLD.
	 */
	private static int LOAD_OK = 1;
	private static int LOAD_FAIL = 0;
	private ScrollView scrollview_text;

	private UnifiedBannerView bv;
	private ViewGroup bannerContainer;


	private TTAdNative mTTAdNative;
	private TTNativeExpressAd mTTAd;

	/**
	 * Id given to a comment added locally after a successful post, until the list is reloaded from
	 * the server. procDelComment builds a different delete request for this id.
	 */
	final static String CMT_ID_ZERO = "0";

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seflcontribute_show);

		// Created before init and showContent, because showContent may start a download whose
		// thread posts to mh_ProcMessage.
		mb_isActivityRun = true;
		mh_ProcMessage = new SelfContentHandler(this);

		init();
		showContent();
		// Starts the reading timer after the content request has been started, not after the text
		// has arrived.
		lstartReadTime = System.currentTimeMillis();

		CacheInfoMgr.Instance().addReadTimes();

		// Must be looked up before showAdvertisement, which adds ad views to this container.
		bannerContainer = findViewById(R.id.bannerContainer);
		showAdvertisement();
	}

	/**
	 * Ads run only when the cached ad type is 2 or more. CSJ is tried first when AdMgrHelper
	 * allows it, and GDT is used when CSJ is not allowed, has no banner id, or gives no ad loader.
	 * This choice is made synchronously, so a later CSJ load error only empties the container.
	 */
	private void showAdvertisement() {
		if (CacheInfoMgr.Instance().getAdverseType() >= 2) {
			if(AdMgrHelper.canShowCSJBannerAd(ContentActivity.this, false)){
				if(!tryshowCSJAdvertisement()){
					showGDTAdvertisement();
				}
			} else {
				showGDTAdvertisement();
			}
		}
	}

	/**
	 * Returns true as soon as a CSJ request has been started, not when an ad is shown. It returns
	 * false for a null or empty banner id.
	 */
	private boolean tryshowCSJAdvertisement(){
		String csjBannerId = AdMgrHelper.getCSJBannerId(ContentActivity.this);
		if(csjBannerId != null && csjBannerId.length() > 0){
			// The ad loader is created on the first call and reused afterwards.
			if (mTTAdNative == null) {
				mTTAdNative = TTAdManagerHolder.get(ContentActivity.this).createAdNative(ContentActivity.this);
			}
			if(mTTAdNative != null){
				showCSJAdvertisement(csjBannerId);
				return true;
			}
		}

		return false;
	}

	private void showCSJAdvertisement(String codeId){
		if(mTTAdNative != null){
			// Clears any earlier banner before a new request, so the container shows at most the
			// ad that this request renders.
			bannerContainer.removeAllViews();
			AdSlot adSlot = new AdSlot.Builder()
					.setCodeId(codeId)
					.setSupportDeepLink(true)
					.setNativeAdType(AdSlot.TYPE_BANNER)
					.setAdCount(1)
					.setExpressViewAcceptedSize(600, 0)
					.build();

			mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
				@Override
				public void onError(int i, String s) {
					// showToast only writes to the log, so a load error is not shown to the user;
					// the banner area is just emptied.
					showToast("load error : " + i + ", " + s);
					bannerContainer.removeAllViews();
				}

				@Override
				public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
					// An empty result leaves the container empty, as it was cleared before the
					// request.
					if (list == null || list.size() == 0) {
						return;
					}
					// Only the first ad is kept, in mTTAd, so that onDestroy can destroy it. The
					// listener is bound before render so that onRenderSuccess receives the
					// rendered view.
					mTTAd = list.get(0);
					// The carousel interval is in milliseconds: 30 * 1000 is 30 seconds.
					mTTAd.setSlideIntervalTime(30 * 1000);
					bindBannerAdListener(mTTAd);
					mTTAd.render();
				}
			});
		}
	}

	/**
	 * Wires the callbacks of a loaded CSJ banner. Only onRenderSuccess changes the UI, by
	 * replacing the container's content with the rendered view; the other callbacks just log
	 * through showToast.
	 */
	private void bindBannerAdListener(TTNativeExpressAd mTTAd) {
		//设置广告互动监听回调
		mTTAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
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
				//返回view的宽高 单位 dp
				showToast("渲染成功");
				// Removes whatever is there first, so repeated render callbacks do not stack
				// views.
				bannerContainer.removeAllViews();
				bannerContainer.addView(view);
			}
		});

		//仅下载类广告设置下载监听
		if (mTTAd.getInteractionType() != 4) {
			return;
		}

		//设置下载监听
		mTTAd.setDownloadListener(new TTAppDownloadListener() {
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
	 * Despite its name, this only logs, so no ad callback that uses it shows anything on screen.
	 */
	private void showToast(String msg) {
		Log.i("zlq-CSJ-", msg);
	}

	/**
	 * Loads a GDT banner only when both the app id and the banner id from CacheInfoMgr are
	 * non-empty. getBanner creates a fresh view for each load.
	 */
	private void showGDTAdvertisement() {
		String gdtAappObj = CacheInfoMgr.Instance().getAdAppID(this);
		String gdtBannerObj = CacheInfoMgr.Instance().getAdBannerID(this);
		if (gdtAappObj != null && gdtAappObj.length() > 0) {
			if (gdtBannerObj != null && gdtBannerObj.length() > 0) {
				getBanner().loadAD();
				Log.i("AD_DEMO", "调用loadAD");
			}
		}

	}

	/**
	 * Detaches and destroys any previous banner before creating a new one bound to the current
	 * banner id, so the container holds at most one UnifiedBannerView. This activity is passed as
	 * the listener, so the onNoAD and onAD* methods below receive its callbacks.
	 */
	private UnifiedBannerView getBanner() {
		// 注意：每一次请求都需要实例化一个新的bv
		CacheInfoMgr.Instance().getAdAppID(this);
		String gdtBannerObj = CacheInfoMgr.Instance().getAdBannerID(this);
		if (bv != null) {
			bannerContainer.removeView(bv);
			bv.destroy();
		}
		bv = new UnifiedBannerView(this, gdtBannerObj, this);

		bannerContainer.addView(bv, getUnifiedBannerLayoutParams());

		return bv;
	}

	private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
		Point screenSize = new Point();
		getWindowManager().getDefaultDisplay().getSize(screenSize);
		// Full screen width with height width / 6.4. For example, 1080 px wide gives
		// round(168.75), which is 169 px high.
		return new FrameLayout.LayoutParams(screenSize.x, Math.round(screenSize.x / 6.4F));
	}

	@Override
	public void onNoAD(AdError adError) {
		Log.i("GDT-", String.format("onNoAD, error code: %d, error msg: %s",
				adError.getErrorCode(), adError.getErrorMsg()));
		// Hides the banner but keeps it, so getBanner or onDestroy still destroys it later.
		if (bv != null) {
			bv.setVisibility(View.GONE);
		}
	}

	@Override
	public void onADReceive() {
		Log.i("GDT-Banner", "onADReceive");
		if (bv != null) {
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
		// Removes and destroys the banner and sets bv to null, so onDestroy does not destroy it a
		// second time.
		if (bv != null) {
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

	/**
	 * Looks up the views, sets this activity as the click handler for the five buttons, and
	 * creates the comment list with its container.
	 */
	private void init() {
		focus = findViewById(R.id.focus_contribute);
		layout_capture = findViewById(R.id.layout_capture);

		tv_comment = (TextView) findViewById(R.id.tv_comment);
		tv_comment_title = (TextView) findViewById(R.id.tv_comment_title);
		mstr_CacheArtical = "myartical.txt";
		// getHtmlFileContent and saveHtmlFile treat this path as a directory that holds the file
		// named in mstr_CacheArtical.
		mstr_SystemPath = CacheInfoMgr.Instance().getSystemDBPath(this, mstr_CacheArtical);

		mtv_htmlView = (TextView) findViewById(R.id.tv_htmlview);
		btn_to_comment = (Button) findViewById(R.id.btn_to_comment);
		mbtn_back = (ImageButton) findViewById(R.id.btn_back);
		mbtn_store = (Button) findViewById(R.id.btn_store);
		mtv_title = (TextView) findViewById(R.id.tv_TitleInfo);
		btn_discuss_push = (Button) findViewById(R.id.btn_discuss_push);
		btn_share = (Button) findViewById(R.id.btn_share);
		edt_discuss_content = (EditText) findViewById(R.id.edt_discuss_content);
		webViewContainer = findViewById(R.id.discuss_web_container);
		scrollview_text = findViewById(R.id.scrollview_text);


		mbtn_back.setOnClickListener(this);
		mbtn_store.setOnClickListener(this);
		btn_discuss_push.setOnClickListener(this);
		btn_share.setOnClickListener(this);
		btn_to_comment.setOnClickListener(this);

		// Created once here. Later code clears and edits this same object, because cmtContainer
		// keeps the reference.
		marr_ItemList = new ArrayList<>();
		cmtContainer = new CommentContainer(this, webViewContainer, marr_ItemList);
		cmtContainer.setOnItemClickListener(new CommentContainer.OnItemClickListener() {
			@Override
			public void onClick(int curSelectId) {
				procCommentItemClick(curSelectId);
			}
		});
	}

	/**
	 * A null or empty author id, or one that differs from the local id, sends the tap to the
	 * non-author menu.
	 */
	private void procCommentItemClick(int curSelectId) {
		String strLocalUid = getLocalUserId();
		if((mstr_AuthorUid != null) && (mstr_AuthorUid.length() > 0) && mstr_AuthorUid.equals(strLocalUid)){
			procSelfWriteComment(curSelectId, strLocalUid);
		}
		else{
			//当前文章不是自己写的...
			procOtherWriteComment(curSelectId, strLocalUid);
		}
	}

	/**
	 * Menu for the article's author. Index and local id are checked first, because the list may
	 * have changed since the rows were built. The author can delete any comment, and can open the
	 * commenter's profile when the comment belongs to someone else and has a username.
	 */
	private void procSelfWriteComment(int curSelectId, String strLocalUid) {
		if((marr_ItemList == null) || (curSelectId < 0) || (curSelectId >= marr_ItemList.size())
			|| (strLocalUid == null)){
			return;
		}
		HashMap<String, String> objTmp = marr_ItemList.get(curSelectId);
		if(objTmp == null)
			return;
		final String strCmtUserName = objTmp.get("username");
		String strComment = objTmp.get("comment");
		//弹出窗中评论过长时截断显示
		if(strComment.length() > 8){
			strComment = strComment.substring(0, 8-1) + "...";
		}

		try {
			// A comment with an empty username gets the delete-only menu, since it has no profile
			// to open.
			if (strCmtUserName.equals(strLocalUid) || (strCmtUserName.length() <= 0)) {
				//评论是自己的
				new AlertView.Builder().setContext(this)
						.setStyle(AlertView.Style.ActionSheet)
						.setTitle(null)
						.setMessage(strComment)
						.setCancelText("取消")
						.setDestructive("删除评论")
						.setOthers(null)
						.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(Object o, int position) {
								// Position 0 is the single destructive entry, and deleting needs a
								// second confirmation dialog.
								if (position == 0) {
									new AlertDialog.Builder(ContentActivity.this).setTitle("温馨提示")
											.setMessage("亲，请问您确定要删除当前评论吗？")
											.setNegativeButton("不删除", null)
											.setPositiveButton("确定删除", new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													// curSelectId is the row index at tap time.
													// procDelComment checks it again against the current
													// list size.
													procDelComment(curSelectId);
												}

											}).show();
								}
							}
						}).build().show();

			} else {
				new AlertView.Builder().setContext(this)
						.setStyle(AlertView.Style.ActionSheet)
						.setTitle(null)
						.setMessage(strComment)
						.setCancelText("取消")
						.setDestructive("删除评论", "查看评论人")
						.setOthers(null)
						.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(Object o, int position) {
								// Positions follow the order of the setDestructive arguments: 0
								// deletes and 1 opens the commenter's profile.
								switch (position) {
									case 0:
										new AlertDialog.Builder(ContentActivity.this).setTitle("温馨提示")
												.setMessage("亲，请问您确定要删除当前评论吗？")
												.setNegativeButton("不删除", null)
												.setPositiveButton("确定删除", new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog, int which) {
														procDelComment(curSelectId);
													}

												}).show();
										break;
									case 1:
										// Only userid carries a value; the other profile fields
										// are empty strings, and the whole Bundle goes in the
										// extra named userid.
										Bundle bd = new Bundle();
										bd.putString("userid", strCmtUserName);
										bd.putString("username", "");
										bd.putString("score", "");
										bd.putString("asknum", "");
										bd.putString("grade", "");
										bd.putString("answernum", "");
										bd.putString("connum", "");
										bd.putString("fansnum", "");
										bd.putString("imgurl", "");


										Intent it = new Intent(ContentActivity.this, TopUserInfoActivity.class);
										it.putExtra("userid", bd);
										startActivity(it);
										break;
									default:
										break;
								}
							}
						}).build().show();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Menu for a reader who is not the author. The reader may delete their own comment, may only
	 * view the commenter for someone else's comment, and gets no menu when the commenter's
	 * username is empty.
	 */
	private void procOtherWriteComment(int curSelectId, String strLocalUid) {
		if((marr_ItemList == null) || (curSelectId < 0) || (curSelectId >= marr_ItemList.size())
				|| (strLocalUid == null)){
			return;
		}
		//当前文章不是自己写的...
		HashMap<String, String> objTmp = marr_ItemList.get(curSelectId);
		if(objTmp == null)
			return;

		final String strCmtUserName = objTmp.get("username");
		String strComment = objTmp.get("comment");
		if (strComment.length() > 8) {
			strComment = strComment.substring(0, 8 - 1) + "...";
		}

		try {
			if (strLocalUid.equals(strCmtUserName)) {
				//评论是自己的
				new AlertView.Builder().setContext(this)
						.setStyle(AlertView.Style.ActionSheet)
						.setTitle(null)
						.setMessage(strComment)
						.setCancelText("取消")
						.setDestructive("删除评论")
						.setOthers(null)
						.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(Object o, int position) {
								if (position == 0) {
									new AlertDialog.Builder(ContentActivity.this).setTitle("温馨提示")
											.setMessage("亲，请问您确定要删除当前评论吗？")
											.setNegativeButton("不删除", null)
											.setPositiveButton("确定删除", new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													procDelComment(curSelectId);
												}

											}).show();
								}
							}
						}).build().show();

			} else {
				//评论不是自己的，虽然文章不是自己的
				if (strCmtUserName.length() > 0) {
					new AlertView.Builder().setContext(this)
							.setStyle(AlertView.Style.ActionSheet)
							.setTitle(null)
							.setMessage(strComment)
							.setCancelText("取消")
							.setDestructive("查看评论人")
							.setOthers(null)
							.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(Object o, int position) {
									switch (position) {
										case 0:
											Bundle bd = new Bundle();
											bd.putString("userid", strCmtUserName);
											bd.putString("username", "");
											bd.putString("score", "");
											bd.putString("asknum", "");
											bd.putString("grade", "");
											bd.putString("answernum", "");
											bd.putString("connum", "");
											bd.putString("fansnum", "");
											bd.putString("imgurl", "");


											Intent it = new Intent(ContentActivity.this, TopUserInfoActivity.class);
											it.putExtra("userid", bd);
											startActivity(it);
											break;

										default:
											break;
									}
								}
							}).build().show();
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Sends a delete request without waiting for it and removes the row at once, whatever the
	 * server answers. The request is del_comment_asp?id=<id>, plus pushtitle. For a locally added
	 * row (id "0") pushtitle is the local user id; otherwise it is the article title, but only
	 * when an author id is known.
	 */
	private void procDelComment(int curSelectId) {
		if((marr_ItemList == null) || (curSelectId < 0) || (curSelectId >= marr_ItemList.size())){
			return;
		}
		HashMap<String, String> objTmp = marr_ItemList.get(curSelectId);
		if(objTmp == null)
			return;

		String strCommentId = objTmp.get("id");
		StringBuilder strParam = new StringBuilder(getResources().getString(R.string.del_comment_asp));
		strParam.append("?id=");
		strParam.append(strCommentId);
		if(strCommentId.equals(CMT_ID_ZERO)){
			//写的评论是自己
			strParam.append("&pushtitle=");
			strParam.append(getLocalUserId());
		}else{
			if((mstr_AuthorUid != null) && (mstr_AuthorUid.length() > 0)){
				strParam.append("&pushtitle=");
				strParam.append(mstr_Title);
			}
		}

		Only_Proc_Link(strParam.toString());
		// Removal shifts later indexes down by one, so the rows are rebuilt at once to keep the
		// tap positions in line with the list.
		marr_ItemList.remove(curSelectId);
		cmtContainer.notifyDataSetChanged();
	}

	/**
	 * Parses the comment response into marr_ItemList. If a zannum value is present, everything up
	 * to the first separator is a header and is dropped. Then each piece that ends in a separator
	 * becomes one record. For example, H<br>A<br>B<br>C gives A and B, and the trailing C is not
	 * used. An empty or null response changes nothing, and the comment area stays hidden.
	 */
	private void showCommentList(String strJson) {
		if((strJson != null) && (strJson.length() > 0)){
			ShowFormatCommentUI();

			String strItemStart = DATA_FLIT_KEY;
			String strItemOneData, strLikeNum;
			strLikeNum = CacheInfoMgr.getValueByKey(strJson, "zannum");
			if(strLikeNum.length() > 0){
				//找到赞字眼，说明前面有内容，先去除赞数内容...
				int iPos = strJson.indexOf(strItemStart);
				if(iPos >= 0 ){
					//去除点赞数
					strJson = strJson.substring(iPos + strItemStart.length());
				}
			}
			// Clearing replaces the whole list, including rows with id "0" added locally since the
			// last load.
			marr_ItemList.clear();
			for(int iPos = strJson.indexOf(strItemStart); iPos >= 0; ){
				if(strJson.length() <= 0){
					break;
				}
				strItemOneData = strJson.substring(0, iPos);
				strJson = strJson.substring(iPos + strItemStart.length());

				String strItemName, strItemId, strItemDate;

				HashMap<String, String> item = new HashMap<String, String>();
				// Each of username, id and comment is read by key from the record and trimmed.
				// strItemDate holds the comment text.
				strItemName = CacheInfoMgr.getValueByKey(strItemOneData, "username");
				strItemName = strItemName.trim();
				strItemId = CacheInfoMgr.getValueByKey(strItemOneData, "id");
				strItemId = strItemId.trim();
				strItemDate = CacheInfoMgr.getValueByKey(strItemOneData, "comment");
				strItemDate = strItemDate.trim();

				item.put("username", strItemName);
				item.put("id", strItemId);
				item.put("comment", strItemDate);
				marr_ItemList.add(item);
				iPos = strJson.indexOf(strItemStart);
			}

			cmtContainer.notifyDataSetChanged();
		}

	}

	/**
	 * Runs only once a non-empty comment response has arrived. If the stored can_send_score value
	 * contains "T", the user gets the button that opens CommentActivity; otherwise, including when
	 * the value is missing, the inline input box and send button are shown.
	 */
	private void ShowFormatCommentUI() {
		//1、显示评论标题
		tv_comment_title.setVisibility(View.VISIBLE);
		tv_comment.setVisibility(View.VISIBLE);

		//2. 根据配置切换评论按钮或输入框
		SharedPreferences spuser = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
		String strCanSend = spuser.getString(getResources().getString(R.string.can_send_score), "");
		boolean isCanSend = strCanSend.contains("T");

		if(isCanSend){
			btn_to_comment.setVisibility(View.VISIBLE);
			edt_discuss_content.setVisibility(View.INVISIBLE);
			btn_discuss_push.setVisibility(View.INVISIBLE);
		}else{
			btn_to_comment.setVisibility(View.INVISIBLE);
			edt_discuss_content.setVisibility(View.VISIBLE);
			btn_discuss_push.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the cached article as display text and sets mstr_AuthorUid as a side effect. The
	 * result starts with a four-space indent. If the base path is an existing file, cannot be
	 * created, or has no cache file in it, the result is just that indent.
	 */
	private String getHtmlFileContent(){

		StringBuilder strTmp = new StringBuilder("    ");

		File file = new File(mstr_SystemPath);
		boolean mdir;
		if (file.exists()) {
			if(file.isDirectory()){
				mdir = true;
			}else{
				return strTmp.toString();
			}
		} else {
			// mkdir creates only the last level, so it returns false when a parent directory is
			// missing.
			mdir = file.mkdir();
		}

		if(!mdir){
			return strTmp.toString();
		}

		String strPath = mstr_SystemPath + "/" + mstr_CacheArtical;
		file = new File(strPath);
		if (file.exists()) {

		}else{
			return strTmp.toString();
		}

		InputStream is = null;
		BufferedReader reader = null;
		String line = null;

		try {
			is = new FileInputStream(file);
			reader = new BufferedReader(new InputStreamReader(is));

			for (line = reader.readLine(); line != null; line = reader.readLine()) {
				// The pattern is the full-width ideographic space. Replacing it lets trim remove
				// it, because String.trim strips only characters up to U+0020.
				line = line.replace("　", " ");
				line = line.trim();
				if(line.length() > 0){
					strTmp.append(line);
					strTmp.append("\n");
					strTmp.append("    ");
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				reader.close();
				is.close();
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
		String strHtmlTxt = strTmp.toString();
		if(strHtmlTxt == null)
			strHtmlTxt = "  ";

		// The author id is read from the text before the author prefix is cut off.
		mstr_AuthorUid = CacheInfoMgr.getValueByKey(strHtmlTxt, "username");
		if((strHtmlTxt.trim().length() > 0) && (mstr_AuthorUid.length() > 0)){
			String strSubPos = mstr_AuthorUid + ";";
			int iPos = strHtmlTxt.indexOf(strSubPos);
			// For example, with uid "abc" and text "    abc;Body", iPos is 4, and 5 < 12 - 3
			// holds. The text is cut at 4 + 3 + 1 = 8, giving "Body", which becomes "    Body".
			if((iPos >= 0) && ((iPos+1) < (strHtmlTxt.length()-mstr_AuthorUid.length()))){
				strHtmlTxt = strHtmlTxt.substring(iPos + mstr_AuthorUid.length() + 1);
				strHtmlTxt = strHtmlTxt.trim();
				strHtmlTxt = "    " + strHtmlTxt;
			}
		}

		return strHtmlTxt;
	}

	/**
	 * Reads the title and subtype from the intent. A non-empty subtype means the article is
	 * downloaded from <ip_address><subtype>/<encoded title>.html; otherwise a stored local copy is
	 * shown. In both cases the favourite label is set from the database.
	 */
	private void showContent() {
		Intent it = getIntent();
		mstr_Title = it.getStringExtra(getResources().getString(R.string.write_name));
		mstr_SubType = it.getStringExtra(getResources().getString(R.string.write_subtype));
		mtv_title.setText(mstr_Title);

		String strArticalPath;
		String strArticalName;
		if((mstr_SubType != null) && (mstr_SubType.length() > 0)){
			try {
				// Form-style encoding: spaces become "+", and each non-ASCII character becomes %XX
				// escapes of its UTF-8 bytes.
				strArticalName = URLEncoder.encode(mstr_Title, "UTF-8");

				strArticalPath = getResources().getString(R.string.ip_address) + mstr_SubType + "/" + strArticalName +".html";
				LoadArticalFromServer(strArticalPath);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}else{
			showHotStoreArticle();
		}

		// The favourite key is the title, "+", then the subtype, for example "Spring+prose". A
		// null subtype is concatenated as "null", and onClick_store builds the same key.
		String strStoreArticalName = mstr_Title + "+" + mstr_SubType;
		if(CacheInfoMgr.Instance().isStoreArticalValidinDB(this, strStoreArticalName)){
			mbtn_store.setText("已收藏");
		}
	}

	/**
	 * Shows an article stored locally: the file <SystemPath>/<store_path>/<title>.txt is copied
	 * over the cache file, which getHtmlFileContent then reads. After that the comments are
	 * requested. If the stored copy is missing, nothing is copied and the cache file is read as it
	 * stands.
	 */
	private void showHotStoreArticle() {
		String strArticalPath = mstr_SystemPath + "/" + mstr_CacheArtical;
		String strSrcName = mstr_Title + ".txt";
		String strSrcPath = mstr_SystemPath + "/" + getResources().getString(R.string.store_path) + "/" + strSrcName;

		File test1 = new File(strSrcPath);
		File test2 = new File(strArticalPath);
		// The cache file is created empty when missing, so the exists check before the copy can
		// pass.
		if(!test2.exists()){
			//文件不存在...
			File parent = test2.getParentFile();
			if(!parent.exists()){
				parent.mkdirs();
			}
			try {
				test2.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if(test1.exists() && test2.exists()){
			CacheInfoMgr.copyFile(test1, test2);
		}

		String strHtml = getHtmlFileContent();
		mtv_htmlView.setText(strHtml);

		// Comments are requested only after the text has been read, so mstr_AuthorUid is already
		// set when comment rows can be tapped.
		refreshComment();
	}

	private void LoadArticalFromServer(String strURL) {
		// The handler's DNLOAD_ARTICAL_OK case saves and shows the text, and DNLOAD_ARTICAL_NOK
		// shows a failure message.
		DownLoad_Link_String(strURL, R.integer.DNLOAD_ARTICAL_OK, R.integer.DNLOAD_ARTICAL_NOK);
	}

	/**
	 * Overwrites the whole cache file with the downloaded text, creating its parent directories
	 * when needed. Null data leaves the file as it was.
	 */
	private void saveHtmlFile(String jsonData) {
		if((mstr_CacheArtical == null) || (mstr_CacheArtical.length() == 0)){
			return;
		}
		if(jsonData == null){
			return;
		}

		File file = new File(mstr_SystemPath, mstr_CacheArtical);
		try{
			if(!file.exists()){
				//说明不存在...
				File parent = file.getParentFile();
				if(!parent.exists()){
					parent.mkdirs();
				}
				file.createNewFile();
			}
			FileWriter fw = new FileWriter(file);
			fw.write(jsonData);
			fw.flush();
			fw.close();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Downloads on its own thread and writes straight into the cache file. It then always posts
	 * DNLOAD_ARTICAL_OK with the outcome only in arg1 (LOAD_OK or LOAD_FAIL) and with msg.obj left
	 * null.
	 */
	private void LoadArticalFromServer_OLD(final String strURL) {
		if((mstr_CacheArtical == null) || (mstr_CacheArtical.length() == 0)){
			return;
		}

		new Thread() {
			@Override
			public void run() {
				int ret = LOAD_OK;

				File file = new File(mstr_SystemPath, mstr_CacheArtical);

				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.connectTimeout(20, TimeUnit.SECONDS);
				builder.readTimeout(20, TimeUnit.SECONDS);
				OkHttpClient httpClient = builder.build();
				Call call = httpClient.newCall(new Request.Builder().get().url(strURL).build());
				try {
					if(!file.exists()){
						//说明不存在...
						File parent = file.getParentFile();
						if(!parent.exists()){
							parent.mkdirs();
						}
						file.createNewFile();
					}

					Response response = call.execute();
					response.code();
					if(response.isSuccessful()){
						String strJsonData = response.body().string();
						FileWriter fw = new FileWriter(file);
						fw.write(strJsonData);
						fw.flush();
						fw.close();
					}else{
						ret = LOAD_FAIL;
					}
				} catch (IOException e) {
					e.printStackTrace();
					ret = LOAD_FAIL;
				}
				Message msg = mh_ProcMessage.obtainMessage();
				msg.what = R.integer.DNLOAD_ARTICAL_OK;
				msg.arg1 = ret;
				mh_ProcMessage.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_store:
				onClick_store();
				break;
			case R.id.btn_discuss_push:
				onClick_PushComment();
				break;
			case R.id.btn_to_comment:
				onClick_ToComment();
				break;
			case R.id.btn_share:
				onClick_Share();
				break;
		}
	}

	/**
	 * Passes the shown title as FILE and the author id as DIR. Request code 100 gets no special
	 * handling, because onActivityResult only calls super, so the list is not reloaded on return.
	 */
	private void onClick_ToComment() {
		String strTitle = mtv_title.getText().toString();
		Intent itToComment = new Intent(this, CommentActivity.class);
		itToComment.putExtra("FILE", strTitle);
		itToComment.putExtra("DIR", mstr_AuthorUid);
		startActivityForResult(itToComment, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Opens the author's profile only when the author id contains ZWB and is not the local user's
	 * own id. In those two cases a toast is shown instead.
	 */
	private void onClick_Author() {
		if((mstr_AuthorUid == null) || (mstr_AuthorUid.contains("ZWB") == false)){
			Toast.makeText(this, "本站录入，无作者信息", Toast.LENGTH_SHORT).show();
			return;
		}

		String strLocalUid = getLocalUserId();
		if(mstr_AuthorUid.equals(strLocalUid)){
			String strTips = "本人信息建议到 我的 用户中心去查看";
			Toast.makeText(this, strTips, Toast.LENGTH_SHORT).show();
			return;
		}

		//展示作者
		Bundle bd = new Bundle();
		bd.putString("userid", mstr_AuthorUid);
		bd.putString("username", "");
		bd.putString("score", "");
		bd.putString("asknum", "");
		bd.putString("grade", "");
		bd.putString("answernum", "");
		bd.putString("connum", "");
		bd.putString("fansnum", "");
		bd.putString("imgurl", "");


		Intent it = new Intent(ContentActivity.this, TopUserInfoActivity.class);
		it.putExtra("userid", bd);
		startActivity(it);
	}

	/**
	 * Always opens the two-group sheet from showShareFuncNoWeixin; the preference read here does
	 * not change that.
	 */
	private void onClick_Share() {
		if((mtv_htmlView == null) || (mtv_title == null)) return;

		SharedPreferences spuser = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
		String strCanSend = spuser.getString(getResources().getString(R.string.can_send_score), "0");
		showShareFuncNoWeixin();

	}

	/**
	 * Two-option share sheet. Position 0 shares a screenshot image, and position 1 sends plain
	 * text through the system chooser, with the title as subject and the share link appended.
	 */
	private void showShareWeixinQQ() {
		String strTips = mtv_title.getText().toString();
		new AlertView.Builder().setContext(ContentActivity.this)
				.setStyle(AlertView.Style.ActionSheet)
				.setTitle(null)
				.setMessage(strTips)
				.setCancelText("取消")
				.setDestructive("分享微信朋友圈", "分享QQ微信好友")
				.setOthers(null)
				.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(Object o, int position) {
						String strTips = mtv_title.getText().toString();
						String strSubTitle = mtv_htmlView.getText().toString();
						// The excerpt is cut to the first 50 characters of the displayed body,
						// which still includes its leading indent.
						int iLen = 50;
						if(strSubTitle.length() > iLen){
							strSubTitle = strSubTitle.substring(0, iLen);
						}
						StringBuilder bf = new StringBuilder("");
						String strTmp = strTips.replace(";", "");
						String strTmp2 = strSubTitle.replace(";", "");
						bf.append("分享：(");
						bf.append(strTmp);
						bf.append(")");
						bf.append(strTmp2);

						String strName = getResources().getString(R.string.write_name) + "=" + mstr_Title;
						String strType = getResources().getString(R.string.write_subtype) + "=" + mstr_SubType;

						switch (position) {
							case 0:
								doshareWechat();
								break;
							case 1:
								bf.append("......");
								bf.append("点击链接：");
								bf.append(getResources().getString(R.string.share_link_desc));
								shareText("作文分享", strTmp, bf.toString());
								break;
						}
					}
				}).build().show();
	}



	/**
	 * Shares into a group chat. The text is 分享：(title) and the excerpt, then 【点击打开】 and
	 * share_cntend-separated write_name=<title> and write_subtype=<subtype> pairs, each followed
	 * by share_cntend. Position 0 goes to the primary group and position 1 to the middle group.
	 */
	private void showShareFuncNoWeixin() {
		String strTips = mtv_title.getText().toString();
		new AlertView.Builder().setContext(ContentActivity.this)
				.setStyle(AlertView.Style.ActionSheet)
				.setTitle(null)
				.setMessage(strTips)
				.setCancelText("取消")
				.setDestructive("分享小学堂", "分享中学堂")
				.setOthers(null)
				.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(Object o, int position) {
						String strTips = mtv_title.getText().toString();
						String strSubTitle = mtv_htmlView.getText().toString();
						int iLen = 50;
						if(strSubTitle.length() > iLen){
							strSubTitle = strSubTitle.substring(0, iLen);
						}
						StringBuilder bf = new StringBuilder("");
						String strTmp = strTips.replace(";", "");
						String strTmp2 = strSubTitle.replace(";", "");
						bf.append("分享：(");
						bf.append(strTmp);
						bf.append(")");
						bf.append(strTmp2);

						String strName = getResources().getString(R.string.write_name) + "=" + mstr_Title;
						String strType = getResources().getString(R.string.write_subtype) + "=" + mstr_SubType;

						switch (position) {
							case 0:
								bf.append("【点击打开】");
								bf.append(getResources().getString(R.string.share_cntend));
								bf.append(strName);
								bf.append(getResources().getString(R.string.share_cntend));
								bf.append(strType);
								bf.append(getResources().getString(R.string.share_cntend));
								procSharePrimary(bf.toString());
								break;
							case 1:
								bf.append("【点击打开】");
								bf.append(getResources().getString(R.string.share_cntend));
								bf.append(strName);
								bf.append(getResources().getString(R.string.share_cntend));
								bf.append(strType);
								bf.append(getResources().getString(R.string.share_cntend));
								procShareMiddle(bf.toString());
								break;
						}
					}
				}).build().show();
	}

	/**
	 * Four-option version: positions 0 and 1 behave as in showShareWeixinQQ, and positions 2 and 3
	 * as in showShareFuncNoWeixin.
	 */
	private void showShareFuncAll() {
		String strTips = mtv_title.getText().toString();
		new AlertView.Builder().setContext(ContentActivity.this)
				.setStyle(AlertView.Style.ActionSheet)
				.setTitle(null)
				.setMessage(strTips)
				.setCancelText("取消")
				.setDestructive("分享微信朋友圈", "分享QQ微信好友", "分享小学堂", "分享中学堂")
				.setOthers(null)
				.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(Object o, int position) {
						String strTips = mtv_title.getText().toString();
						String strSubTitle = mtv_htmlView.getText().toString();
						int iLen = 50;
						if(strSubTitle.length() > iLen){
							strSubTitle = strSubTitle.substring(0, iLen);
						}
						StringBuilder bf = new StringBuilder("");
						String strTmp = strTips.replace(";", "");
						String strTmp2 = strSubTitle.replace(";", "");
						bf.append("分享：(");
						bf.append(strTmp);
						bf.append(")");
						bf.append(strTmp2);

						String strName = getResources().getString(R.string.write_name) + "=" + mstr_Title;
						String strType = getResources().getString(R.string.write_subtype) + "=" + mstr_SubType;

						switch (position) {
							case 0:
								doshareWechat();
								break;
							case 1:
								bf.append("......");
								bf.append("点击链接：");
								bf.append(getResources().getString(R.string.share_link_desc));
								shareText("作文分享", strTmp, bf.toString());
								break;
							case 2:
								bf.append("【点击打开】");
								bf.append(getResources().getString(R.string.share_cntend));
								bf.append(strName);
								bf.append(getResources().getString(R.string.share_cntend));
								bf.append(strType);
								bf.append(getResources().getString(R.string.share_cntend));
								procSharePrimary(bf.toString());
								break;
							case 3:
								bf.append("【点击打开】");
								bf.append(getResources().getString(R.string.share_cntend));
								bf.append(strName);
								bf.append(getResources().getString(R.string.share_cntend));
								bf.append(strType);
								bf.append(getResources().getString(R.string.share_cntend));
								procShareMiddle(bf.toString());
								break;
						}
					}
				}).build().show();
	}

	/**
	 * Captures layout_capture, caps its height at twice its width (for example, 1080×3000 becomes
	 * 1080×2160) and scales it to 400×750. A link image scaled to 400×200 is then merged in. The
	 * result is saved to external storage and shared to moments; if saving fails, a previously
	 * downloaded image is shared instead.
	 */
	private void doshareWechat() {
		Bitmap bmpOriginalShare = CacheInfoMgr.convertViewToBitmap(layout_capture);
		if (bmpOriginalShare == null)
			return;

		int iWeixinBmpW = 400;
		int iWeixinBmpH = 750;

		int iCapHeight = bmpOriginalShare.getHeight();
		int iCapWidth = bmpOriginalShare.getWidth();

		//截图高度不超过宽度的2倍
		if(iCapHeight >= (iCapWidth * 2))
		{
			bmpOriginalShare = CacheInfoMgr.trimBitmap(bmpOriginalShare, 0, 0, iCapWidth, (iCapWidth * 2));

			if(bmpOriginalShare == null)
				return;
		}

		Bitmap bmpShowShare = bmpOriginalShare;

		Bitmap shareBmpSrc = CacheInfoMgr.resizeImage(bmpShowShare, iWeixinBmpW, iWeixinBmpH);
		Bitmap shareLink = BitmapFactory.decodeResource(getResources(), R.drawable.qqsharelink);
		Bitmap shareBmpAdv = CacheInfoMgr.resizeImage(shareLink, iWeixinBmpW, (iWeixinBmpW / 2));

		Bitmap bmpWithWatermark = CacheInfoMgr.mergeBitmap(shareBmpSrc, shareBmpAdv);
		if(bmpWithWatermark == null)
			return;


		String strPortrait = Environment.getExternalStorageDirectory() + File.separator + getResources().getString(R.string.app_photo_exstore);
		String strName = getResources().getString(R.string.share_weixin_img);
		boolean bRet = CacheInfoMgr.saveImageToLocal(bmpWithWatermark, strPortrait, strName);

		if(bRet){
			String msg = "我觉得挺好的作文，分享一下！";
			File img = new File(strPortrait, strName);
			CacheInfoMgr.shareWechatMoment(this, msg, img);
		}else{
			onlyShareNativeImg();
		}
	}

	/**
	 * Shares an image already on disk. If the directory or the file is missing, DnLoadImgService
	 * is started with help_address plus the file name as LINK, and a toast is shown, so the user
	 * has to share again once the download is done.
	 */
	private void onlyShareNativeImg() {
		String strPortrait = Environment.getExternalStorageDirectory() + File.separator + getResources().getString(R.string.app_photo_exstore);
		String strName = getResources().getString(R.string.share_weixin_img);
		String strLink = getResources().getString(R.string.help_address);
		strLink += strName;

		File out = new File(strPortrait);
		if (!out.exists()) {
			Intent intent = new Intent(this, DnLoadImgService.class);
			intent.putExtra("LINK", strLink);
			intent.putExtra("DIR", strPortrait);
			intent.putExtra("FILE", strName);
			startService(intent);
			String strToke = "资源尚未准备好，开启下载...";
			Toast.makeText(this, strToke, Toast.LENGTH_SHORT).show();
			return;
		}

		File img = new File(strPortrait, strName);
		if(!img.exists()){
			Intent intent = new Intent(this, DnLoadImgService.class);
			intent.putExtra("LINK", strLink);
			intent.putExtra("DIR", strPortrait);
			intent.putExtra("FILE", strName);
			startService(intent);
			String strToke = "资源尚未准备好，开启下载...";
			Toast.makeText(this, strToke, Toast.LENGTH_SHORT).show();
		}else {
			String msg = "我觉得挺好的作文，分享一下！";
			CacheInfoMgr.shareWechatMoment(this, msg, img);
		}
	}

	/**
	 * Requires a registered net name. The post runs in the background, and the group chat opens at
	 * once; the success or failure toast comes later through the handler.
	 */
	private void procSharePrimary(String strMsg) {
		boolean isUserOk = canTalkAll();
		if(!isUserOk)
			return;

		doShare(getResources().getString(R.string.group_typeid_prim), strMsg);

		Intent itMain = new Intent(this, TalkMainActivity.class);
		itMain.putExtra(getResources().getString(R.string.group_typeid_key), getResources().getString(R.string.group_typeid_prim));
		startActivity(itMain);

	}

	private void procShareMiddle(String strMsg) {
		boolean isUserOk = canTalkAll();
		if(!isUserOk)
			return;

		doShare(getResources().getString(R.string.group_typeid_midl), strMsg);

		Intent itMain = new Intent(this, TalkMainActivity.class);
		itMain.putExtra(getResources().getString(R.string.group_typeid_key), getResources().getString(R.string.group_typeid_midl));
		startActivity(itMain);
	}

	/**
	 * Everything sent is read on the UI thread into final locals before the worker thread starts.
	 * Any successful HTTP status yields MSG_SEND_OK with the response body, whatever that body
	 * says. Other statuses and I/O errors yield MSG_SEND_NOK.
	 */
	private void doShare(String strTypeId, String strMsg) {
		if((strMsg == null) || (strMsg.length() <= 0))
			return;

		final String strSendUid = getLocalUserId();
		final String strSendUserImg = CacheInfoMgr.Instance().getUserServImgPath(this);
		final String strTalkType = getResources().getString(R.string.talk_sky_txt);
		final String strGroupId = strTypeId;
		final String strSendMsg = CacheInfoMgr.tryFormatMsg(strMsg, this);
		final String strMsgTime = getLocalDateTime();
		final String strNetName = getLocalUserNetName();

		new Thread() {
			@Override
			public void run() {
				String strRootPath = getResources().getString(R.string.save_sharemsg_main1_asp);
				final String strPostHandleUrl = strRootPath;

				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.connectTimeout(15, TimeUnit.SECONDS);
				builder.readTimeout(15, TimeUnit.SECONDS);
				OkHttpClient httpClient = builder.build();
				FormBody body = new FormBody.Builder()
						.add("senduid", strSendUid)
						.add("senduserimg", strSendUserImg)
						.add("talktype", strTalkType)
						.add("msg", strSendMsg)
						.add("talkdate", strMsgTime)
						.add("groupid", strGroupId)
						.add("netname", strNetName)
						.build();

				Call call = httpClient.newCall(new Request.Builder().post(body).url(strPostHandleUrl).build());

				try {
					Response response = call.execute();
					if (response.isSuccessful()) {
						//成功，把数据提交过去
						String strResult = response.body().string().trim();
						Log.i("zlq-result", strResult);
						if(mh_ProcMessage != null){
							Message msg = mh_ProcMessage.obtainMessage();
							msg.what = MSG_SEND_OK;
							msg.obj = strResult;
							mh_ProcMessage.sendMessage(msg);
						}
					} else {
						if(mh_ProcMessage != null)
							mh_ProcMessage.sendEmptyMessage(MSG_SEND_NOK);
					}
				} catch (IOException e) {
					e.printStackTrace();
					if(mh_ProcMessage != null)
						mh_ProcMessage.sendEmptyMessage(MSG_SEND_NOK);
				}
			}
		}.start();
	}



	private String getLocalDateTime(){
		Date date = new Date();
		// Local time in 24-hour form, with the pattern yyyy-MM-dd HH:mm:ss.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(date);
	}

	private String getLocalUserNetName() {
		SharedPreferences spuser = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
		String strUserNetName = spuser.getString(getResources().getString(R.string.net_name), "");
		return strUserNetName;
	}


	/**
	 * Returns "" rather than null when no id is stored, and shows a debug popup in that case.
	 * Callers compare this value with author and commenter ids.
	 */
	private String getLocalUserId() {
		SharedPreferences spuser = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
		String strUserId = spuser.getString(getResources().getString(R.string.user_key), "");

		if((strUserId == null) || (strUserId.length()<= 0)){
			CacheInfoMgr.PopDebugInfo(this, "TalkCenter-getLocalUserId-zlq-UserID=", strUserId);
		}

		return strUserId;
	}

	/**
	 * A non-empty net_name counts as registered. Otherwise a dialog is shown in which the negative
	 * button, 去注册, opens registration and the positive button, 取消, only closes it.
	 */
	private boolean canTalkAll(){
		boolean isUserOk = true;

		SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
		String strUser = sp.getString(getResources().getString(R.string.net_name), null);
		if((strUser != null) && (strUser.length() > 0)){
			isUserOk = true;
		}else{
			isUserOk = false;
			new AlertDialog.Builder(this)
					.setTitle("温馨提示")
					.setMessage("需要注册用户才可以分享到学堂哟！")
					.setNegativeButton("去注册", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent it = new Intent(ContentActivity.this, RegUserActivity.class);
							startActivity(it);
						}
					})
					.setPositiveButton("取消", null).show();
		}

		return isUserOk;
	}

	/**
	 * Sends nothing for null or empty content. A non-empty dialog title wraps the ACTION_SEND
	 * intent in a system chooser.
	 */
	private void shareText(String dlgTitle, String subject, String content) {
		if (content == null || "".equals(content)) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		if (subject != null && !"".equals(subject)) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}

		intent.putExtra(Intent.EXTRA_TEXT, content);

		if (dlgTitle != null && !"".equals(dlgTitle)) {
			startActivity(Intent.createChooser(intent, dlgTitle));
		} else {
			startActivity(intent);
		}
	}

	/**
	 * Requests get_comment_asp?pushid=<title> with the raw title. This uses the two-argument
	 * downloader, so a failed request posts nothing and the comment area stays as it was.
	 */
	private void refreshComment() {
		StringBuilder strAspUrl = new StringBuilder(getResources().getString(R.string.get_comment_asp));
		strAspUrl.append("?pushid=");
		strAspUrl.append(mstr_Title);

		DownLoad_Link_String(strAspUrl.toString(), R.integer.DNLOAD_COMMENT_OK);
	}

	/**
	 * Splits at the first ";". The head, including the ";", gives goodnum into mstr_GoodNum, and
	 * the tail is returned. Without a ";" it returns "" and leaves mstr_GoodNum unchanged.
	 */
	private String refreshGoodNumAndGetContent(String strSrcJson) {
		String strApartMain = ";";
		String strComment = "";

		int iPos = strSrcJson.indexOf(strApartMain);
		if (iPos >= 0) {
			strComment = strSrcJson.substring(iPos + 1);
			String strHead = strSrcJson.substring(0, iPos + 1);
			mstr_GoodNum = CacheInfoMgr.getValueByKey(strHead, "goodnum");
			mstr_GoodNum = mstr_GoodNum.trim();
		}

		return strComment;
	}

	/**
	 * Same registration test and dialog as canTalkAll, but with a message about posting comments.
	 */
	private boolean isUserReged(){
		boolean isUserOk = true;

		SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
		String strUser = sp.getString(getResources().getString(R.string.net_name), null);
		if((strUser != null) && (strUser.length() > 0)){
			isUserOk = true;
		}else{
			isUserOk = false;
			new AlertDialog.Builder(this)
					.setTitle("温馨提示")
					.setMessage("需要注册用户才可以发表作文评论！")
					.setNegativeButton("去注册", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent it = new Intent(ContentActivity.this, RegUserActivity.class);
							startActivity(it);
						}
					})
					.setPositiveButton("取消", null).show();
		}

		return isUserOk;
	}

	/**
	 * Checks run in order: registration, then non-empty trimmed text, then at most 150 characters.
	 * The send button stays disabled until the handler gets MSG_COMMENT_OK or MSG_COMMENT_NOK, so
	 * a second tap cannot post the same text twice.
	 */
	private void onClick_PushComment() {
		if(!isUserReged())
			return;

		String strContent = edt_discuss_content.getText().toString().trim();
		if(strContent.length() <= 0)
			return;
		// Counts UTF-16 chars after trimming, so 150 passes and 151 shows the dialog.
		if(strContent.length() > 150){
			new AlertDialog.Builder(ContentActivity.this)
					.setTitle("温馨提示")
					.setMessage("评论不能超出150字！")
					.setNegativeButton("知道啦", null)
					.show();
			return;
		}

		btn_discuss_push.setEnabled(false);
		doPushComment(strContent);
	}

	/**
	 * Inserts the just-posted comment at the top without reloading: the user id as username, id
	 * "0", and the text as "（netname）- comment". It reads the text from the input box, so it must
	 * run before the box is cleared.
	 */
	private void addCommentToList() {
		String strComment = edt_discuss_content.getText().toString().trim();
		SharedPreferences shpf = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
		String strNetName = shpf.getString(getResources().getString(R.string.net_name), "");
		strNetName = strNetName.trim();
		String strUserName = shpf.getString(getResources().getString(R.string.user_key), "");
		HashMap<String, String> objCmt = new HashMap<>();
		objCmt.put("username", strUserName);
		objCmt.put("id", CMT_ID_ZERO);
		objCmt.put("comment", "（" + strNetName + "）- " + strComment);
		marr_ItemList.add(0, objCmt);
		cmtContainer.notifyDataSetChanged();

		// Posted so that getTop is read after the new row has been laid out.
		scrollview_text.post(new Runnable() {
			@Override
			public void run() {
				// 滚动到评论区
				int mtop = webViewContainer.getTop();
				try {
					scrollview_text.smoothScrollTo(0, mtop);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}


	/**
	 * Posts the comment under the article title as pushid. Any successful HTTP status sends the
	 * trimmed body as MSG_COMMENT_OK, and the handler then decides from that text whether it
	 * worked.
	 */
	private void doPushComment(String strDisContent) {
		final String strPushId = mstr_Title;
		final String strNetName = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE).getString(
				getResources().getString(R.string.net_name), "").trim();
		final String strContent = strDisContent;
		final String strUserId = getLocalUserId();
		new Thread() {
			@Override
			public void run() {
				String strPostHandleUrl = getResources().getString(R.string.save_comment_asp);
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.connectTimeout(15, TimeUnit.SECONDS);
				builder.readTimeout(15, TimeUnit.SECONDS);
				OkHttpClient httpClient = builder.build();
				FormBody body = new FormBody.Builder()
						.add("netname", strNetName)
						.add("pushid", strPushId)
						.add("discontent", strContent)
						.add("username", strUserId)
						.build();
				Call call = httpClient.newCall(new Request.Builder().post(body).url(strPostHandleUrl).build());
				try {
					Response response = call.execute();
					if (response.isSuccessful()) {
						//成功，把数据提交过去
						String strResult = response.body().string().trim();
						Log.i("doPushComment-zlq-result", strResult);
						Message msg = mh_ProcMessage.obtainMessage();
						msg.what = MSG_COMMENT_OK;
						msg.obj = strResult;
						mh_ProcMessage.sendMessage(msg);
					} else {
						mh_ProcMessage.sendEmptyMessage(MSG_COMMENT_NOK);
					}
				} catch (IOException e) {
					e.printStackTrace();
					mh_ProcMessage.sendEmptyMessage(MSG_COMMENT_NOK);
				}
			}
		}.start();
	}

	/**
	 * Toggles the favourite for the title+subtype key, then reads the database again, so the label
	 * shows the stored state rather than the expected one.
	 */
	private void onClick_store() {
		//如果收藏标题为空，不做任何处理
		if(mstr_Title.isEmpty())
			return;

		String strStoreArticalName = mstr_Title + "+" + mstr_SubType;
		if(!CacheInfoMgr.Instance().isStoreArticalValidinDB(this, strStoreArticalName)){
			CacheInfoMgr.Instance().addStoreArticaltoDB(this, strStoreArticalName);
		}else{
			CacheInfoMgr.Instance().removeStoreArticalfromDB(this, strStoreArticalName);
		}

		if(CacheInfoMgr.Instance().isStoreArticalValidinDB(this, strStoreArticalName)){
			mbtn_store.setText("已收藏");
		}else{
			mbtn_store.setText("收藏");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Moves focus to this view every time the activity resumes, so focus does not stay on the
		// comment input box.
		focus.setFocusable(true);
		focus.setFocusableInTouchMode(true);
		focus.requestFocus();
	}

	@Override
	protected void onDestroy() {
		// Cleared before any cleanup, so that messages handled from now on are ignored.
		mb_isActivityRun = false;

		bannerContainer.removeAllViews();
		if (bv != null) {
			bv.destroy();
			bv = null;
		}

		if(mTTAd != null){
			mTTAd.destroy();
			mTTAd = null;
		}

		long lCurTime = System.currentTimeMillis();
		// The time is in milliseconds. For example, closing after 12 s gives 12000 > 10000, so
		// points are awarded, while exactly 10 s is not enough.
		if((lCurTime - lstartReadTime) > 10000){
			//阅读大于10秒，提示加积分...
			SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
			String strUserName = sp.getString(getResources().getString(R.string.net_name), null);
			if((strUserName == null) || (strUserName.length() <= 0)){
				//用户未注册，不让加积分
			}else{
				final String strSCORE_KEY = getResources().getString(R.string.user_score_key);
				final int iAddScore = 50;
				// Adds 50 to the stored int score; for example, 120 becomes 170. commit writes
				// synchronously before the toast is shown.
				int iScore = sp.getInt(strSCORE_KEY, 0);
				iScore += iAddScore;
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt(strSCORE_KEY, iScore);
				editor.commit();
				String strNotices = "  阅读获得 " + iAddScore + " 个积分  ";
				ToastUtil toastUtil = new ToastUtil();
				toastUtil.Short(ContentActivity.this, strNotices)
						.setToastBackground(0xffffffff, R.drawable.toast_radius)
						.show();
			}
		}
		super.onDestroy();
	}

	/**
	 * Static, and holds the activity weakly, so queued messages do not keep a finished activity
	 * alive. Each case reads the activity's fields directly.
	 */
	private static class SelfContentHandler extends Handler{
		//使用弱引用，以免内存泄漏
		private final WeakReference<ContentActivity> mActivity;

		public SelfContentHandler(ContentActivity activity) {
			this.mActivity = new WeakReference<ContentActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ContentActivity activity = mActivity.get();
			// Messages that arrive after onDestroy, or after the activity has been collected, are
			// dropped.
			if((activity == null) || (activity.mb_isActivityRun == false))
				return;

			switch (msg.what){
				case R.integer.DNLOAD_COMMENT_OK:
					try{
						// A parse error is only logged, and the list keeps whatever was parsed
						// before the error.
						activity.showCommentList((String)msg.obj);
					} catch (Exception e){
						//解析评论列表异常
						e.printStackTrace();
					}

					break;
				case R.integer.DNLOAD_ARTICAL_OK:
					//如果来自网络，那么需要保存到操作中
					activity.saveHtmlFile((String)msg.obj);
					String strHtml = activity.getHtmlFileContent();
					activity.refreshComment();
					if(activity.mtv_htmlView != null){
						activity.mtv_htmlView.setText(strHtml);
					}
					break;
				case R.integer.DNLOAD_ARTICAL_NOK:
					if(activity.mtv_htmlView != null){
						activity.mtv_htmlView.setText("作文获取失败，请稍后再试...");
					}
					break;
				case MSG_COMMENT_OK:
					// The body only has to contain "success"; any other reply to a finished
					// request counts as a failure.
					if(((String)msg.obj).contains("success")){
						//成功，添加到显示上，清空编辑框...
						if(activity.edt_discuss_content != null){
							// Runs before the input box is cleared, because addCommentToList reads
							// the text from it.
							activity.addCommentToList();
							activity.edt_discuss_content.setText("");
						}
					}else{
						Toast.makeText(activity, "评论失败：服务器或者网络问题", Toast.LENGTH_LONG).show();
					}

					if(activity.btn_discuss_push != null){
						activity.btn_discuss_push.setEnabled(true);
					}
					break;
				case MSG_COMMENT_NOK:
					Toast.makeText(activity, "评论失败：服务器或者网络问题", Toast.LENGTH_LONG).show();
					if(activity.btn_discuss_push != null){
						activity.btn_discuss_push.setEnabled(true);
					}
					break;
				case MSG_SEND_OK:
					String strTips = "  分享成功！  ";
					ToastUtil toastUtil = new ToastUtil();
					toastUtil.Short(activity, strTips)
							.setToastBackground(0xffffffff, R.drawable.toast_radius)
							.show();
					break;
				case MSG_SEND_NOK:
					Toast.makeText(activity, "分享失败！", Toast.LENGTH_LONG).show();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * GET on a new thread with a new client and 20 s timeouts. A success posts what_success with
	 * the trimmed body in msg.obj. An unsuccessful status or an I/O error posts what_fail with no
	 * obj.
	 */
	private void DownLoad_Link_String(final String strUrl, final int what_success, final int what_fail) {
		new Thread() {
			@Override
			public void run() {
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.connectTimeout(20, TimeUnit.SECONDS);
				builder.readTimeout(20, TimeUnit.SECONDS);
				OkHttpClient httpClient = builder.build();
				Call call = httpClient.newCall(new Request.Builder().get().url(strUrl).build());

				try {
					Response response = call.execute();
					if (response.isSuccessful()) {
						//成功，把数据提交过去
						String strResult = response.body().string().trim();
						if(mh_ProcMessage != null){
							Message msg = mh_ProcMessage.obtainMessage();
							msg.what = what_success;
							msg.obj = strResult;
							mh_ProcMessage.sendMessage(msg);
						}
					} else {
						if(mh_ProcMessage != null)
							mh_ProcMessage.sendEmptyMessage(what_fail);
					}
				} catch (IOException e) {
					e.printStackTrace();
					if(mh_ProcMessage != null)
						mh_ProcMessage.sendEmptyMessage(what_fail);
				}
			}
		}.start();
	}

	/**
	 * Same as the three-argument version, but a failure only logs and posts no message.
	 */
	private void DownLoad_Link_String(final String strUrl, final int what_success) {
		new Thread() {
			@Override
			public void run() {
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.connectTimeout(20, TimeUnit.SECONDS);
				builder.readTimeout(20, TimeUnit.SECONDS);
				OkHttpClient httpClient = builder.build();
				Call call = httpClient.newCall(new Request.Builder().get().url(strUrl).build());

				try {
					Response response = call.execute();
					if (response.isSuccessful()) {
						//成功，把数据提交过去
						String strResult = response.body().string().trim();
						if(mh_ProcMessage != null){
							Message msg = mh_ProcMessage.obtainMessage();
							msg.what = what_success;
							msg.obj = strResult;
							mh_ProcMessage.sendMessage(msg);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}



	//只做异步请求，结果仅记录日志
	private void Only_Proc_Link(final String strUrl) {
		// Used for comment deletion: the list has already been updated locally, and the server's
		// answer is only logged.
		new Thread() {
			@Override
			public void run() {
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.connectTimeout(15, TimeUnit.SECONDS);
				builder.readTimeout(15, TimeUnit.SECONDS);
				OkHttpClient httpClient = builder.build();
				Call call = httpClient.newCall(new Request.Builder().get().url(strUrl).build());

				try {
					Response response = call.execute();
					if (response.isSuccessful()) {
						String strResult = response.body().string().trim();
						Log.i("zlq_delmsg : ", strResult);
					} else {
						Log.i("zlq_delmsg fail", "");
					}
				} catch (IOException e) {
					e.printStackTrace();
					Log.i("zlq_delmsg fail", "");
				}
			}
		}.start();
	}
}
