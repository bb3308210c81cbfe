/*
 * Shows one article fetched from the server address passed in the launching Intent, together with
 * its comment list, a like ("zan") counter, a favourite ("store") toggle, sharing menus, a
 * font-size picker and a banner ad. Each network call runs on its own background thread through
 * OkHttp. Calls that report back do so by posting Messages to WebContributeHandler, which runs on
 * the UI thread and ignores them once mb_isActivityRun is false. The main path is onCreate → init
 * → showContent, which starts the article download; the article-loaded message parses the header
 * through getHtmlFileContent, shows the body and starts refreshComment, whose reply is parsed by
 * showCommentList into marr_ItemList for CommentContainer to draw. The author id parsed from the
 * article header (mstr_AuthorUid) and the values in the config_file SharedPreferences (user id,
 * net name, font size, score) decide which menus, buttons and uploads each user gets.
 */
package com.example.zhou.iwrite;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;
import com.example.zhou.iwrite.config.AdMgrHelper;
import com.example.zhou.iwrite.config.TTAdManagerHolder;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

import java.io.File;
import java.io.IOException;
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
import okhttp3.RequestBody;
import okhttp3.Response;

public class WebContributeAcitvity extends AppCompatActivity implements View.OnClickListener, UnifiedBannerADListener
{
	/**
	 * Intent extra keys: TITLE carries the article title, which also serves as the push id in
	 * server requests, and LINK carries the download address, which is kept in mstr_SubType.
	 */
	private static final String TITLE = "TITLE";
	private static final String LINK = "LINK";
	/**
	 * Message codes for work started here. They share one switch in WebContributeHandler with the
	 * R.integer download codes, so every value must stay distinct from those ids.
	 */
	private static final int MSG_SEND_OK = 1315;
	private static final int MSG_SEND_NOK = 1317;
	private static final int MSG_COMMENT_OK = 6868;
	private static final int MSG_COMMENT_NOK = 6767;
	private static final int MSG_ZAN_OK = 9898;
	private static final int MSG_ZAN_NOK = 9797;

	/**
	 * Button ids in the font-size dialog, ordered smallest to largest. A button's position here is
	 * the index into CacheInfoMgr.FontSizeArr and is the value saved in preferences, so reordering
	 * changes what a stored setting means.
	 */
	private static final int[] BTN_FONTSIZE_ID = {R.id.btn_minsize, R.id.btn_smallsize, R.id.btn_middlesize, R.id.btn_bigsize, R.id.btn_maxsize,};

	/**
	 * Id given to a comment that was added locally after a successful post and has no server id
	 * yet; procDelComment checks for it to pick which pushtitle value it sends.
	 */
	static final String CMT_ID_ZERO = "0";
	private ScrollView scrollview_text;
	private TextView tv_comment;
	private TextView tv_comment_title;
	/**
	 * Author id taken from the article header by getHtmlFileContent. It stays empty until the
	 * article arrives, so comment menus opened earlier take the non-author path.
	 */
	private String mstr_AuthorUid = "";
	private String mstr_CacheArtical;
	private String mstr_SystemPath;
	private TextView mtv_htmlView;
	private String mstr_Title;
	private String mstr_SubType;
	private ImageButton mbtn_back;
	private Button mbtn_store;
	private Button btn_share;
	private Button btn_discuss_push;
	private Button btn_author;
	private EditText edt_discuss_content;
	private Button btn_to_comment;
	private TextView mtv_title;
	private TextView tv_tipyc;
	private Button btn_zan;
	private ImageButton ibtn_zan;
	private View focus;
	private View layout_capture;

	/**
	 * Separator used in server text. In the comment response it ends the header and each record;
	 * in the article body formatFileContent turns each one into a paragraph break.
	 */
	static final String DATA_FLIT_KEY = "<br>";
	/**
	 * Comment rows shared by reference with CommentContainer; each map has the keys username, id
	 * and comment. Any change to the list must be followed by cmtContainer.notifyDataSetChanged().
	 */
	private ArrayList<HashMap<String, String>> marr_ItemList;
	private CommentContainer cmtContainer;
	private LinearLayout webViewContainer;
	private LinearLayout lay_zan;
	private Button btn_pushwrite;
	private Button btn_fontsize;
	private LinearLayout layout_funcs;
	/**
	 * Whether the current user has liked this article, as recorded in the local DB. refreshZanUI
	 * rereads it, so after a call to refreshZanUI it matches the DB.
	 */
	private boolean mb_haveZan;
	private ViewGroup bannerContainer;
	private UnifiedBannerView bv;

	/**
	 * Created in onCreate before the article download starts. Background threads check it for null
	 * before posting.
	 */
	private Handler mh_ProcMessage;
	/**
	 * Time the article was opened; onDestroy uses it to decide the reading reward.
	 */
	private long lstartReadTime;
	/**
	 * Cleared first thing in onDestroy so the handler drops replies that arrive after the screen
	 * is gone.
	 */
	private boolean mb_isActivityRun;
	private TTAdNative mTTAdNative;
	private TTNativeExpressAd mTTAd;
	private ArrayAdapter<String> mAdapter;
	private String[] mStringArray;

	/**
	 * Set from the "goodnum" field of an article header by refreshGoodNumAndGetContent; "0" until
	 * then.
	 */
	private String mstr_GoodNum = "0";

	private static int LOAD_OK = 1;
	private static int LOAD_FAIL = 0;


  	/**
  	 * Cleans the article body for display. Full-width spaces (U+3000) and no-break spaces (U+00A0)
  	 * become plain spaces and the text is trimmed. Each "<br>" becomes CRLF plus a four-space
  	 * indent, and four spaces are put before the first paragraph. Example: "A<br>B" gives "
  	 * A\r\n    B". A null input gives "".
  	 */
  	private String formatFileContent(String strFileContent)
	{
		if(strFileContent == null)
			return "";

		String format_Content = null;
		format_Content = strFileContent.replaceAll("\u3000", " ").trim();
		format_Content = format_Content.replaceAll("\u3000", " ").trim();
		format_Content = format_Content.replaceAll("\u00a0", " ").trim();
		// replaceAll treats its pattern as a regex, but "<br>" has no special characters, so it
		// matches literally.
		format_Content = format_Content.replaceAll(DATA_FLIT_KEY, "\r\n    ");
		return "    " + format_Content;
	}

	/**
	 * The order of steps matters. init binds views before showContent writes the title. The
	 * handler and the run flag are set before the download thread starts, so its reply is
	 * delivered and not dropped.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contribute_show);

		init();
		mb_isActivityRun = true;
		mh_ProcMessage = new WebContributeHandler(this);
		showContent();
		// The reading timer starts after the load request has been issued, not after the article
		// is shown.
		lstartReadTime = System.currentTimeMillis();
		CacheInfoMgr.Instance().addReadTimes();
		// Must be looked up before showAdvertisement, because both ad paths add their views to
		// this container.
		bannerContainer = (ViewGroup) this.findViewById(R.id.bannerContainer);
		showAdvertisement();
	}

	/**
	 * Shows a banner only when CacheInfoMgr reports an ad type of 2 or more. The CSJ banner is
	 * tried first when AdMgrHelper allows it, and GDT is used when CSJ is disabled or cannot
	 * start. "Start" here means only that the request was issued; a later CSJ load error does not
	 * fall back to GDT.
	 */
	private void showAdvertisement()
	{
		int nCanShowAD = CacheInfoMgr.Instance().getAdverseType();
		if (nCanShowAD >= 2)
		{
			boolean isCSJEnable = AdMgrHelper.canShowCSJBannerAd(this, false);
			if (isCSJEnable)
			{
				boolean bisCSJShowOk = tryshowCSJAdvertisement();
				if (!bisCSJShowOk)
					showGDTAdvertisement();
			} else
				showGDTAdvertisement();
		}
	}

	/**
	 * Returns true when a non-empty CSJ banner id exists and a TTAdNative could be created (reused
	 * once created). The ad itself loads asynchronously, so true does not mean an ad is shown.
	 */
	private boolean tryshowCSJAdvertisement()
	{
		boolean bisCSJShowOK = false;
		String csjBannerID = AdMgrHelper.getCSJBannerId(this);
		if(csjBannerID != null && csjBannerID.length() > 0)
		{
			if (mTTAdNative == null)
				mTTAdNative = TTAdManagerHolder.get(this).createAdNative(this);
			bisCSJShowOK = mTTAdNative != null;
			if (bisCSJShowOK)
				showCSJAdvertisement(csjBannerID);
		}

		return bisCSJShowOK;
	}

	/**
	 * Requests one banner express ad with an accepted size of 600×50. On load it keeps the first
	 * ad, sets a 30-second (30 * 1000 ms) slide interval, binds the listeners and renders. The
	 * view goes into the container only in onRenderSuccess.
	 */
	private void showCSJAdvertisement(String codeid)
	{
		if(mTTAdNative != null)
		{
			// Clears the container first so a previous banner does not stay visible while the new
			// one loads.
			bannerContainer.removeAllViews();
			AdSlot adSlot = new AdSlot.Builder()
					.setCodeId(codeid)
					.setSupportDeepLink(true)
					.setNativeAdType(AdSlot.TYPE_BANNER)
					.setAdCount(1)
					.setExpressViewAcceptedSize(600f, 50f)
					.build();

			mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener()
			{
				@Override
				public void onError(int i, String s)
				{
					showToast("load error : " + i + ", " + s);
					bannerContainer.removeAllViews();
				}

				@Override
				public void onNativeExpressAdLoad(List<TTNativeExpressAd> list)
				{
					// An empty or null result leaves the container empty; no fallback is tried.
					if (list == null || list.size() == 0)
						return;
					// The ad is kept in mTTAd so onDestroy can destroy it.
					mTTAd = list.get(0);
					mTTAd.setSlideIntervalTime(30 * 1000);
					bindBannerAdListener(mTTAd);
					mTTAd.render();
				}
			});
		}
	}

	/**
	 * Attaches listeners to a loaded CSJ ad. Most events are only logged through showToast, but
	 * render success replaces the container's contents with the rendered view. A download listener
	 * is attached only to ads whose interaction type is a download.
	 */
	private void bindBannerAdListener(TTNativeExpressAd ad)
	{
		ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener()
		{
			@Override
			public void onAdClicked(View view, int type)
			{
				showToast("\u5e7f\u544a\u88ab\u70b9\u51fb");
			}

			@Override
			public void onAdShow(View view, int type)
			{
				showToast("\u5e7f\u544a\u5c55\u793a");
			}

			@Override
			public void onRenderFail(View view, String msg, int code)
			{
				showToast(msg + " code:" + code);
			}

			@Override
			public void onRenderSuccess(View view, float width, float height)
			{
				showToast("\u6e32\u67d3\u6210\u529f");
				bannerContainer.removeAllViews();
				bannerContainer.addView(view);
			}
		});

		if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD)
			return;

		ad.setDownloadListener(new TTAppDownloadListener()
		{
			@Override
			public void onIdle()
			{
				showToast("\u70b9\u51fb\u5f00\u59cb\u4e0b\u8f7d");
			}

			@Override
			public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName)
			{
			}

			@Override
			public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName)
			{
				showToast("\u4e0b\u8f7d\u6682\u505c\uff0c\u70b9\u51fb\u7ee7\u7eed");
			}

			@Override
			public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName)
			{
				showToast("\u4e0b\u8f7d\u5931\u8d25\uff0c\u70b9\u51fb\u91cd\u65b0\u4e0b\u8f7d");
			}

			@Override
			public void onInstalled(String fileName, String appName)
			{
				showToast("\u5b89\u88c5\u5b8c\u6210\uff0c\u70b9\u51fb\u56fe\u7247\u6253\u5f00");
			}

			@Override
			public void onDownloadFinished(long totalBytes, String fileName, String appName)
			{
				showToast("\u70b9\u51fb\u5b89\u88c5");
			}
		});
	}

	/**
	 * Despite its name, this only writes to logcat; nothing appears on screen.
	 */
	private void showToast(String message)
	{
		Log.i("zlq-CSJ-", message);
	}

	/**
	 * Loads a GDT banner only when both the app id and the banner id from CacheInfoMgr are
	 * non-empty. getBanner first swaps in a fresh banner view.
	 */
	private void showGDTAdvertisement()
	{
		String appid = CacheInfoMgr.Instance().getAdAppID(this);
		String bannerid = CacheInfoMgr.Instance().getAdBannerID(this);
		if(appid == null || appid.length() <= 0 || bannerid == null || bannerid.length() <= 0)
			return;
		UnifiedBannerView banner = this.getBanner();
		banner.loadAD();
		Log.i("AD_DEMO", "\u8c03\u7528loadAD");
	}

	/**
	 * Destroys and removes any previous banner before creating a new one, so only one
	 * UnifiedBannerView is live at a time. This activity is the listener for the new banner.
	 */
	private UnifiedBannerView getBanner()
	{
		String appid = CacheInfoMgr.Instance().getAdAppID(this);
		String bannerid = CacheInfoMgr.Instance().getAdBannerID(this);
		if(bv != null)
		{
			bannerContainer.removeView(bv);
			bv.destroy();
		}
		bv = new UnifiedBannerView(this, bannerid, this);
		bannerContainer.addView(bv, getUnifiedBannerLayoutParams());
		return bv;
	}

	/**
	 * The banner keeps a 6.4:1 ratio across the full screen width. Example: a 1080 px wide screen
	 * gives 1080 / 6.4 = 168.75, rounded to 169 px high.
	 */
	private FrameLayout.LayoutParams getUnifiedBannerLayoutParams()
	{
		Point screenSize = new Point();
		getWindowManager().getDefaultDisplay().getSize(screenSize);
		return new FrameLayout.LayoutParams(screenSize.x, Math.round(screenSize.x / 6.4f));
	}

	/**
	 * No ad available: the banner view stays in the layout but is hidden.
	 */
	public void onNoAD(AdError error)
	{
		Log.i("GDT-",String.format("onNoAD, error code: %d, error msg: %s", error.getErrorCode(), error.getErrorMsg()));
		if(bv != null)
			bv.setVisibility(View.GONE);
	}

	/**
	 * Makes the banner visible again when an ad arrives, which undoes an earlier onNoAD hide.
	 */
	public void onADReceive()
	{
		Log.i("GDT-Banner", "onADReceive");
		if(bv != null)
			bv.setVisibility(View.VISIBLE);
	}

	public void onADExposure()
	{
		Log.i("GDT-Banner", "onADExposure");
	}

	/**
	 * After a close the banner is destroyed and bv is nulled, so onDestroy and getBanner skip
	 * destroying it again.
	 */
	public void onADClosed()
	{
		Log.i("GDT-Banner", "onADClosed");
		if(bv != null)
		{
			bannerContainer.removeAllViews();
			bv.destroy();
			bv = null;
		}
	}

	public void onADClicked()
	{
		Log.i("GDT-Banner", "onADClicked " );
	}

	public void onADLeftApplication()
	{
		Log.i("GDT-Banner", "onADLeftApplication");
	}

	/**
	 * Binds every view this activity uses, applies the saved font size, registers this activity as
	 * the click listener and wires the comment list to CommentContainer. It must run before any
	 * method that touches these fields.
	 */
	private void init()
	{
		focus = findViewById(R.id.focus_contribute);
		layout_capture = findViewById(R.id.layout_capture);

		tv_comment = (TextView)findViewById(R.id.tv_comment);
		tv_comment_title = (TextView) findViewById(R.id.tv_comment_title);
		mstr_CacheArtical = "myartical.txt";
		// Path resolved by CacheInfoMgr for the cache file name above.
		mstr_SystemPath = CacheInfoMgr.Instance().getSystemDBPath(this, mstr_CacheArtical);

		mtv_htmlView = (TextView)findViewById(R.id.tv_htmlview);
		// A very high line limit so long articles are not cut off.
		mtv_htmlView.setMaxLines(9999);
		tv_tipyc = (TextView)findViewById(R.id.tv_tipyc);
		lay_zan = (LinearLayout)findViewById(R.id.lay_zan);
		btn_zan = (Button)findViewById(R.id.btn_zan);
		ibtn_zan = (ImageButton)findViewById(R.id.ibtn_zan);
		layout_funcs = (LinearLayout)findViewById(R.id.layout_funcs);

		mbtn_back = (ImageButton)findViewById(R.id.btn_back);
		mbtn_store = (Button)findViewById(R.id.btn_store);
		btn_share = (Button)findViewById(R.id.btn_share);
		btn_author = (Button)findViewById(R.id.btn_author);
		// The author button is forced visible whatever the layout declares.
		btn_author.setVisibility(View.VISIBLE);
		mtv_title = (TextView)findViewById(R.id.tv_TitleInfo);

		btn_discuss_push = (Button)findViewById(R.id.btn_discuss_push);
		edt_discuss_content = (EditText)findViewById(R.id.edt_discuss_content);
		webViewContainer = (LinearLayout)findViewById(R.id.discuss_web_container);
		scrollview_text = (ScrollView)findViewById(R.id.scrollview_text);
		btn_to_comment = (Button)findViewById(R.id.btn_to_comment);
		btn_fontsize = (Button)findViewById(R.id.btn_fontsize);
		btn_pushwrite = (Button)findViewById(R.id.btn_pushwrite);

		// Needs mtv_htmlView and mtv_title, so it has to stay after those lookups.
		init_FontSize();

		mbtn_back.setOnClickListener(this);
		mbtn_store.setOnClickListener(this);
		btn_discuss_push.setOnClickListener(this);
		btn_share.setOnClickListener(this);
		btn_author.setOnClickListener(this);
		btn_zan.setOnClickListener(this);
		ibtn_zan.setOnClickListener(this);
		btn_to_comment.setOnClickListener(this);
		btn_fontsize.setOnClickListener(this);
		btn_pushwrite.setOnClickListener(this);

		// The list is created before the container because the container keeps this same
		// reference; replacing the list object later would disconnect it from the display.
		marr_ItemList = new ArrayList<>();
		cmtContainer = new CommentContainer(this, webViewContainer, marr_ItemList);
		cmtContainer.setOnItemClickListener(new CommentContainer.OnItemClickListener()
		{
			@Override
			public void onClick(final int index)
			{
				procCommentItemClick(index);
			}
		});
	}

	/**
	 * Picks the comment menu by role. The article's author (a non-empty mstr_AuthorUid equal to
	 * the local user id) gets the author menu; everyone else gets the reader menu.
	 */
	private void procCommentItemClick(final int index)
	{
		String mstrUserState = getLocalUserId();
		if(mstr_AuthorUid != null && mstr_AuthorUid.length() > 0 && mstr_AuthorUid.equals(mstrUserState))
			procSelfWriteComment(index, mstrUserState);
		else
			procOtherWriteComment(index, mstrUserState);
	}

	/**
	 * Menu for the article's author. For the author's own comment, or one with an empty username,
	 * it offers delete only; for another user's comment it offers delete and view commenter. The
	 * menu text previews the comment: one longer than 8 characters is cut to its first 7 plus
	 * "...", so a 9-character comment shows 7 characters and "...", while an 8-character one shows
	 * in full.
	 */
	private void procSelfWriteComment(final int index, String mstrUserState)
	{
		if(marr_ItemList == null || index < 0 || index >= marr_ItemList.size() || mstrUserState == null)
			return;
		HashMap<String, String> hm_xh_mc = marr_ItemList.get(index);
		if(hm_xh_mc == null)
			return;
		final String listUserName = hm_xh_mc.get("username");
		String commentData = hm_xh_mc.get("comment");
		if(commentData.length() > 8)
			commentData = commentData.substring(0, 7) + "...";

		try
		{
			if(listUserName.equals(mstrUserState) || listUserName.length() <= 0)
			{
				new AlertView.Builder().setContext(this).setStyle(AlertView.Style.ActionSheet).setTitle(null)
						.setMessage(commentData)
						.setCancelText("\u53d6\u6d88")
						.setDestructive("\u5220\u9664\u8bc4\u8bba")
						.setOthers(null)
						.setOnItemClickListener(new OnItemClickListener()
						{
							@Override
							public void onItemClick(Object o, int position)
							{
								// Position 0 is the first destructive entry (delete). Deletion
								// still goes through a second confirmation dialog before
								// procDelComment runs.
								if (position == 0)
								{
									new AlertDialog.Builder(WebContributeAcitvity.this).setTitle("\u6e29\u99a8\u63d0\u793a").setMessage("\u4eb2\uff0c\u8bf7\u95ee\u60a8\u786e\u5b9a\u8981\u5220\u9664\u5f53\u524d\u8bc4\u8bba\u5417\uff1f").setNegativeButton("\u4e0d\u5220\u9664", null)
											.setPositiveButton("\u786e\u5b9a\u5220\u9664", new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													procDelComment(index);
												}
											}).show();
								}
							}
						}).build().show();
			} else
			{
				new AlertView.Builder().setContext(this).setStyle(AlertView.Style.ActionSheet).setTitle(null)
						.setMessage(commentData)
						.setCancelText("\u53d6\u6d88")
						.setDestructive("\u5220\u9664\u8bc4\u8bba", "\u67e5\u770b\u8bc4\u8bba\u4eba")
						.setOthers(null)
						.setOnItemClickListener(new OnItemClickListener()
						{
							@Override
							public void onItemClick(Object o, int position)
							{
								// Positions follow the order of the setDestructive arguments: 0
								// deletes, 1 opens the commenter's profile.
								switch (position)
								{
									case 0:
										new AlertDialog.Builder(WebContributeAcitvity.this).setTitle("\u6e29\u99a8\u63d0\u793a").setMessage("\u4eb2\uff0c\u8bf7\u95ee\u60a8\u786e\u5b9a\u8981\u5220\u9664\u5f53\u524d\u8bc4\u8bba\u5417\uff1f").setNegativeButton("\u4e0d\u5220\u9664", null)
												.setPositiveButton("\u786e\u5b9a\u5220\u9664", new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														procDelComment(index);
													}
												}).show();
										break;
									case 1:
										// TopUserInfoActivity receives a Bundle under the extra
										// "userid". Only the userid field is filled; every other
										// field is an empty string.
										Bundle bundle_Param = new Bundle();
										bundle_Param.putString("userid", listUserName);
										bundle_Param.putString("username", "");
										bundle_Param.putString("score", "");
										bundle_Param.putString("asknum", "");
										bundle_Param.putString("grade", "");
										bundle_Param.putString("answernum", "");
										bundle_Param.putString("connum", "");
										bundle_Param.putString("fansnum", "");
										bundle_Param.putString("imgurl", "");
										Intent in = new Intent(WebContributeAcitvity.this, TopUserInfoActivity.class);
										in.putExtra("userid", bundle_Param);
										startActivity(in);
										break;
								}
							}
						}).build().show();
			}
		} catch (Exception ee)
		{
			ee.printStackTrace();
		}
	}

	/**
	 * Menu for readers who are not the author. The reader's own comment can be deleted, and
	 * another user's comment with a non-empty username can open that user's profile. A comment
	 * with an empty username that is not the reader's own opens no menu.
	 */
	private void procOtherWriteComment(final int index, String mstrUserState)
	{
		if(marr_ItemList == null || index < 0 || index >= marr_ItemList.size() || mstrUserState == null)
			return;
		HashMap<String, String> hm_xh_mc = marr_ItemList.get(index);
		if(hm_xh_mc == null)
			return;
		final String listUserName = hm_xh_mc.get("username");
		String commentData = hm_xh_mc.get("comment");
		if(commentData.length() > 8)
			commentData = commentData.substring(0, 7) + "...";

		try
		{
			if(mstrUserState.equals(listUserName))
			{
				new AlertView.Builder().setContext(this).setStyle(AlertView.Style.ActionSheet).setTitle(null)
						.setMessage(commentData)
						.setCancelText("\u53d6\u6d88")
						.setDestructive("\u5220\u9664\u8bc4\u8bba")
						.setOthers(null)
						.setOnItemClickListener(new OnItemClickListener()
						{
							@Override
							public void onItemClick(Object o, int position)
							{
								if (position == 0)
								{
									new AlertDialog.Builder(WebContributeAcitvity.this).setTitle("\u6e29\u99a8\u63d0\u793a").setMessage("\u4eb2\uff0c\u8bf7\u95ee\u60a8\u786e\u5b9a\u8981\u5220\u9664\u5f53\u524d\u8bc4\u8bba\u5417\uff1f").setNegativeButton("\u4e0d\u5220\u9664", null)
											.setPositiveButton("\u786e\u5b9a\u5220\u9664", new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													procDelComment(index);
												}
											}).show();
								}
							}
						}).build().show();
			} else if(listUserName.length() > 0)
			{
				new AlertView.Builder().setContext(this).setStyle(AlertView.Style.ActionSheet).setTitle(null)
						.setMessage(commentData)
						.setCancelText("\u53d6\u6d88")
						.setDestructive("\u67e5\u770b\u8bc4\u8bba\u4eba")
						.setOthers(null)
						.setOnItemClickListener(new OnItemClickListener()
						{
							@Override
							public void onItemClick(Object o, int position)
							{
								if (position == 0)
								{
									Bundle bundle_Param = new Bundle();
									bundle_Param.putString("userid", listUserName);
									bundle_Param.putString("username", "");
									bundle_Param.putString("score", "");
									bundle_Param.putString("asknum", "");
									bundle_Param.putString("grade", "");
									bundle_Param.putString("answernum", "");
									bundle_Param.putString("connum", "");
									bundle_Param.putString("fansnum", "");
									bundle_Param.putString("imgurl", "");
									Intent in = new Intent(WebContributeAcitvity.this, TopUserInfoActivity.class);
									in.putExtra("userid", bundle_Param);
									startActivity(in);
								}
							}
						}).build().show();
			}
		} catch (Exception ee)
		{
			ee.printStackTrace();
		}
	}

	/**
	 * Asks the server to delete a comment with a fire-and-forget GET to del_comment_asp and
	 * removes the row locally at once, whatever the server answers. The query is ?id=<comment id>.
	 * For a locally added comment (id "0") it adds &pushtitle=<local user id>; otherwise, when the
	 * article has an author, it adds &pushtitle=<title>. Example: id "35" on an authored article
	 * titled T gives "...?id=35&pushtitle=T".
	 */
	private void procDelComment(int index)
	{
		if(marr_ItemList == null || index < 0 || index >= marr_ItemList.size())
			return;
		HashMap<String, String> hm_xh_mc = marr_ItemList.get(index);
		if(hm_xh_mc == null)
			return;
		String commentid = hm_xh_mc.get("id");
		StringBuilder strB = new StringBuilder(getResources().getString(R.string.del_comment_asp));
		strB.append("?id=");
		strB.append(commentid);
		if(commentid.equals(CMT_ID_ZERO))
		{
			strB.append("&pushtitle=");
			strB.append(getLocalUserId());
		} else if(mstr_AuthorUid != null && mstr_AuthorUid.length() > 0)
		{
			strB.append("&pushtitle=");
			strB.append(mstr_Title);
		}
		Only_Proc_Link(strB.toString());
		// The local row goes only after the request thread has been started; both happen in the
		// same UI-thread call.
		marr_ItemList.remove(index);
		cmtContainer.notifyDataSetChanged();
	}

	/**
	 * Parses the comment response. An optional header carries "zannum" and is cut off at the first
	 * "<br>". Each record after it must end in "<br>", and CacheInfoMgr.getValueByKey reads its
	 * username, id and comment. Text after the last separator is ignored. Example: "H<br>R1<br>R2"
	 * with zannum in H gives a like count from H and one row for R1, because R2 has no closing
	 * separator. Null or empty input returns without showing the comment area.
	 */
	private void showCommentList(String result)
	{
		int nPos_delimiter;
		if (result == null || result.length() <= 0)
			return;
		ShowFormatCommentUI();
		String strZanNum = CacheInfoMgr.getValueByKey(result, "zannum");
		// When there is no zannum field the header is not stripped, so the first segment is parsed
		// as a comment record, and the count shows 0.
		if(strZanNum.length() > 0)
		{
			nPos_delimiter = result.indexOf(DATA_FLIT_KEY);
			if (nPos_delimiter >= 0)
				result = result.substring(nPos_delimiter + DATA_FLIT_KEY.length());
		} else
			strZanNum = "0";
		refreshZanUI(strZanNum);
		// Clears old rows so a refresh replaces the list and does not append to it.
		marr_ItemList.clear();

		String item_data;
		nPos_delimiter = result.indexOf(DATA_FLIT_KEY);
		while (nPos_delimiter >= 0 && result.length() > 0)
		{
			item_data = result.substring(0, nPos_delimiter);
			result = result.substring(nPos_delimiter + DATA_FLIT_KEY.length());

			HashMap<String, String> hm_xh_mc = new HashMap<>();
			String strUserName = CacheInfoMgr.getValueByKey(item_data, "username").trim();
			String commentID = CacheInfoMgr.getValueByKey(item_data, "id").trim();
			String commentData = CacheInfoMgr.getValueByKey(item_data, "comment").trim();
			hm_xh_mc.put("username", strUserName);
			hm_xh_mc.put("id", commentID);
			hm_xh_mc.put("comment", commentData);
			marr_ItemList.add(hm_xh_mc);
			nPos_delimiter = result.indexOf(DATA_FLIT_KEY);
		}

		cmtContainer.notifyDataSetChanged();
	}

	/**
	 * Reveals the like and comment sections. If the can_send_score preference contains "T", it
	 * shows a button that opens CommentActivity and hides the inline editor; otherwise the inline
	 * editor and its send button are shown.
	 */
	private void ShowFormatCommentUI()
	{
		lay_zan.setVisibility(View.VISIBLE);
		tv_comment_title.setVisibility(View.VISIBLE);
		tv_comment.setVisibility(View.VISIBLE);

		SharedPreferences mSp_SendSoure = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
		String strCanSoure = mSp_SendSoure.getString(getResources().getString(R.string.can_send_score), "");
		if(strCanSoure.contains("T"))
		{
			btn_to_comment.setVisibility(View.VISIBLE);
			edt_discuss_content.setVisibility(View.INVISIBLE);
			btn_discuss_push.setVisibility(View.INVISIBLE);
		} else
		{
			btn_to_comment.setVisibility(View.INVISIBLE);
			edt_discuss_content.setVisibility(View.VISIBLE);
			btn_discuss_push.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies the saved font-size index (default 2, the middle entry of BTN_FONTSIZE_ID) to both
	 * the body and the title.
	 */
	private void init_FontSize()
	{
		SharedPreferences mSp_SendSoure = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
		int nCurMode = mSp_SendSoure.getInt(getResources().getString(R.string.font_size), 2);
		if(nCurMode < 0 || nCurMode > CacheInfoMgr.FontSizeArr.length)
			nCurMode = 2;
		mtv_htmlView.setTextSize(CacheInfoMgr.FontSizeArr[nCurMode]);
		mtv_title.setTextSize(CacheInfoMgr.FontSizeArr[nCurMode]);
	}

	/**
	 * Shows a popup menu whose copy entry puts the whole article text on the clipboard as plain
	 * text.
	 */
	private void showPopMenu(final View bv)
	{
		PopupMenu popup = new PopupMenu(this, bv);
		MenuInflater menuInflater = popup.getMenuInflater();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				switch (item.getItemId())
				{
					case R.id.menu_copy:
						ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText(null, mtv_htmlView.getText());
						clipboard.setPrimaryClip(clip);
						return true;
				}
				return false;
			}
		});

		menuInflater.inflate(R.menu.popmenu, popup.getMenu());
		popup.show();
	}

	/**
	 * Reads the author id from the raw article with the key "username" and returns the text after
	 * the first ';'. A null input is treated as two spaces. If the reader is the author, the body
	 * text is made selectable. Otherwise, if the title contains a fixed marker string, selection
	 * is turned off and the push-write button is shown.
	 */
	private String getHtmlFileContent(String strData)
	{
		String relega = "  ";
		if(strData != null)
			relega = strData;

		// The part before the first ';' is a header holding the author id
		int nFirstPos_Split;
		nFirstPos_Split = relega.indexOf(";");
		mstr_AuthorUid = CacheInfoMgr.getValueByKey(relega, "username");
		if(nFirstPos_Split >= 0)
		{
			nFirstPos_Split = nFirstPos_Split + 1;
			// When ';' is the last character nothing follows it, so the whole string, header
			// included, is returned.
			if(nFirstPos_Split < relega.length())
				relega = relega.substring(nFirstPos_Split);
		}

		String strUser = getLocalUserId();
		// mstr_AuthorUid is set here before any comment menu, like upload or author button reads
		// it, because the handler calls this method first.
		if(mstr_AuthorUid != null && mstr_AuthorUid.equals(strUser))
		{
			mtv_htmlView.setTextIsSelectable(true);
		} else if(mtv_title != null && mtv_title.getText().toString().contains("\u539f\u521b"))
		{
			mtv_htmlView.setTextIsSelectable(false);
			btn_pushwrite.setVisibility(View.VISIBLE);
		}

		return relega;
	}

	/**
	 * Reads the title and link extras, shows the title and, for titles containing the marker
	 * string, a fixed notice, then starts the article download. The favourite button label comes
	 * from the local DB under the key title + "+" + link.
	 */
	private void showContent()
	{
		Intent i = getIntent();
		mstr_Title = i.getStringExtra(TITLE);
		mstr_SubType = i.getStringExtra(LINK);
		mtv_title.setText(mstr_Title);
		// The title extra is dereferenced here, so the activity relies on TITLE being supplied.
		if(mstr_Title.contains("\u539f\u521b"))
		{
			tv_tipyc.setText("\u539f\u521b\u4f5c\u54c1\uff0c\u7248\u6743\u5f52\u4f5c\u8005\u6240\u6709\uff01\u672a\u7ecf\u5141\u8bb8\u4e0d\u53ef\u8f6c\u8f7d\uff01");
			tv_tipyc.setVisibility(View.VISIBLE);
		}

		try
		{
			// UTF-8 is a charset every Java platform must support, so this encode does not throw
			// and the download below is always started.
			String strPushid = URLEncoder.encode(mstr_Title, "UTF-8");

			LoadArticalFromServer(mstr_SubType);

		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		// Same "title+link" key that onClick_store adds and removes.
		if(CacheInfoMgr.Instance().isStoreArticalValidinDB(this, mstr_Title + "+" + mstr_SubType))
			mbtn_store.setText("\u5df2\u6536\u85cf");
	}


	/**
	 * Downloads the article text; the R.integer resource ids act as the success and failure
	 * message codes the handler switches on.
	 */
	private void LoadArticalFromServer(String strAddress)
	{
		DownLoad_Link_String(strAddress, R.integer.DNLOAD_ARTICAL_OK, R.integer.DNLOAD_ARTICAL_NOK);
	}

	/**
	 * Routes each registered click by view id. The tv_htmlview branch toggles the function bar
	 * between visible and gone.
	 */
	public void onClick(View p_v)
	{
		int nID = p_v.getId();
		if(nID == R.id.btn_back)
			finish();
		else if(nID == R.id.btn_store)
			onClick_store();
		else if (nID == R.id.btn_discuss_push)
			onClick_PushComment();
		else if (nID == R.id.btn_to_comment)
			onClick_ToComment();
		else if (nID == R.id.btn_share)
			onClick_Share();
		else if (nID == R.id.btn_author)
			onClick_Author();
		else if(nID == R.id.btn_zan || nID == R.id.ibtn_zan)
			onClick_Zan();
		else if(nID == R.id.tv_htmlview)
		{
			if(layout_funcs.getVisibility() == View.VISIBLE)
				layout_funcs.setVisibility(View.GONE);
			else
				layout_funcs.setVisibility(View.VISIBLE);

		} else if(nID == R.id.btn_fontsize)
			procFontSizeSelect();
		else if(nID == R.id.btn_pushwrite)
			doPushWrite();
	}

	/**
	 * Opens ContributeActivity only for registered users; canContribute shows the register prompt
	 * otherwise.
	 */
	private void doPushWrite()
	{
		boolean bIsOK = canContribute();
		if(bIsOK)
		{
			Intent in = new Intent(this, ContributeActivity.class);
			startActivity(in);
		}
	}

	/**
	 * A user counts as registered when the net_name preference is non-empty. Otherwise a dialog
	 * offers registration; its negative button opens RegUserActivity and the positive one only
	 * closes the dialog.
	 */
	private boolean canContribute()
	{
		SharedPreferences mSp_SendSoure = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
		String strCanSoure = mSp_SendSoure.getString(getResources().getString(R.string.net_name), null);
		boolean bIsOK = false;
		if(strCanSoure != null && strCanSoure.length() > 0)
			bIsOK = true;
		else
		{
			new AlertDialog.Builder(this).setTitle("\u6e29\u99a8\u63d0\u793a").setMessage("\u9700\u8981\u6ce8\u518c\u7528\u6237\u624d\u53ef\u4ee5\u53d1\u8868\u4f5c\u6587\uff01")
					.setNegativeButton("\u53bb\u6ce8\u518c", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Intent in = new Intent(WebContributeAcitvity.this, RegUserActivity.class);
							WebContributeAcitvity.this.startActivity(in);
						}
					}).setPositiveButton("\u53d6\u6d88", null).show();
		}
		return bIsOK;
	}

	/**
	 * Opens a top-aligned dialog with the five size buttons. A click looks up the button's index,
	 * applies that size to body and title and saves the index with apply(); any other click only
	 * dismisses the dialog. After showing, it highlights the button for the saved index (default
	 * 2).
	 */
	private void procFontSizeSelect()
	{
		DialogPlus dlg_jcdr = DialogPlus.newDialog(this)
				.setContentHolder(new ViewHolder(R.layout.dlg_fontsizeselect))
				.setGravity(Gravity.TOP)
				.setContentBackgroundResource(R.drawable.bg_round_bottom)
				.setOnClickListener(new com.orhanobut.dialogplus.OnClickListener()
				{
					@Override
					public void onClick(DialogPlus dialog, View view)
					{
						int nID = view.getId();
						int currentFontSize;
						// Loop with an empty body: it stops at the matching index or at
						// BTN_FONTSIZE_ID.length when the view is not a size button, and the check
						// below rejects the latter.
						for(currentFontSize = 0; currentFontSize < BTN_FONTSIZE_ID.length && nID != BTN_FONTSIZE_ID[currentFontSize]; ++currentFontSize);
						if(currentFontSize >= 0 && currentFontSize < BTN_FONTSIZE_ID.length)
						{
							mtv_htmlView.setTextSize(CacheInfoMgr.FontSizeArr[currentFontSize]);
							mtv_title.setTextSize(CacheInfoMgr.FontSizeArr[currentFontSize]);
							String strFileName = getResources().getString(R.string.config_file);
							String strFieldName = getResources().getString(R.string.font_size);
							SharedPreferences mSp_Param = getSharedPreferences(strFileName, MODE_PRIVATE);

							SharedPreferences.Editor edit = mSp_Param.edit();
							edit.putInt(strFieldName, currentFontSize);
							edit.apply();
						}
						dialog.dismiss();
					}
				}).create();

		dlg_jcdr.show();

		View view = dlg_jcdr.getHolderView();
		SharedPreferences mSp_SendSoure = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
		int nCurMode = mSp_SendSoure.getInt(getResources().getString(R.string.font_size), 2);
		if(nCurMode < 0 || nCurMode > CacheInfoMgr.FontSizeArr.length)
			nCurMode = 2;
		int nID = BTN_FONTSIZE_ID[nCurMode];
		Button btn_option = view.findViewById(nID);
		btn_option.setBackgroundResource(R.drawable.buttonstyle_sel);
	}

	/**
	 * Hands the title (extra FILE) and author id (extra DIR) to CommentActivity with request code
	 * 100. onActivityResult only calls super, so coming back does not reload the comment list.
	 */
	private void onClick_ToComment()
	{
		String strTitle = mtv_title.getText().toString();
		Intent in = new Intent(this, CommentActivity.class);
		in.putExtra("FILE", strTitle);
		in.putExtra("DIR", mstr_AuthorUid);
		startActivityForResult(in, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Toggles the local like and updates the shown count without asking the server. The current
	 * button text is parsed, defaulting to 0 for blank or non-numeric text; a like adds 1 and an
	 * unlike subtracts 1, clamped at 0. Example: text "5" while already liked gives "4" and an
	 * unliked icon. The like is reported to the server only when the author id contains "ZWB".
	 */
	private void onClick_Zan()
	{
		int nBeforZanNum = 0;
		String strTitle = mtv_title.getText().toString();
		String strOldZanNum = btn_zan.getText().toString();
		if(strOldZanNum == null || strOldZanNum.trim().length() <= 0)
			strOldZanNum = "0";
		if(CacheInfoMgr.isNumeric(strOldZanNum))
			nBeforZanNum = CacheInfoMgr.parse2Int(strOldZanNum);

		if(mb_haveZan)
		{
			ibtn_zan.setImageResource(R.drawable.zan);
			CacheInfoMgr.Instance().removeGoodArticalfromDB(this, strTitle);

			nBeforZanNum -= 1;
			if(nBeforZanNum < 0)
				nBeforZanNum = 0;
		} else
		{
			ibtn_zan.setImageResource(R.drawable.zan1);
			CacheInfoMgr.Instance().addGoodArticaltoDB(this, strTitle);

			nBeforZanNum += 1;
		}

		// refreshZanUI rereads the DB after the add or remove above, so from here mb_haveZan holds
		// the new state.
		refreshZanUI("" + nBeforZanNum);

		if(mstr_AuthorUid == null || !mstr_AuthorUid.contains("ZWB"))
			return;
		if(!mstr_AuthorUid.contains("ZWB"))
			return;
		try
		{
			String strPushid = URLEncoder.encode(mstr_Title.trim(), "UTF-8");
			StringBuilder strB = new StringBuilder(getResources().getString(R.string.save_zanwrite_asp));
			strB.append("?pushid=");
			strB.append(strPushid);
			strB.append("&username=");
			strB.append(mstr_AuthorUid);

			// Because mb_haveZan was refreshed, zantype=1 is sent for a new like and zantype=0 for
			// a removed one.
			if(mb_haveZan)
				strB.append("&zantype=1");
			else
				strB.append("&zantype=0");

			Only_Proc_Link(strB.toString());
		} catch (Exception ee)
		{
			ee.printStackTrace();
		}
	}

	/**
	 * Sets the like icon from the local DB entry for this title and shows the given count text,
	 * keeping mb_haveZan in step with the DB.
	 */
	private void refreshZanUI(String strZanNumber)
	{
		String strTitle = mtv_title.getText().toString();
		mb_haveZan = CacheInfoMgr.Instance().isGoodArticalValidinDB(this, strTitle);
		if(mb_haveZan)
			ibtn_zan.setImageResource(R.drawable.zan1);
		else
			ibtn_zan.setImageResource(R.drawable.zan);

		btn_zan.setText(strZanNumber);
	}

	/**
	 * Only author ids containing "ZWB" lead to a profile. Other articles show a toast, and the
	 * author viewing their own article is pointed elsewhere by a toast. Any other user opens
	 * TopUserInfoActivity with the same Bundle layout as the comment menus.
	 */
	private void onClick_Author()
	{
		if(mstr_AuthorUid == null || !mstr_AuthorUid.contains("ZWB"))
		{
			Toast.makeText(this, "\u672c\u7ad9\u5f55\u5165\uff0c\u65e0\u4f5c\u8005\u4fe1\u606f", Toast.LENGTH_SHORT).show();
			return;
		}
		String strLocalUserId = getLocalUserId();
		if(mstr_AuthorUid.equals(strLocalUserId))
		{
			Toast.makeText(this, "\u672c\u4eba\u4fe1\u606f\u5efa\u8bae\u5230 \u6211\u7684 \u7528\u6237\u4e2d\u5fc3\u53bb\u67e5\u770b", Toast.LENGTH_SHORT).show();
		} else
		{
			Bundle bundle_Param = new Bundle();
			bundle_Param.putString("userid", mstr_AuthorUid);
			bundle_Param.putString("username", "");
			bundle_Param.putString("score", "");
			bundle_Param.putString("asknum", "");
			bundle_Param.putString("grade", "");
			bundle_Param.putString("answernum", "");
			bundle_Param.putString("connum", "");
			bundle_Param.putString("fansnum", "");
			bundle_Param.putString("imgurl", "");
			Intent in = new Intent(this, TopUserInfoActivity.class);
			in.putExtra("userid", bundle_Param);
			startActivity(in);
		}
	}

	/**
	 * Opens the three-option share menu; the preference value read here is not passed on.
	 */
	private void onClick_Share()
	{
		if(mtv_htmlView == null || mtv_title == null)
			return;
		SharedPreferences mSp_SendSoure = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
		String strCanSendScore = mSp_SendSoure.getString(getResources().getString(R.string.can_send_score), "0");
		showShareFuncNoWeixin();
	}

	/**
	 * Three-option menu: 0 shares a screenshot image through doshareWechat, 1 sends plain text
	 * through a chooser, 2 opens the material screen. The text is a prefix, the title in
	 * parentheses, then the first 50 characters of the article, all with ';' removed.
	 */
	private void showShareWeixinQQ(String strCanSendScore)
	{
		String strTitle = mtv_title.getText().toString();
		new AlertView.Builder().setContext(this).setStyle(AlertView.Style.ActionSheet).setTitle(null).setMessage(strTitle)
				.setCancelText("\u53d6\u6d88")
				.setDestructive("\u5206\u4eab\u5fae\u4fe1\u670b\u53cb\u5708", "\u5206\u4eabQQ\u5fae\u4fe1\u597d\u53cb",
						"\u5206\u4eab\u4f5c\u6587\u597d\u7d20\u6750")
				.setOthers(null)
				.setOnItemClickListener(new OnItemClickListener()
				{
					@Override
					public void onItemClick(Object o, int position)
					{
						String strTitle = mtv_title.getText().toString();
						String strDistr = mtv_htmlView.getText().toString();
						if(strDistr.length() > 50)
							strDistr = strDistr.substring(0, 50);
						StringBuilder strB = new StringBuilder("");
						strB.append("\u5206\u4eab\uff1a(");
						// Semicolons are removed from both the title and the excerpt before they
						// go into the shared text.
						strTitle = strTitle.replace(";", "");
						strB.append(strTitle);
						strB.append(")");
						strDistr = strDistr.replace(";", "");
						strB.append(strDistr);

						String strTitleKey = getResources().getString(R.string.write_name);
						String strSubTypeKey = getResources().getString(R.string.write_subtype);
						String strTitleVal = strTitleKey + "=" + mstr_Title;
						String strSubTypeVal = strSubTypeKey + "=" + mstr_SubType;

						switch (position)
						{
							case 0:
								doshareWechat(strCanSendScore);
								break;
							// Plain-text sharing appends an ellipsis, a label and the
							// share_link_desc resource, then uses shareText with a fixed chooser
							// title.
							case 1:
								strB.append("......");
								strB.append("\u70b9\u51fb\u94fe\u63a5\uff1a");
								strB.append(getResources().getString(R.string.share_link_desc));
								shareText("\u4f5c\u6587\u5206\u4eab", strTitle, strB.toString());
								break;
							case 2:
								doSharePush();
								break;
						}
					}
				}).build().show();
	}

	private void doSharePush()
	{
		Intent in = new Intent(this, ShareMerterialActivity.class);
		startActivity(in);
	}

	/**
	 * Menu actually used by onClick_Share. Entries 0 and 1 add a marker and then the article's
	 * title and link as key=value pairs, each followed by the share_cntend resource, and post the
	 * text to the primary or middle group. Entry 2 opens the material screen.
	 */
	private void showShareFuncNoWeixin()
	{
		String strTitle = mtv_title.getText().toString();
		new AlertView.Builder().setContext(this).setStyle(AlertView.Style.ActionSheet).setTitle(null).setMessage(strTitle)
				.setCancelText("\u53d6\u6d88")
				.setDestructive("\u5206\u4eab\u5c0f\u5b66\u5802",
						"\u5206\u4eab\u4e2d\u5b66\u5802",
						"\u5206\u4eab\u4f5c\u6587\u597d\u7d20\u6750")
				.setOthers(null)
				.setOnItemClickListener(new OnItemClickListener()
				{
					@Override
					public void onItemClick(Object o, int position)
					{
						String strTitle = mtv_title.getText().toString();
						String strDistr = mtv_htmlView.getText().toString();
						if (strDistr.length() > 50)
							strDistr = strDistr.substring(0, 50);
						StringBuilder strB = new StringBuilder("");
						strB.append("\u5206\u4eab\uff1a(");
						strTitle = strTitle.replace(";", "");
						strB.append(strTitle);
						strB.append(")");
						strDistr = strDistr.replace(";", "");
						strB.append(strDistr);

						String strTitleKey = getResources().getString(R.string.write_name);
						String strSubTypeKey = getResources().getString(R.string.write_subtype);
						String strTitleVal = strTitleKey + "=" + mstr_Title;
						String strSubTypeVal = strSubTypeKey + "=" + mstr_SubType;

						switch (position)
						{
							case 0:
								strB.append("\u3010\u70b9\u51fb\u6253\u5f00\u3011");
								strB.append(getResources().getString(R.string.share_cntend));
								strB.append(strTitleVal);
								strB.append(getResources().getString(R.string.share_cntend));
								strB.append(strSubTypeVal);
								strB.append(getResources().getString(R.string.share_cntend));
								procSharePrimary(strB.toString());
								break;
							case 1:
								strB.append("\u3010\u70b9\u51fb\u6253\u5f00\u3011");
								strB.append(getResources().getString(R.string.share_cntend));
								strB.append(strTitleVal);
								strB.append(getResources().getString(R.string.share_cntend));
								strB.append(strSubTypeVal);
								strB.append(getResources().getString(R.string.share_cntend));
								procShareMiddle(strB.toString());
								break;
							case 2:
								doSharePush();
								break;
						}
					}
				}).build().show();
	}

	/**
	 * Five-option menu combining the image, plain-text, two group and material shares; its
	 * positions 0–4 match the argument order of setDestructive.
	 */
	private void showShareFuncAll(String strCanSendScore)
	{
		String strTitle = mtv_title.getText().toString();
		new AlertView.Builder().setContext(this).setStyle(AlertView.Style.ActionSheet).setTitle(null).setMessage(strTitle)
				.setCancelText("\u53d6\u6d88")
				.setDestructive("\u5206\u4eab\u5fae\u4fe1\u670b\u53cb\u5708", "\u5206\u4eabQQ\u5fae\u4fe1\u597d\u53cb",
						"\u5206\u4eab\u5c0f\u5b66\u5802", "\u5206\u4eab\u4e2d\u5b66\u5802",
						"\u5206\u4eab\u4f5c\u6587\u597d\u7d20\u6750")
				.setOthers(null)
				.setOnItemClickListener(new OnItemClickListener()
				{
					@Override
					public void onItemClick(Object o, int position)
					{
						String strTitle = mtv_title.getText().toString();
						String strDistr = mtv_htmlView.getText().toString();
						if (strDistr.length() > 50)
							strDistr = strDistr.substring(0, 50);
						StringBuilder strB = new StringBuilder("");
						strB.append("\u5206\u4eab\uff1a(");
						strTitle = strTitle.replace(";", "");
						strB.append(strTitle);
						strB.append(")");
						strDistr = strDistr.replace(";", "");
						strB.append(strDistr);

						String strTitleKey = getResources().getString(R.string.write_name);
						String strSubTypeKey = getResources().getString(R.string.write_subtype);
						String strTitleVal = strTitleKey + "=" + mstr_Title;
						String strSubTypeVal = strSubTypeKey + "=" + mstr_SubType;

						switch (position)
						{
							case 0:
								doshareWechat(strCanSendScore);
								break;
							case 1:
								strB.append("......");
								strB.append("\u70b9\u51fb\u94fe\u63a5\uff1a");
								strB.append(getResources().getString(R.string.share_link_desc));
								shareText("\u4f5c\u6587\u5206\u4eab", strTitle, strB.toString());
								break;
							case 2:
								strB.append("\u3010\u70b9\u51fb\u6253\u5f00\u3011");
								strB.append(getResources().getString(R.string.share_cntend));
								strB.append(strTitleVal);
								strB.append(getResources().getString(R.string.share_cntend));
								strB.append(strSubTypeVal);
								strB.append(getResources().getString(R.string.share_cntend));
								procSharePrimary(strB.toString());
								break;
							case 3:
								strB.append("\u3010\u70b9\u51fb\u6253\u5f00\u3011");
								strB.append(getResources().getString(R.string.share_cntend));
								strB.append(strTitleVal);
								strB.append(getResources().getString(R.string.share_cntend));
								strB.append(strSubTypeVal);
								strB.append(getResources().getString(R.string.share_cntend));
								procShareMiddle(strB.toString());
								break;
							case 4:
								doSharePush();
								break;
						}
					}
				}).build().show();
	}

	/**
	 * Builds a share image: layout_capture is drawn to a bitmap, cropped from the top to width ×
	 * 2·width when taller than that, resized to 400×750, and stacked with a 400×200 link image.
	 * The link image is hwsharelink when strShareType contains "H" and qqsharelink otherwise. The
	 * result is saved to external storage and shared; if saving fails, onlyShareNativeImg is used.
	 * Example: a 1080×3000 capture is cropped to 1080×2160 before resizing.
	 */
	private void doshareWechat(String strShareType)
	{
		Bitmap bmp_view;
		bmp_view = CacheInfoMgr.convertViewToBitmap(layout_capture);
		if(bmp_view == null)
			return;
		int nh_View = bmp_view.getHeight();
		int nw_View = bmp_view.getWidth();
		// Views shorter than twice their width are not cropped; null results from capture, crop or
		// merge end the method quietly.
		if(nh_View >= 2*nw_View)
			bmp_view = CacheInfoMgr.trimBitmap(bmp_view, 0, 0, nw_View, 2*nw_View);

		if(bmp_view == null)
			return;
		int nTargetWidth = 400;
		int nTargetHeight = 750;
		Bitmap bmpZoom_view = CacheInfoMgr.resizeImage(bmp_view, nTargetWidth, nTargetHeight);
		Bitmap bmp_link;

		if(strShareType.contains("H"))
		{
			bmp_link = BitmapFactory.decodeResource(getResources(), R.drawable.hwsharelink);
		} else {
			bmp_link = BitmapFactory.decodeResource(getResources(), R.drawable.qqsharelink);
		}
		nTargetWidth = 400;
		nTargetHeight = 200;
		bmp_link = CacheInfoMgr.resizeImage(bmp_link, nTargetWidth, nTargetHeight);

		bmpZoom_view = CacheInfoMgr.mergeBitmap(bmpZoom_view, bmp_link);
		if(bmpZoom_view == null)
			return;

		String strSubFilter = getResources().getString(R.string.app_photo_exstore);
		String fullSharePath = Environment.getExternalStorageDirectory() + File.separator + strSubFilter;
		String shareImgPath = getResources().getString(R.string.share_weixin_img);

		boolean isShareModeOK = CacheInfoMgr.saveImageToLocal(bmpZoom_view, fullSharePath, shareImgPath);
		if(isShareModeOK)
		{
			String shareContent = "\u6211\u89c9\u5f97\u633a\u597d\u7684\u4f5c\u6587\uff0c\u5206\u4eab\u4e00\u4e0b\uff01";
			File file = new File(fullSharePath, shareImgPath);
			CacheInfoMgr.shareWechatMoment(this, shareContent, file);
		} else
		{
			onlyShareNativeImg();
		}
	}

	/**
	 * Fallback share of a previously saved image. If the folder or file is missing,
	 * DnLoadImgService is started to fetch it from help_address + the file name and a toast is
	 * shown; nothing is shared in that call, so the user has to try again once the download is
	 * done.
	 */
	private void onlyShareNativeImg()
	{
		String strSubSharePath = getResources().getString(R.string.app_photo_exstore);
		String strSubShareFile = getResources().getString(R.string.share_weixin_img);
		String servLinkAddress = getResources().getString(R.string.help_address) + strSubShareFile;

		String fullSharePath = Environment.getExternalStorageDirectory() + File.separator + strSubSharePath;
		File pathfile = new File(fullSharePath);
		if (!pathfile.exists())
		{
			Intent in;
			in = new Intent(this, DnLoadImgService.class);
			in.putExtra("LINK", servLinkAddress);
			in.putExtra("DIR", fullSharePath);
			in.putExtra("FILE", strSubShareFile);
			startService(in);
			Toast.makeText(this, "\u8d44\u6e90\u5c1a\u672a\u51c6\u5907\u597d\uff0c\u5f00\u542f\u4e0b\u8f7d...", Toast.LENGTH_SHORT).show();
		} else
		{
			String sharePicFileName = getResources().getString(R.string.share_weixin_img);
			String shareContent = "\u6211\u89c9\u5f97\u633a\u597d\u7684\u4f5c\u6587\uff0c\u5206\u4eab\u4e00\u4e0b\uff01";
			File imgFile = new File(pathfile, sharePicFileName);
			if(imgFile.exists())
			{
				CacheInfoMgr.shareWechatMoment(this, shareContent, imgFile);
			} else
			{
				Intent in;
				in = new Intent(this, DnLoadImgService.class);
				in.putExtra("LINK", servLinkAddress);
				in.putExtra("DIR", fullSharePath);
				in.putExtra("FILE", strSubShareFile);
				startService(in);
				Toast.makeText(this, "\u8d44\u6e90\u5c1a\u672a\u51c6\u5907\u597d\uff0c\u5f00\u542f\u4e0b\u8f7d...", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * After the registration check, posts the text to the primary group and opens TalkMainActivity
	 * for that group right away. The post runs in the background, so the chat screen may open
	 * before the server has the message.
	 */
	private void procSharePrimary(String strD)
	{
		if(canTalkAll())
		{
			String strTargetGID = getResources().getString(R.string.group_typeid_prim);
			doShare(strTargetGID, strD);
			Intent in = new Intent(this, TalkMainActivity.class);
			in.putExtra(getResources().getString(R.string.group_typeid_key), strTargetGID);
			startActivity(in);
		}
	}

	/**
	 * Same as procSharePrimary but for the middle group id.
	 */
	private void procShareMiddle(String strD)
	{
		if(canTalkAll())
		{
			String strTargetGID = getResources().getString(R.string.group_typeid_midl);
			doShare(strTargetGID, strD);
			Intent in = new Intent(this, TalkMainActivity.class);
			in.putExtra(getResources().getString(R.string.group_typeid_key), strTargetGID);
			startActivity(in);
		}
	}

	/**
	 * Posts a share message as a form (sender id, avatar path, talk type, formatted text, local
	 * time, group id, net name). Every value is read on the UI thread into finals before the
	 * thread starts. The outcome arrives as MSG_SEND_OK or MSG_SEND_NOK, which the handler turns
	 * into a toast. Empty text sends nothing.
	 */
	private void doShare(String strGroupId, String strD)
	{
		if(strD == null || strD.length() <= 0)
			return;

		final String strSendUid = getLocalUserId();
		final String strSendUserImg = CacheInfoMgr.Instance().getUserServImgPath(this);
		final String strTalkType = getResources().getString(R.string.talk_sky_txt);
		final String strSendMsg = CacheInfoMgr.tryFormatMsg(strD, this);
		final String strMsgTime = getLocalDateTime();
		final String strNetName = getLocalUserNetName();

		new Thread()
		{
			public void run()
			{
				String pathUrl = getResources().getString(R.string.save_sharemsg_main1_asp);
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.connectTimeout(15, TimeUnit.SECONDS);
				builder.readTimeout(15, TimeUnit.SECONDS);
				OkHttpClient tmpClient = builder.build();

				FormBody.Builder fromBuilder = new FormBody.Builder();
				fromBuilder.add("senduid", strSendUid);
				fromBuilder.add("senduserimg", strSendUserImg);
				fromBuilder.add("talktype", strTalkType);
				fromBuilder.add("msg", strSendMsg);
				fromBuilder.add("talkdate", strMsgTime);
				fromBuilder.add("groupid", strGroupId);
				fromBuilder.add("netname", strNetName);
				RequestBody formBody = fromBuilder.build();

				Request.Builder rBuilder = new Request.Builder();
				rBuilder = rBuilder.post(formBody);
				Request request = rBuilder.url(pathUrl).build();
				Call call = tmpClient.newCall(request);
				try
				{
					Response response = call.execute();
					if(response.isSuccessful())
					{
						String strContent = response.body().string().trim();
						Log.i("zlq-result", strContent);
						if(mh_ProcMessage != null)
						{
							Message msg = mh_ProcMessage.obtainMessage();
							msg.what = MSG_SEND_OK;
							msg.obj = strContent;
							mh_ProcMessage.sendMessage(msg);
						}
					} else
					{
						if(mh_ProcMessage != null)
							mh_ProcMessage.sendEmptyMessage(MSG_SEND_NOK);
					}
				} catch (IOException e)
				{
					e.printStackTrace();
					if(mh_ProcMessage != null)
						mh_ProcMessage.sendEmptyMessage(MSG_SEND_NOK);
				}
			}
		}.start();
	}

	/**
	 * Local time in the "yyyy-MM-dd HH:mm:ss" pattern with 24-hour hours, used as the talkdate
	 * field.
	 */
	private String getLocalDateTime()
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}

	private String getLocalUserNetName()
	{
		SharedPreferences mSp_Param = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
		String strVal = mSp_Param.getString(getResources().getString(R.string.net_name), "");
		return strVal;
	}

	/**
	 * Returns the stored user id, or "" for a user who has not registered; in that case it also
	 * hands a debug note to CacheInfoMgr.PopDebugInfo.
	 */
	private String getLocalUserId()
	{
		SharedPreferences mSp_Param = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
		String strUserID = mSp_Param.getString(getResources().getString(R.string.user_key), "");
		if (strUserID == null || strUserID.length() <= 0)
		{
			CacheInfoMgr.PopDebugInfo(this,"TalkCenter-getLocalUserId-zlq-UserID=", strUserID);
		}
		return strUserID;
	}

	/**
	 * Same registration rule as canContribute (non-empty net_name), with its own message before
	 * the register dialog.
	 */
	private boolean canTalkAll()
	{
		SharedPreferences mSp_SendSoure = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
		String strCanSoure = mSp_SendSoure.getString(getResources().getString(R.string.net_name), null);
		boolean bIsOK = false;
		if(strCanSoure != null && strCanSoure.length() > 0)
			bIsOK = true;
		else
		{
			new AlertDialog.Builder(this).setTitle("\u6e29\u99a8\u63d0\u793a").setMessage("\u9700\u8981\u6ce8\u518c\u7528\u6237\u624d\u53ef\u4ee5\u5206\u4eab\u5230\u5b66\u5802\u54df\uff01")
										  .setNegativeButton("\u53bb\u6ce8\u518c", new DialogInterface.OnClickListener()
										  {
											  @Override
											  public void onClick(DialogInterface dialog, int which)
											  {
												  Intent in = new Intent(WebContributeAcitvity.this, RegUserActivity.class);
												  startActivity(in);
											  }
										  }).setPositiveButton("\u53d6\u6d88", null).show();
		}

		return bIsOK;
	}

	/**
	 * Starts a text/plain ACTION_SEND. Nothing happens for empty text; the subject is set only
	 * when non-empty, and a chooser is shown only when a chooser title is given.
	 */
	private void shareText(String title, String strPictitle, String strText)
	{
		if (strText != null && !"".equals(strText))
		{

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			if (strPictitle != null && !"".equals(strPictitle))
			{
				intent.putExtra(Intent.EXTRA_SUBJECT, strPictitle);
			}

			intent.putExtra(Intent.EXTRA_TEXT, strText);
			if (title != null && !"".equals(title))
			{
				startActivity(Intent.createChooser(intent, title));
			} else
			{
				startActivity(intent);
			}
		}
	}

	/**
	 * Requests the comment list with a GET to get_comment_asp?pushid=<trimmed, URL-encoded title>.
	 * It uses the download variant without a failure code, so a failed request posts nothing and
	 * the comment area stays hidden.
	 */
	private void refreshComment()
	{
		StringBuilder strB = new StringBuilder(getResources().getString(R.string.get_comment_asp));
		try
		{
			String strPushid = URLEncoder.encode(mstr_Title.trim(), "UTF-8");
			strB.append("?pushid=");
			strB.append(strPushid);
			DownLoad_Link_String(strB.toString(), R.integer.DNLOAD_COMMENT_OK);
		} catch (Exception ee)
		{
			ee.printStackTrace();
		}
	}

	/**
	 * Splits at the first ';': the header (including the ';') supplies "goodnum" for mstr_GoodNum
	 * and the rest is returned. Without a ';' it returns "" and leaves mstr_GoodNum unchanged.
	 */
	private String refreshGoodNumAndGetContent(String strData)
	{
		int nFirstPos_Split;
		String relega = "";
		nFirstPos_Split = strData.indexOf(";");
		if(nFirstPos_Split >= 0)
		{
			nFirstPos_Split = nFirstPos_Split + 1;
			relega = strData.substring(nFirstPos_Split);
			String strHead = strData.substring(0, nFirstPos_Split);
			mstr_GoodNum = CacheInfoMgr.getValueByKey(strHead, "goodnum").trim();
		}

		return relega;
	}

	/**
	 * Same registration rule again, with a comment-specific message in the prompt.
	 */
	private boolean isUserReged()
	{
		SharedPreferences mSp_SendSoure = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
		String strCanSoure = mSp_SendSoure.getString(getResources().getString(R.string.net_name), null);
		boolean bIsOK = false;
		if(strCanSoure != null && strCanSoure.length() > 0)
			bIsOK = true;
		else
		{
			new AlertDialog.Builder(this).setTitle("\u6e29\u99a8\u63d0\u793a").setMessage("\u9700\u8981\u6ce8\u518c\u7528\u6237\u624d\u53ef\u4ee5\u53d1\u8868\u4f5c\u6587\u8bc4\u8bba\uff01")
										  .setNegativeButton("\u53bb\u6ce8\u518c", new DialogInterface.OnClickListener()
										  {
											  @Override
											  public void onClick(DialogInterface dialog, int which)
											  {
												  Intent in = new Intent(WebContributeAcitvity.this, RegUserActivity.class);
												  startActivity(in);
											  }
										  }).setPositiveButton("\u53d6\u6d88", null).show();
		}

		return bIsOK;
	}

	/**
	 * Checks registration, requires trimmed text of 1 to 150 characters (longer text gets a
	 * dialog), then disables the send button. The handler enables it again on both success and
	 * failure replies, which stops duplicate posts while one is pending.
	 */
	private void onClick_PushComment()
	{
		if(!isUserReged())
			return;
		String strDisContent = edt_discuss_content.getText().toString().trim();
		if(strDisContent.length() <= 0)
			return;
		else if(strDisContent.length() > 150)
		{
			new AlertDialog.Builder(this).setTitle("\u6e29\u99a8\u63d0\u793a").setMessage("\u8bc4\u8bba\u4e0d\u80fd\u8d85\u51fa150\u5b57\uff01")
					.setNegativeButton("\u77e5\u9053\u5566", null).show();
			return;
		}
		btn_discuss_push.setEnabled(false);
		doPushComment(strDisContent);
	}

	/**
	 * Adds the just-posted comment to the top of the list with id "0" and text made of the net
	 * name in full-width parentheses, "-", and the content. It reads the editor again, so it must
	 * run before the editor is cleared. The scroll is posted so it runs after the list has been
	 * laid out and webViewContainer.getTop() reflects the new row.
	 */
	private void addCommentToList()
	{
		String strDisContent = edt_discuss_content.getText().toString().trim();
		SharedPreferences mSp_Param = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
		String strCurUserName = mSp_Param.getString(getResources().getString(R.string.net_name), "").trim();
		String strCurUserId = mSp_Param.getString(getResources().getString(R.string.user_key), "");
		HashMap<String, String> hm_xh_mc = new HashMap<>();
		hm_xh_mc.put("username", strCurUserId);
		hm_xh_mc.put("id", CMT_ID_ZERO);
		hm_xh_mc.put("comment", "\uff08" + strCurUserName + "\uff09"
				+ "-"
				+ " " + strDisContent);
		marr_ItemList.add(0, hm_xh_mc);
		cmtContainer.notifyDataSetChanged();
		scrollview_text.post(new Runnable()
		{
			@Override
			public void run()
			{
				int top = 0;
				top = webViewContainer.getTop();
				try
				{
					scrollview_text.smoothScrollTo(0, top);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Posts the comment form (net name, raw title as push id, text, user id) to save_comment_asp;
	 * FormBody URL-encodes the values. The reply body goes to the handler as MSG_COMMENT_OK and
	 * counts as accepted only if it contains "success".
	 */
	private void doPushComment(String strDisContent)
	{
		final String strPushId = mstr_Title;
		SharedPreferences mSp_Param = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
		final String strNetName = mSp_Param.getString(getResources().getString(R.string.net_name), "").trim();
		final String strUid = mSp_Param.getString(getResources().getString(R.string.user_key), "");
		new Thread()
		{
			public void run()
			{
				String pathUrl = getResources().getString(R.string.save_comment_asp);
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.connectTimeout(15, TimeUnit.SECONDS);
				builder.readTimeout(15, TimeUnit.SECONDS);
				OkHttpClient tmpClient = builder.build();

				FormBody.Builder fromBuilder = new FormBody.Builder();
				fromBuilder.add("netname", strNetName);
				fromBuilder.add("pushid", strPushId);
				fromBuilder.add("discontent", strDisContent);
				fromBuilder.add("username", strUid);

				RequestBody formBody = fromBuilder.build();
				Request.Builder rBuilder = new Request.Builder();
				rBuilder = rBuilder.post(formBody);
				Request request = rBuilder.url(pathUrl).build();
				Call call = tmpClient.newCall(request);
				try
				{
					Response response = call.execute();
					if (response.isSuccessful())
					{
						String strContent = response.body().string().trim();
						Log.i("doPushComment-zlq-result", strContent);
						if (mh_ProcMessage != null)
						{
							Message msg = mh_ProcMessage.obtainMessage();
							msg.what = MSG_COMMENT_OK;
							msg.obj = strContent;
							mh_ProcMessage.sendMessage(msg);
						}
					} else
					{
						if (mh_ProcMessage != null)
							mh_ProcMessage.sendEmptyMessage(MSG_COMMENT_NOK);
					}
				} catch (IOException e)
				{
					e.printStackTrace();
					if (mh_ProcMessage != null)
						mh_ProcMessage.sendEmptyMessage(MSG_COMMENT_NOK);
				}
			}
		 }.start();
	}

	/**
	 * Toggles the favourite in the local DB under title + "+" + link, then reads the DB again to
	 * set the label. A server upload happens only when the article is now stored; removals stay
	 * local.
	 */
	private void onClick_store()
	{
		if(mstr_Title.isEmpty())
			return;
		if(!CacheInfoMgr.Instance().isStoreArticalValidinDB(this, mstr_Title + "+" + mstr_SubType))
			CacheInfoMgr.Instance().addStoreArticaltoDB(this, mstr_Title + "+" + mstr_SubType);
		else
			CacheInfoMgr.Instance().removeStoreArticalfromDB(this, mstr_Title + "+" + mstr_SubType);
		if(CacheInfoMgr.Instance().isStoreArticalValidinDB(this, mstr_Title + "+" + mstr_SubType))
		{
			mbtn_store.setText("\u5df2\u6536\u85cf");
			upLoadStoreArticle(mstr_Title + "+" + mstr_SubType);
		} else
			mbtn_store.setText("\u6536\u85cf");
	}

	/**
	 * Posts the favourite key as the form field "article"; the reply is only logged and no message
	 * is sent.
	 */
	private void upLoadStoreArticle(final String strArticle)
	{
		new Thread()
		{
			public void run()
			{
				String pathUrl = getResources().getString(R.string.save_storearticle_asp);
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.connectTimeout(15, TimeUnit.SECONDS);
				builder.readTimeout(15, TimeUnit.SECONDS);
				OkHttpClient tmpClient = builder.build();

				FormBody.Builder fromBuilder = new FormBody.Builder();
				fromBuilder.add("article", strArticle);

				RequestBody formBody = fromBuilder.build();

				Request.Builder rBuilder = new Request.Builder();
				rBuilder = rBuilder.post(formBody);
				Request request = rBuilder.url(pathUrl).build();
				Call call = tmpClient.newCall(request);
				try
				{
					Response response = call.execute();
					if(response.isSuccessful())
					{
						String strContent = response.body().string().trim();
						Log.i("upLoadStoreArticle-zlq-result", strContent);
					}
				} catch (IOException e)
				{
					e.printStackTrace();

				}
			}
		}.start();
	}

	/**
	 * Gives focus to the focus_contribute placeholder each time the screen resumes, so focus is
	 * not left on another view such as the comment editor.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		focus.setFocusable(true);
		focus.setFocusableInTouchMode(true);
		focus.requestFocus();
	}

	/**
	 * Clears the run flag first so late network replies are ignored. A reader who stayed more than
	 * 10 seconds (10 * 1000 ms) gets 50 points; for example 12 seconds earns the reward and 8
	 * seconds does not. Both banner kinds are then destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		mb_isActivityRun = false;
		long hasPastTime = System.currentTimeMillis() - lstartReadTime;
		if(hasPastTime > 10 * 1000)
			procMoneyUp(50);
		super.onDestroy();
		bannerContainer.removeAllViews();
		if(bv != null)
		{
			bv.destroy();
			bv = null;
		}

		if(mTTAd != null)
		{
			mTTAd.destroy();
			mTTAd = null;
		}
	}

	// Reward registered users with score points for reading
	private void procMoneyUp(int newScore)
	{
		// Only registered users (non-empty net_name) are rewarded. The score is a plain int under
		// user_score_key, raised by newScore and saved with the synchronous commit() before the
		// toast is shown.
		SharedPreferences mSp_Param = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
		String strUName = mSp_Param.getString(getResources().getString(R.string.net_name), null);
		if(strUName != null && strUName.length() > 0)
		{
			String fullName = getResources().getString(R.string.user_score_key);
			int nCurScore = mSp_Param.getInt(fullName, 0);
			nCurScore += newScore;
			SharedPreferences.Editor edit = mSp_Param.edit();
			edit.putInt(fullName, nCurScore);
			edit.commit();

			new ToastUtil().Short(this, "  \u9605\u8bfb\u83b7\u5f97 50 \u4e2a\u79ef\u5206  ").setToastBackground(Color.WHITE, R.drawable.toast_radius).show();
		}
	}

	/**
	 * Runs one GET with 20-second connect and read timeouts on a new thread. A successful reply's
	 * trimmed body is posted as msg.obj under nSuccess; a non-2xx reply or an IOException posts
	 * nFail with no payload.
	 */
	private void DownLoad_Link_String(final String strLink, final int nSuccess, final int nFail)
	{
		new Thread()
		{
			public void run()
			{
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.connectTimeout(20, TimeUnit.SECONDS);
				builder.readTimeout(20, TimeUnit.SECONDS);
				OkHttpClient okHttpClient = builder.build();
				Request.Builder requestBuilder = new Request.Builder().get();
				Request request = requestBuilder.url(strLink).build();
				Call call = okHttpClient.newCall(request);
				try
				{
					Response response = call.execute();
					if (response.isSuccessful())
					{
						String strContent = response.body().string().trim();
						if(mh_ProcMessage != null)
						{
							Message msg = mh_ProcMessage.obtainMessage();
							msg.what = nSuccess;
							msg.obj = strContent;
							mh_ProcMessage.sendMessage(msg);
						}
					} else
					{
						if(mh_ProcMessage != null)
						{
							mh_ProcMessage.sendEmptyMessage(nFail);
						}
					}
				} catch (IOException e)
				{
					e.printStackTrace();
					if(mh_ProcMessage != null)
						mh_ProcMessage.sendEmptyMessage(nFail);
				}
			}
		}.start();

	}

	/**
	 * Same GET as the three-argument version, except that failures are only logged and no message
	 * is posted.
	 */
	private void DownLoad_Link_String(final String strLink, final int nSuccess)
	{
		new Thread()
		{
			public void run()
			{
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.connectTimeout(20, TimeUnit.SECONDS);
				builder.readTimeout(20, TimeUnit.SECONDS);
				OkHttpClient okHttpClient = builder.build();
				Request.Builder requestBuilder = new Request.Builder().get();
				Request request = requestBuilder.url(strLink).build();
				Call call = okHttpClient.newCall(request);
				try
				{
					Response response = call.execute();
					if (response.isSuccessful())
					{
						String strContent = response.body().string().trim();
						if(mh_ProcMessage != null)
						{
							Message msg = mh_ProcMessage.obtainMessage();
							msg.what = nSuccess;
							msg.obj = strContent;
							mh_ProcMessage.sendMessage(msg);
						}
					}
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Fire-and-forget GET with 15-second timeouts, used for deleting comments and reporting likes.
	 * The result is only logged, so the UI never learns whether the request worked.
	 */
	private void Only_Proc_Link(final String strLink)
	{
		new Thread()
		{
			public void run()
			{
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.connectTimeout(15, TimeUnit.SECONDS);
				builder.readTimeout(15, TimeUnit.SECONDS);
				OkHttpClient okHttpClient = builder.build();
				Request.Builder requestBuilder = new Request.Builder().get();
				Request request = requestBuilder.url(strLink).build();
				Call call = okHttpClient.newCall(request);
				try
				{
					Response response = call.execute();
					if (response.isSuccessful())
					{
						String strContent = response.body().string().trim();
						Log.i("zlq_delmsg : ", strContent);
					} else
					{
						Log.i("zlq_delmsg", "fail");
					}
				} catch (IOException e)
				{
					e.printStackTrace();
					Log.i("zlq_delmsg", "fail");
				}
			}
		}.start();

	}

	/**
	 * Handler created on the main thread in onCreate, so messages run there. It holds the activity
	 * through a WeakReference and returns early when the activity has been collected or has left
	 * the running state.
	 */
	private static class WebContributeHandler extends Handler
	{
		private final WeakReference<WebContributeAcitvity> mActivity;

		public WebContributeHandler(WebContributeAcitvity activity)
		{
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			WebContributeAcitvity theActivity = mActivity.get();
			if(theActivity == null || !theActivity.mb_isActivityRun)
				return;
			switch (msg.what)
			{
				case R.integer.DNLOAD_ARTICAL_OK:
				{
					// getHtmlFileContent runs before anything else here because it sets
					// mstr_AuthorUid, which later comment menus and uploads read. The comment
					// request starts before the formatted text is set, and its reply comes later
					// on this same thread.
					String format_Artical = theActivity.formatFileContent((theActivity.getHtmlFileContent((String)msg.obj)));
					theActivity.refreshComment();
					if(theActivity.mtv_htmlView != null)
						theActivity.mtv_htmlView.setText(format_Artical);
				}
				break;
				case R.integer.DNLOAD_ARTICAL_NOK:
					// On failure the article area shows a fixed error text in place of the body.
					if(theActivity.mtv_htmlView != null)
						theActivity.mtv_htmlView.setText("\u4f5c\u6587\u83b7\u53d6\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5...");
					break;

				case R.integer.DNLOAD_COMMENT_OK:
					// Parsing errors in the comment response are caught here, so a malformed reply
					// only leaves the list as it was.
					try
					{
						theActivity.showCommentList((String) msg.obj);
					}catch (Exception pE)
					{
						pE.printStackTrace();
					}
					break;
				case MSG_SEND_NOK:
					Toast.makeText(theActivity, "\u5206\u4eab\u5931\u8d25\uff01", Toast.LENGTH_LONG).show();
					break;
				case MSG_SEND_OK:
					new ToastUtil().Short(theActivity, "  \u5206\u4eab\u6210\u529f\uff01  ")
								   .setToastBackground(Color.WHITE, R.drawable.toast_radius)
								   .show();

					break;
				case MSG_COMMENT_NOK:
					Toast.makeText(theActivity, "\u8bc4\u8bba\u5931\u8d25\uff1a\u670d\u52a1\u5668\u6216\u8005\u7f51\u7edc\u95ee\u9898", Toast.LENGTH_LONG).show();
					if(theActivity.btn_discuss_push != null)
						theActivity.btn_discuss_push.setEnabled(true);
					break;
				// Only a reply containing "success" adds the local row. addCommentToList runs
				// before the editor is cleared because it reads the editor text. The send button
				// is enabled again on either outcome.
				case MSG_COMMENT_OK:
					if (((String) msg.obj).contains("success"))
					{
						theActivity.addCommentToList();
						if (theActivity.edt_discuss_content != null)
							theActivity.edt_discuss_content.setText("");
					} else
						Toast.makeText(theActivity, "\u8bc4\u8bba\u5931\u8d25\uff1a\u670d\u52a1\u5668\u6216\u8005\u7f51\u7edc\u95ee\u9898", Toast.LENGTH_LONG).show();
					if(theActivity.btn_discuss_push != null)
						theActivity.btn_discuss_push.setEnabled(true);
					break;
				default:
					break;
			}
		}
	}
}
