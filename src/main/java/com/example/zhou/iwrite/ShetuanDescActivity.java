/*
 * Shows the rules for creating a group (社团) and lets the current user apply to create one if they
 * have enough original articles. onCreate loads the description page on a background thread, and
 * the handler shows it. Either way, the handler then fetches the user's article count and enables
 * the apply button only when that count reaches a threshold from CacheInfoMgr. Applying posts a
 * form, disables the button while the request runs, and ends in a closing dialog. All results
 * return to the UI thread through the handler, which drops messages once mb_isActivityRun is
 * false.
 */
package com.example.zhou.iwrite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ShetuanDescActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Message codes come in OK/NOK pairs, one pair per request: description page, article count,
	 * application post.
	 */
	private static final int HTML_LOAD_OK = 3021;
	private static final int HTML_LOAD_NOK = 3022;
	private static final int MSG_LOAD_OK = 3016;
	private static final int MSG_LOAD_NOK = 3017;
	private static final int FEED_LOAD_OK = 3023;
	private static final int FEED_LOAD_NOK = 3024;
	private TextView tv_content;
	private Button btn_createshetuan;
	private ImageButton ibtn_back;
	private Button btn_qqgroup;
	private Handler mh_Handler;
	/**
	 * Set true in onCreate and false in onDestroy; the handler ignores every message after that
	 * point.
	 */
	private boolean mb_isActivityRun;
	/**
	 * Holds the activity only weakly, so a reply arriving after the activity is gone is dropped
	 * instead of touching it.
	 */
	private static class ShetuanDescHandler extends Handler {
		private final WeakReference<ShetuanDescActivity> mActivity;

		public ShetuanDescHandler(ShetuanDescActivity activity) {
			mActivity = new WeakReference<ShetuanDescActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ShetuanDescActivity theActivity = mActivity.get();
			if (theActivity!=null&&theActivity.mb_isActivityRun) {
				switch (msg.what) {
					// Success and failure both continue to loadShetuanPriv, so the count request
					// always runs after the description request, never alongside it.
					case HTML_LOAD_OK:
						theActivity.showContent((String)msg.obj);
						theActivity.loadShetuanPriv();
						break;
					case HTML_LOAD_NOK:
						theActivity.showContent(null);
						theActivity.loadShetuanPriv();
						break;
					case MSG_LOAD_OK:
						theActivity.verifyShetuanPriv((String)msg.obj);
						break;
					case MSG_LOAD_NOK:
						// A failed count request goes through the same check as a server reply,
						// using a placeholder in place of a number.
						theActivity.verifyShetuanPriv("--");
						break;
					case FEED_LOAD_OK:
						theActivity.procFeedBack();
						break;
					case FEED_LOAD_NOK:
						Toast.makeText(theActivity, "网络问题，申请提交失败，请再试！", Toast.LENGTH_SHORT).show();
						// doFeedContent disabled the button before posting; only failure turns it
						// back on, so a successful application cannot be sent twice.
						theActivity.btn_createshetuan.setEnabled(true);
						break;
					default:
						break;
				}
			}
		}
	}
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shetuandesc);
		mb_isActivityRun = true;
		mh_Handler = new ShetuanDescHandler(this);
		initUI();
		loadContent();
	}

	private void initUI(){
		tv_content = (TextView)findViewById(R.id.tv_content);
		btn_createshetuan = (Button)findViewById(R.id.btn_createshetuan);
		ibtn_back = (ImageButton)findViewById(R.id.ibtn_back);
		btn_qqgroup = (Button)findViewById(R.id.btn_qqgroup);
		ibtn_back.setOnClickListener(this);
		btn_createshetuan.setOnClickListener(this);
		btn_qqgroup.setOnClickListener(this);
	}

	private void loadShetuanPriv(){
		// The user id is appended as the username query value; with no stored id the URL ends in
		// "?username=".
		DownLoad_Link_Html_Msg(getResources().getString(R.string.getuser_native_count)
				+"?username="+getCurrentUserID(), MSG_LOAD_OK, MSG_LOAD_NOK);
	}

	/**
	 * Turns the server's reply into the button state; a reply that is not numeric leaves the
	 * button disabled.
	 */
	private void verifyShetuanPriv(String theDesc){
		if(CacheInfoMgr.isNumeric(theDesc)){
			int iCount = CacheInfoMgr.parse2Int(theDesc);
			int iThresh = CacheInfoMgr.Instance().getServArticalCount();
			// With a count of 25 and a threshold of 20, the button reads "原创25篇，申请建团" in blue and
			// is enabled. This text later becomes the application's title.
			if(iCount>=iThresh){
				btn_createshetuan.setText("  原创"+iCount+"篇，申请建团  ");
				btn_createshetuan.setTextColor(Color.BLUE);
				btn_createshetuan.setEnabled(true);
			} else {
				btn_createshetuan.setText("  原创"+iCount+"篇，无法申请  ");
				btn_createshetuan.setEnabled(false);
			}
		}else {
			btn_createshetuan.setEnabled(false);
		}
	}

	private void loadContent(){
		DownLoad_Link_Html_Msg(getResources().getString(R.string.shetuan_shuoming), HTML_LOAD_OK, HTML_LOAD_NOK);
	}

	private void showContent(String theContent){
		// A null or empty reply falls back to the built-in rules text below.
		if(theContent==null||theContent.length()<=0) {
			theContent = "社团创建说明：<br> 1. 社团的创建必须通过后台申请，申请时说明社团名称和理由。社团的创建由后台管理员创建才可创建，个人没有权限自行创建；<br>" +
							"2. 社团的创建达到以下条件之一即可申请：<br>" +
							"&nbsp;&nbsp;&nbsp;&nbsp;1）原创作文数量必须200篇以上（非原创作文不计入数量）可以申请创建；<br>" +
							"&nbsp;&nbsp;&nbsp;&nbsp;2）原创作文数量大于20并且金币数量在100以上。<br>" +
							"&nbsp;&nbsp;&nbsp;&nbsp;3）原创作文数量大于50并且答优指数在100以上。<br>" +
							"3. 社团中组员的数量和团长（群主）的原创数量有关，组员数量最大不超过500<br>" +
							"4. 社团的热度排名和签到、发帖量有关。<br>" +
							"5. 团长（群主）可以指定管理员，管理员和团长（群主）可以评审成员发的帖子<br>" +
							"6. 成员只可以进入一个社团，不可以进入多个社团<br>";
		}
		// The text is HTML with <br> and &nbsp;, so it is parsed before display rather than set as
		// plain text.
		tv_content.setText(Html.fromHtml(theContent));
	}

	private String getCurrentUserID() {
		String strUserID = getResources().getString(R.string.config_file);
		String strKeyUID = getResources().getString(R.string.user_key);
		SharedPreferences spf_UserID = getSharedPreferences(strUserID, Context.MODE_PRIVATE);
		// Returns an empty string when no user id has been saved under the key.
		strUserID = spf_UserID.getString(strKeyUID, "");
		return strUserID;
	}

	@Override
	protected void onDestroy() {
		// The flag is cleared before super.onDestroy, so replies still in flight find it false.
		mb_isActivityRun = false;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int iID = v.getId();
		if(iID==R.id.ibtn_back){
			finish();
		}else if(iID==R.id.btn_createshetuan) {
			// Asks for confirmation first; only the positive button sends the application, and the
			// negative button just closes the dialog.
			new AlertDialog.Builder(ShetuanDescActivity.this)
					.setTitle("温馨提示").setMessage("如您名下已有社团，不建议您再次申请创建社团！继续申请？")
					.setPositiveButton("我要申请", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doFeedContent();
						}
					}).setNegativeButton("不申请了", null).show();
		}else if(iID==R.id.btn_qqgroup){
			// The package check runs before launching, and joinQQGroup's return value is not used
			// here.
			if(CacheInfoMgr.isInstallApp(ShetuanDescActivity.this, "com.tencent.mobileqq")){
				joinQQGroup("aEvKhrSOI9XUxSteYb9YWsWCRFBcVpgx");
			}else {
				Toast.makeText(ShetuanDescActivity.this, "您需要安装QQ客户端", Toast.LENGTH_LONG).show();
			}
		}
	}

	/****************
	 *
	 * 发起添加群流程。调用 joinQQGroup(key) 即可发起手Q客户端申请加群
	 *
	 * @param key 由手Q提供
	 * @return 返回true表示呼起手Q成功，返回false表示呼起失败
	 ******************/
	public boolean joinQQGroup(String key) {
		Intent intent = new Intent();
		// The key is appended to the encoded target URL inside a custom-scheme URI; startActivity
		// throws when no app handles it.
		intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D" + key));
		try {
			startActivity(intent);
			return true;
		} catch (Exception e) {
			// 未安装手Q或安装的版本不支持
			return false;
		}
	}

	private void procFeedBack(){
		// The dialog cannot be cancelled, so the user must press its button, which finishes the
		// activity.
		new AlertDialog.Builder(ShetuanDescActivity.this)
				.setTitle("温馨提示").setMessage("感谢您的申请，无需多次申请，我们将尽快处理！")
				.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false).show();
	}

	private void doFeedContent(){
		String strVername = CacheInfoMgr.getVerName(ShetuanDescActivity.this);
		// The version is wrapped in parentheses here and again on the next line, so version 1.2
		// appears as "((1.2))" in the content.
		strVername = "("+strVername+")";
		String strFeedTitle = btn_createshetuan.getText().toString();
		String strFeedContent = "本人申请创建社团("+strVername+")";

		final String strTitle = strFeedTitle;
		final String strContent = strFeedContent;
		final String strUserName = getCurrentUserID();
		// Blocks repeat taps while the post is pending; the handler re-enables the button only on
		// FEED_LOAD_NOK.
		btn_createshetuan.setEnabled(false);

		new Thread(){
			@Override
			public void run() {
				String strUrl = getResources().getString(R.string.savefeed_back_asp);
				OkHttpClient.Builder build_Http = new OkHttpClient.Builder();
				build_Http.connectTimeout(15L, TimeUnit.SECONDS);
				build_Http.readTimeout(15L, TimeUnit.SECONDS);
				OkHttpClient httpClient = build_Http.build();
				FormBody formBody = new FormBody.Builder()
						.add("username", strUserName)
						.add("title", strTitle)
						.add("content", strContent).build();
				Call myCall = httpClient.newCall(new Request.Builder().post(formBody).url(strUrl).build());
				try {
					Response response = myCall.execute();
					if (response.isSuccessful()) {
						String backInfo =  response.body().string().trim();
						Log.i("zlq-result", backInfo);
						// Success means a 2xx response whose body does not contain "fail".
						// Anything else, including non-2xx or an IOException, falls through to
						// FEED_LOAD_NOK.
						if (!backInfo.contains("fail")) {
							mh_Handler.sendEmptyMessage(FEED_LOAD_OK);
							return;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				mh_Handler.sendEmptyMessage(FEED_LOAD_NOK);
			}
		}.start();
	}

	/**
	 * Shared GET helper: it builds a new client with 15-second timeouts on each call. It sends
	 * iLoadSuc carrying the trimmed body, or iLoadNok on a non-2xx response or an IOException.
	 */
	private void DownLoad_Link_Html_Msg(final String strUrl, final int iLoadSuc, final int iLoadNok){
		new Thread(){
			@Override
			public void run() {
				OkHttpClient.Builder build_Http = new OkHttpClient.Builder();
				build_Http.connectTimeout(15L, TimeUnit.SECONDS);
				build_Http.readTimeout(15L, TimeUnit.SECONDS);
				OkHttpClient httpClient = build_Http.build();
				Call myCall = httpClient.newCall(new Request.Builder().get().url(strUrl).build());
				try {
					Response response = myCall.execute();
					if (response.isSuccessful()) {
						String backInfo =  response.body().string().trim();
						if(mh_Handler!=null){
							Message msg = mh_Handler.obtainMessage();
							msg.what = iLoadSuc;
							msg.obj = backInfo;
							mh_Handler.sendMessage(msg);
						}
					} else {
						if(mh_Handler!=null){
							mh_Handler.sendEmptyMessage(iLoadNok);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					if(mh_Handler!=null){
						mh_Handler.sendEmptyMessage(iLoadNok);
					}
				}
			}
		}.start();
	}
}
