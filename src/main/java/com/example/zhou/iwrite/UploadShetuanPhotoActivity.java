/*
 * Lets the user pick a gallery image, crop it to a square and send it to the server as a group
 * photo, in one of two ways. In web mode, a server page in an embedded WebView asks for a file,
 * and the cropped image is handed back through its file-chooser callback. In the other modes, the
 * JPEG is posted directly as multipart form data, and the returned server path is then reported
 * with a GET request. onActivityResult chains the gallery pick into the crop and the crop into
 * local saving, preview and the WebView answer. Network results come back on background threads as
 * message codes to a static handler, which drops them once onDestroy has run.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadShetuanPhotoActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Request codes tell onActivityResult which started activity is returning; each must differ
	 * from the others.
	 */
	private static final int PHOTO_REQUEST_CAREMA = 1;      //表示相机的请求码
	private static final int PHOTO_REQUEST_GALLERY = 2;    //表示相册的请求码
	private static final int PHOTO_REQUEST_CUT = 3;            //表示相片的请求码
	/**
	 * Name of the crop output file, reused for every crop and deleted after each crop result.
	 */
	private static final String PHOTO_FILE_NAME = "temp_shetuanhoto.jpg"; //表示相片的名字

	private static final int PHOTO_SELMODE_WEB = 1;//通过网页上传图片
	private static final int PHOTO_SELMODE_OKHTTP = 2;//通过OkHttp直接上传图片
	private static final int PHOTO_SELMODE_ONLYOK = 3;//只能通过OkHttp上传，不显示模式切换
	/**
	 * Chosen in onCreate from a stored preference. It drops to PHOTO_SELMODE_ONLYOK if the WebView
	 * cannot be created, and the mode buttons switch it between 1 and 2.
	 */
	private int mi_curphotoselmodel;//1:是WEB模式；2：是OkHttp上传模式；3：仅OkHttp上传模式
	/**
	 * POSTIMG codes report the multipart upload and SAVEIMG codes report the follow-up GET; the
	 * handler only needs the four values to be distinct.
	 */
	private static final int MSG_POSTIMG_NOK = 1710;
	private static final int MSG_POSTIMG_OK = 1810;
	private static final int MSG_SAVEIMG_NOK = 1737;
	private static final int MSG_SAVEIMG_OK = 1838;

	private FrameLayout webViewContainer;
	private WebView wv_showInfo;//显示信息
	private ImageButton ibtn_selphoto_back;//左上角返回
	private Button btn_selphoto_back;//右上角返回
	private Button btn_mode1;//模式1
	private Button btn_mode2;//模式2
	private ViewGroup layout_model;//模式按钮部分
	private ViewGroup layout_upload;//模式2使用的,直接嵌入Image的
	private Button btn_selimg;//选择图片
	private Button btn_upload;//上传图片
	private TextView tv_load_tip;

	/**
	 * Pending file-chooser callbacks from the WebView: the single-Uri form for older WebViews and
	 * the array form for newer ones. sendUriToWebView answers and clears both.
	 */
	private ValueCallback<Uri> mFilePathCallback4;
	private ValueCallback<Uri[]> mFilePathCallback5;


	private CircleImageView img_sel_photo;
	private Handler mh_ProcessHandler;
	/**
	 * Cleared in onDestroy so the handler ignores network results that arrive after the activity
	 * is gone.
	 */
	private boolean mb_isActivityRun;
	private boolean bIsRegitedPhoto;
	private File tempFile;
	private Uri m_uritempFile;
	/**
	 * Cropped bitmap, or null when the crop was cancelled or could not be decoded; the upload
	 * button prefers it over the pixels currently shown.
	 */
	private Bitmap theLastSelHeadBmp;//最后选择的头像文件

	/**
	 * A gallery result with data starts the crop. Without data in web mode, the WebView is
	 * answered with null so its chooser does not stay pending. The gallery branch looks only at
	 * data, not resultCode.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PHOTO_REQUEST_GALLERY) {
			if (data != null) {
				//得到图片的全路径
				Uri uri = data.getData();
				// Shows the picked image at once, before the crop result replaces it.
				img_sel_photo.setImageURI(uri);
				crop(uri);
			}
			else {
				if (mi_curphotoselmodel == PHOTO_SELMODE_WEB) {
					sendUriToWebView(null);
				}
			}
		} else if (requestCode == PHOTO_REQUEST_CAREMA) {
			try {
				if (hasSdcard()) {
					if (tempFile != null && tempFile.exists()) {
						crop(Uri.fromFile(tempFile));
					} else {
						if (mi_curphotoselmodel == PHOTO_SELMODE_WEB) {
							sendUriToWebView(null);
						}
					}
				} else {
					Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == PHOTO_REQUEST_CUT) {
			try {
				// The crop was asked not to return data, so the bitmap is read back from the
				// output file Uri; any result other than RESULT_OK leaves it null.
				theLastSelHeadBmp = (resultCode == RESULT_OK) ? BitmapFactory.decodeStream(getContentResolver().openInputStream(m_uritempFile)) : null;
				if (theLastSelHeadBmp != null) {
					img_sel_photo.setImageBitmap(theLastSelHeadBmp);
					// Returns a MediaStore Uri only in web mode and null otherwise, so only web
					// mode forwards it.
					Uri uriResult = saveImageToGalleryAndToLocal(UploadShetuanPhotoActivity.this, theLastSelHeadBmp, mi_curphotoselmodel);
					if (mi_curphotoselmodel == PHOTO_SELMODE_WEB) {
						sendUriToWebView(uriResult);
					}
				} else if (mi_curphotoselmodel == PHOTO_SELMODE_WEB) {
					sendUriToWebView(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (mi_curphotoselmodel == PHOTO_SELMODE_WEB) {
					sendUriToWebView(null);
				}
				theLastSelHeadBmp = null;
			}
			//当文件不为空时
			try {
				// Temporary files are removed whatever the crop outcome, so the fixed file name
				// starts fresh on the next crop.
				if (tempFile != null) {
					tempFile.delete();
				}
				if (m_uritempFile != null && m_uritempFile.getPath() != null) {
					new File(m_uritempFile.getPath()).delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A null uri tells the page the selection was cancelled. Both callbacks are nulled afterwards
	 * so each chooser request is answered only once.
	 */
	private void sendUriToWebView(Uri uri) {
		if (mFilePathCallback4 != null) {
			if(uri!=null)
				mFilePathCallback4.onReceiveValue(uri);
			else
				mFilePathCallback4.onReceiveValue(null);
		}
		if (mFilePathCallback5 != null) {
			if(uri!=null)
				mFilePathCallback5.onReceiveValue(new Uri[]{uri});
			else
				mFilePathCallback5.onReceiveValue(null);
		}
		mFilePathCallback4 = null;
		mFilePathCallback5 = null;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_uploadphoto);
		mb_isActivityRun=true;
		mh_ProcessHandler=new UpLoadShetuanPhotoHandler(this);
		// Decided before init because createHTMLView inside init may still override it with
		// PHOTO_SELMODE_ONLYOK.
		if(canWebViewMode())
			mi_curphotoselmodel=PHOTO_SELMODE_WEB;
		else
			mi_curphotoselmodel=PHOTO_SELMODE_ONLYOK;
		init();
		Intent i = getIntent();
		if(mi_curphotoselmodel==PHOTO_SELMODE_WEB) {
			if ((wv_showInfo == null) && (i == null)) {
				new AlertDialog.Builder(UploadShetuanPhotoActivity.this)
						.setTitle("温馨提示")
						.setMessage("初始化异常，暂时无法上传照片！")
						.setNegativeButton("OK", null).show();
			} else {
				// The page loads only when the GRPID extra is non-empty; for example, GRPID "12"
				// loads the upload address with "?groupid=12" appended.
				String grpid = i.getStringExtra("GRPID");
				if(grpid!=null && grpid.length()>0) {
					String strUrl = this.getResources().getString(R.string.upload_shetuanphoto_address)+"?groupid="+grpid;
					wv_showInfo.loadUrl(strUrl);
				}
			}
		}
		initGroupPhoto();
		refreshModeUI();
	}

	@Override
	protected void onDestroy() {
		mb_isActivityRun=false;
		super.onDestroy();
	}

	/**
	 * The selected mode button gets a green background at alpha 210 and the other a pale yellow
	 * one at alpha 168. The WebView and the direct-upload panel are shown alternately.
	 */
	private void refreshModeUI()
	{
		if(mi_curphotoselmodel==PHOTO_SELMODE_WEB)
		{
			layout_model.setVisibility(View.VISIBLE);
			btn_mode1.setBackgroundColor(Color.argb(210, 186, 250, 104));
			btn_mode2.setBackgroundColor(Color.argb(168, 255, 251, 208));
			layout_upload.setVisibility(View.GONE);
			wv_showInfo.setVisibility(View.VISIBLE);
		}
		else if(mi_curphotoselmodel==PHOTO_SELMODE_OKHTTP)
		{
			layout_model.setVisibility(View.VISIBLE);
			btn_mode1.setBackgroundColor(Color.argb(168,255, 251, 208));
			btn_mode2.setBackgroundColor(Color.argb(210,186, 250, 104));
			layout_upload.setVisibility(View.VISIBLE);
			wv_showInfo.setVisibility(View.GONE);
		}
		else
		{
			// Only-direct mode hides the mode buttons, so the user cannot switch to the WebView.
			layout_model.setVisibility(View.GONE);
			layout_upload.setVisibility(View.VISIBLE);
			wv_showInfo.setVisibility(View.GONE);
			tv_load_tip.setText(""); //清除了提示
		}
	}

	/**
	 * A null bitmap is ignored. startUpLoad disables both buttons, and only the handler re-enables
	 * them through endUpLoad, on a failure.
	 */
	private void doPostImage(Bitmap bitmap) {
		if(bitmap!=null) {
			startUpLoad();
			postImage(bitmap);
		}
	}

	private void endUpLoad()
	{
		tv_load_tip.setVisibility(View.INVISIBLE);
		btn_upload.setEnabled(true);
		btn_selimg.setEnabled(true);
	}

	private void startUpLoad()
	{
		tv_load_tip.setVisibility(View.VISIBLE);
		tv_load_tip.setText("正在努力上传头像......");
		btn_upload.setEnabled(false);
		btn_selimg.setEnabled(false);
	}

	/**
	 * Encodes the bitmap as a quality-100 JPEG in memory and sends it as form field "picture"
	 * named "1.jpg", asynchronously. Success requires JSON with state "success" and a non-empty
	 * msg, which is passed on as the stored path. Anything else, including a body that is not
	 * JSON, becomes MSG_POSTIMG_NOK. The callbacks run on an OkHttp thread, so all UI work goes
	 * through the handler.
	 */
	private void postImage(Bitmap bitmap) {
		OkHttpClient client = new OkHttpClient();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		RequestBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("picture", "1.jpg",
						RequestBody.create(MediaType.parse("image/jpeg"), outputStream.toByteArray()))
				.build();

		String url = getResources().getString(R.string.img_ip_address2)+"upload/upload-file28.ashx";
		Request request = new Request.Builder()
				.url(url)
				.post(requestBody)
				.build();

		client.newCall(request).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				//失败回调
				if (mh_ProcessHandler != null) {
					mh_ProcessHandler.sendEmptyMessage(MSG_POSTIMG_NOK);
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					String result = response.body().string();
					JSONObject jsonobject = new JSONObject(result);
					String state = jsonobject.getString("state");
					String msg = jsonobject.getString("msg");
					if ((state != null) && (state.equals("success")) && (msg != null) && (msg.length() > 0)) {
						if (mh_ProcessHandler != null) {
							Message m = mh_ProcessHandler.obtainMessage();
							m.what = MSG_POSTIMG_OK;
							m.obj = msg;
							mh_ProcessHandler.sendMessage(m);
						}
					} else {
						if (mh_ProcessHandler != null) {
							mh_ProcessHandler.sendEmptyMessage(MSG_POSTIMG_NOK);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (mh_ProcessHandler != null) {
						mh_ProcessHandler.sendEmptyMessage(MSG_POSTIMG_NOK);
					}
				}
			}
		});
	}

	/**
	 * Second step after a direct upload: tells the server which file path belongs to the group,
	 * with the path appended to the query unencoded, e.g. "?groupid=12&filepath=" plus the msg
	 * from the upload. Nothing is sent when GRPID is missing.
	 */
	private void doUploadUserHeadImgInfo(String strUserHeadImgfilePath)
	{
		Intent i = getIntent();
		if(i!=null) {
			String grpid = i.getStringExtra("GRPID");
			if(grpid!=null && grpid.length()>0) {
				String strUrl = this.getResources().getString(R.string.save_shetuanimginfo_address)+"?groupid="+grpid+"&filepath="+strUserHeadImgfilePath;
				DownLoad_Link_String(strUrl);
			}
		}
	}

	/**
	 * Views are bound before createHTMLView runs, because its failure path already uses
	 * tv_load_tip.
	 */
	private void init()
	{
		tv_load_tip = (TextView) findViewById(R.id.tv_load_tip);
		ibtn_selphoto_back=(ImageButton)findViewById(R.id.ibtn_selphoto_back);
		btn_selphoto_back=(Button)findViewById(R.id.btn_selphoto_back);
		img_sel_photo=(CircleImageView)findViewById(R.id.img_sel_photo);
		webViewContainer=(FrameLayout)findViewById(R.id.selphoto_web_container);
		btn_mode1=(Button)findViewById(R.id.btn_mode1);
		btn_mode2=(Button)findViewById(R.id.btn_mode2);
		layout_model=(ViewGroup) findViewById(R.id.layout_model);
		layout_upload=(ViewGroup)findViewById(R.id.layout_upload);
		btn_selimg=(Button)findViewById(R.id.btn_selimg);
		btn_upload=(Button)findViewById(R.id.btn_upload);
		ibtn_selphoto_back.setOnClickListener(this);
		btn_selphoto_back.setOnClickListener(this);
		btn_mode1.setOnClickListener(this);
		btn_mode2.setOnClickListener(this);
		btn_selimg.setOnClickListener(this);
		btn_upload.setOnClickListener(this);
		createHTMLView();
	}

	/**
	 * Without storage permission, the default drawable is shown. Otherwise the preview shows the
	 * file whose name saveImageToLocal stored in preferences, falling back to the default when no
	 * name is stored or the file is gone.
	 */
	private void initGroupPhoto() {
		if (!CacheInfoMgr.ifHaveStoragePriv(this)) {
			Glide.with(UploadShetuanPhotoActivity.this).load(R.drawable.dd_zaker_user_pre_2x).asBitmap().fitCenter().into(img_sel_photo);
			return;
		}
		SharedPreferences sharePF;
		sharePF = this.getSharedPreferences(this.getResources().getString(R.string.config_file), 0);
		String userHeadImgFile =  sharePF.getString(this.getResources().getString(R.string.shetuan_photo_file), "");
		if (userHeadImgFile != null && userHeadImgFile.trim().length() > 0) {
			String strLocalUrl = CacheInfoMgr.Instance().getSystemDBFilePath(this, userHeadImgFile);
			if (CacheInfoMgr.Instance().isFileExist(strLocalUrl)) {
				bIsRegitedPhoto = true;
				Glide.with(UploadShetuanPhotoActivity.this).load(strLocalUrl).asBitmap().fitCenter().into(img_sel_photo);
			} else {
				bIsRegitedPhoto = false;
				Glide.with(UploadShetuanPhotoActivity.this).load(R.drawable.dd_zaker_user_pre_2x).asBitmap().fitCenter().into(img_sel_photo);
			}
		} else {
			bIsRegitedPhoto = false;
			Glide.with(UploadShetuanPhotoActivity.this).load(R.drawable.dd_zaker_user_pre_2x).asBitmap().fitCenter().into(img_sel_photo);
		}
	}

	/**
	 * All six buttons share this listener and are told apart by view id.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ibtn_selphoto_back || id == R.id.btn_selphoto_back) {
			finish();
		} else if (id == R.id.btn_mode1) {
			mi_curphotoselmodel=PHOTO_SELMODE_WEB;
			refreshModeUI();
		} else if (id == R.id.btn_mode2) {
			mi_curphotoselmodel=PHOTO_SELMODE_OKHTTP;
			refreshModeUI();
		} else if (id == R.id.btn_selimg) {
			doPhotoChooser();
		} else if (id == R.id.btn_upload) {
			if(theLastSelHeadBmp!=null)
				doPostImage(theLastSelHeadBmp);
			else
			{
				// Without a cropped bitmap, the view's drawing cache is copied, so whatever the
				// circular view shows is uploaded, such as the stored or default photo. The copy
				// is made because disabling the cache releases its bitmap.
				img_sel_photo.setDrawingCacheEnabled(true);
				Bitmap bitmap = Bitmap.createBitmap(img_sel_photo.getDrawingCache());
				img_sel_photo.setDrawingCacheEnabled(false);
				if(bitmap!=null)
					doPostImage(bitmap);
				else
					tv_load_tip.setText("图片未选择！");
			}
		}
	}

	/**
	 * True only when external storage is mounted read-write.
	 */
	private boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/**
	 * Starts the system crop action with a 1:1 frame and a 100×100 JPEG output written to
	 * m_uritempFile rather than returned in the intent. If no activity can handle it, web mode
	 * answers the WebView with null.
	 */
	private void crop(Uri uri) {
		try {
			// 裁剪图片意图
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			// 裁剪框的X轴和Y轴比例，1:1代表头像
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// 裁剪后输出图片的尺寸大小
			intent.putExtra("outputX", 100);
			intent.putExtra("outputY", 100);

			intent.putExtra("outputFormat", "JPEG");// 图片格式
			intent.putExtra("noFaceDetection", true);// 取消人脸识别
			intent.putExtra("return-data", false);// 不返回数据，结果写入输出文件
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// From API 29 the output goes to the app-specific pictures directory; earlier versions
			// use the root of external storage.
			if (Build.VERSION.SDK_INT >= 29) {
				m_uritempFile = Uri.parse("file://" + File.separator + this.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + PHOTO_FILE_NAME);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, m_uritempFile);
			} else {
				// 裁剪后输出图片路径
				m_uritempFile = Uri.parse("file://" + File.separator + Environment.getExternalStorageDirectory().getPath() + File.separator + PHOTO_FILE_NAME);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, m_uritempFile);
			}
			startActivityForResult(intent, PHOTO_REQUEST_CUT);
		} catch (Exception e) {
			e.printStackTrace();
			if (mi_curphotoselmodel == PHOTO_SELMODE_WEB) {
				sendUriToWebView(null);
			}
		}
	}

	/**
	 * Writes a quality-90 JPEG named after the current milliseconds into the app folder on
	 * external storage. In web mode it also inserts the image into MediaStore and returns that
	 * Uri, and it keeps a local copy only when the insert produced a Uri. Other modes always keep
	 * the local copy and return null.
	 */
	private Uri saveImageToGalleryAndToLocal(Context context, Bitmap bmp, int selmode) {
		File appDir = new File(Environment.getExternalStorageDirectory(), this.getResources().getString(R.string.app_photo_exstore));
		if (!appDir.exists()) {
			appDir.mkdir();
		}
		String fileName = System.currentTimeMillis() + ".jpg";
		File file = new File(appDir, fileName);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Uri uri = null;
		if (selmode == PHOTO_SELMODE_WEB) {
			try {
				uri = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (uri != null)
				saveImageToLocal(bmp, fileName);
		} else {
			saveImageToLocal(bmp, fileName);
		}
		return uri;
	}

	/**
	 * Saves a quality-100 copy into the CacheInfoMgr directory and stores only the file name in
	 * preferences. initGroupPhoto rebuilds the full path from that name on the next start.
	 */
	private void saveImageToLocal(Bitmap bm1, String fileName) {
		String strSDPath = CacheInfoMgr.Instance().getSystemDBPath(UploadShetuanPhotoActivity.this, fileName);
		File fSDPath = new File(strSDPath);
		if (!(fSDPath.exists() && fSDPath.isDirectory())) {
			fSDPath.mkdir();
		}
		String strLocalUrl = CacheInfoMgr.Instance().getSystemDBFilePath(UploadShetuanPhotoActivity.this, fileName);
		File dest_file = new File(strLocalUrl);
		try {
			FileOutputStream fos = new FileOutputStream(dest_file);
			bm1.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		SharedPreferences sharePF;
		sharePF = this.getSharedPreferences(this.getResources().getString(R.string.config_file), 0);
		SharedPreferences.Editor sharePrePerEdit = sharePF.edit();
		sharePrePerEdit.putString(this.getResources().getString(R.string.shetuan_photo_file), fileName);
		sharePrePerEdit.apply();//提交
		Log.i("zlq-newphoto-local-", fileName);
	}

	/**
	 * Web mode is allowed only when the stored preference string contains "Y"; a missing value or
	 * any exception gives false.
	 */
	private boolean canWebViewMode()
	{
		boolean bCanSendScore=false;
		try {
			SharedPreferences sharePF;
			sharePF = this.getSharedPreferences(this.getResources().getString(R.string.config_file), 0);
			String strCanSendScore = sharePF.getString(this.getResources().getString(R.string.can_send_score), "");
			if (strCanSendScore.contains("Y"))
				bCanSendScore = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return bCanSendScore;
	}

	/**
	 * Single entry point used by both the select button and the WebView chooser callbacks.
	 */
	private void doPhotoChooser()
	{
		doPhotoChooser_new();
	}

	private void doPhotoChooser_new()
	{
		choosePhoto();
	}

	/**
	 * Opens the gallery picker; its result arrives in onActivityResult under
	 * PHOTO_REQUEST_GALLERY.
	 */
	private void choosePhoto()
	{
		try {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			// 开启一个带有返回值的Activity，请求码为PHOTO_REQUEST_GALLERY
			startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Detects the page's navigation to the save-photo script, identified by a substring taken from
	 * resources.
	 */
	private boolean NeedInterActionWeb(String strUrl) {
		if (strUrl.contains(this.getResources().getString(R.string.save_grpphoto_asp))) {
			Log.i("zl1-拦截保存图片url=", strUrl);
			return true;
		} else return false;
	}

	/**
	 * The app requests the save URL itself so its reply reaches the handler as a SAVEIMG message.
	 */
	private void ProcInterActionWeb(WebView view, String strUrl)
	{
		Log.i("zl1-服务器保存图片url=", strUrl);
		DownLoad_Link_String(strUrl);
	}

	private void notifyImageSaveFail() {
		new AlertDialog.Builder(UploadShetuanPhotoActivity.this)
				.setTitle("温馨提示")
				.setMessage("网络或服务器问题，保存图片失败！")
				.setPositiveButton("知道了", null).show();
	}

	/**
	 * Hands result code 16 with extra "result"="ok" back to the caller and closes the screen.
	 */
	private void notifyImageSaveOK()
	{
		Intent i = getIntent();
		i.putExtra("result", "ok");
		setResult(16, i);
		finish();
	}

	/**
	 * Runs a blocking GET on a new thread with 15-second connect and read timeouts. A successful
	 * HTTP reply sends its trimmed body as MSG_SAVEIMG_OK; an HTTP error or IOException sends
	 * MSG_SAVEIMG_NOK. Both upload paths end here.
	 */
	private void DownLoad_Link_String(final String strUrl) {
		Thread t = new Thread() {
			public void run() {
				OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
				clientBuilder = clientBuilder.connectTimeout(15, TimeUnit.SECONDS);
				clientBuilder = clientBuilder.readTimeout(15, TimeUnit.SECONDS);
				OkHttpClient client = clientBuilder.build();
				Request request = new Request.Builder().get().url(strUrl).build();
				Call call = client.newCall(request);
				try {
					Response response = call.execute();
					if (response.isSuccessful()) {
						final String strResult = response.body().string().trim();
						if (mh_ProcessHandler != null) {
							Message m = mh_ProcessHandler.obtainMessage();
							m.what = MSG_SAVEIMG_OK;
							m.obj = strResult;
							mh_ProcessHandler.sendMessage(m);
						}
					} else if (mh_ProcessHandler != null) {
						mh_ProcessHandler.sendEmptyMessage(MSG_SAVEIMG_NOK);
					}
				} catch (IOException e) {
					e.printStackTrace();
					if (mh_ProcessHandler != null) {
						mh_ProcessHandler.sendEmptyMessage(MSG_SAVEIMG_NOK);
					}
				}

			}
		};
		t.start();
	}

	/**
	 * The WebView is built in code and added to the container; any exception leaves it null and
	 * forces only-direct mode.
	 */
	private void createHTMLView() {
		try {
			wv_showInfo = new WebView(UploadShetuanPhotoActivity.this);
			webViewContainer.addView(wv_showInfo);
			ViewGroup.LayoutParams l = wv_showInfo.getLayoutParams();
			l.height = ViewGroup.LayoutParams.MATCH_PARENT;
			l.width = ViewGroup.LayoutParams.MATCH_PARENT;
			wv_showInfo.setLayoutParams(l);
			// Zero means fully transparent, so the container background shows through.
			wv_showInfo.setBackgroundColor(0x0000);
			initWebViewSettings();
		} catch (Exception e) {
			e.printStackTrace();
			wv_showInfo = null;
			tv_load_tip.setVisibility(View.INVISIBLE);
			mi_curphotoselmodel=PHOTO_SELMODE_ONLYOK;
		}
	}

	private void initWebViewSettings() {
		WebSettings webSettings = wv_showInfo.getSettings();
		//设置自适应屏幕
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		//缓存
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		//开启JavaScript支持
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("UTF-8");
		wv_showInfo.setWebViewClient(new WebViewClient() {
			// Returning true keeps the WebView from loading the save URL itself while the app
			// requests it instead.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (NeedInterActionWeb(url)) {
					ProcInterActionWeb(view, url);
					return true;
				} else
					return false;
			}

			// Replaces the failed page with a fixed message and hides the loading tip.
			@Override
			public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
				super.onReceivedError(webView, webResourceRequest, webResourceError);
				webView.loadData("<html><body><h2>Connecting... failed! Please check network settings! <h2></body></html>", "text/html", "UTF-8");
				tv_load_tip.setVisibility(View.INVISIBLE);
			}
		});
		wv_showInfo.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Progress 100 means the page finished loading, so the tip is hidden.
				if (newProgress == 100) {
					tv_load_tip.setVisibility(View.INVISIBLE);
				}
			}

			//旧版WebView的文件选择回调
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				// Older WebView versions call these openFileChooser overloads by name; they carry
				// no @Override because the public WebChromeClient API does not declare them.
				mFilePathCallback4 = uploadMsg;
				doPhotoChooser();
			}

			//旧版WebView的文件选择回调
			public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
				mFilePathCallback4 = uploadMsg;
				doPhotoChooser();
			}

			//旧版WebView的文件选择回调
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				mFilePathCallback4 = uploadMsg;
				doPhotoChooser();
			}

			//新版WebView的文件选择回调
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// Returning true promises that the callback will be answered, which
				// sendUriToWebView does after the pick and crop.
				mFilePathCallback5 = filePathCallback;
				doPhotoChooser();
				return true;
			}
		});
	}

	private boolean canOpenCamera()
	{
		return true;
	}

	/**
	 * Static, holding the activity weakly, so queued messages do not keep a finished activity
	 * alive. It is created on the main thread in onCreate, so handleMessage runs there and may
	 * touch views.
	 */
	private static class UpLoadShetuanPhotoHandler extends Handler {
		private final WeakReference<UploadShetuanPhotoActivity> mActivity; //弱引用
		public UpLoadShetuanPhotoHandler(UploadShetuanPhotoActivity activity){
			mActivity = new WeakReference<>(activity); //运用弱引用
		}
		@Override
		public void handleMessage(Message msg) {
			UploadShetuanPhotoActivity activity=mActivity.get();
			if(activity!=null) {
				if(activity.mb_isActivityRun) {
					switch (msg.what) {
						case MSG_POSTIMG_NOK:
							activity.endUpLoad();
							activity.notifyImageSaveFail();
							break;
						// The save counts as done when the reply contains "success" anywhere;
						// otherwise the buttons come back and a failure dialog shows.
						case MSG_SAVEIMG_OK:
							String strResult = (String) msg.obj;
							Log.i("zlq-保存图片结果=", strResult);
							if (strResult.contains("success")) {
								activity.notifyImageSaveOK();
							} else {
								activity.endUpLoad();
								activity.notifyImageSaveFail();
							}
							break;
						case MSG_SAVEIMG_NOK:
							activity.endUpLoad();
							activity.notifyImageSaveFail();
							break;
						// The buttons stay disabled here; the follow-up request's SAVEIMG result
						// finishes the screen or re-enables them.
						case MSG_POSTIMG_OK:
							activity.tv_load_tip.setText("上传完成，正在更新...");
							activity.doUploadUserHeadImgInfo((String)msg.obj);
							break;
					}
				}
			}
		}
	}
}
