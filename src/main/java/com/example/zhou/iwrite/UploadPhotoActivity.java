/*
 * Changes the user's avatar in stages. The gallery pick returns a URI, crop sends it to the system
 * crop activity, which writes a 100x100 JPEG to a file, and the decoded result is kept in
 * theLastSelHeadBmp. Upload posts that bitmap as multipart JPEG, and the JSON reply's msg, the
 * server path, is then registered for the user with a GET. Only when that reply contains "success"
 * is the image saved locally, the path and a score bonus stored, and result 16 returned.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.ScoreShop.ScoreShopUtil;
import com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview.CircleImageView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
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

// 上传用户头像（同 UploadShetuanPhotoActivity，只用 OkHttp 上传）：选图、裁剪、上传、保存到用户信息
public class UploadPhotoActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Request codes for the gallery pick and the crop step, matched in onActivityResult.
	 */
	private static final int PHOTO_REQUEST_GALLERY = 2;
	private static final int PHOTO_REQUEST_CUT = 3;
	private static final String PHOTO_FILE_NAME = "temp_userphoto.jpg";
	/**
	 * what codes for the two network stages, handled by UpLoadPhotoHandler.
	 */
	private static final int MSG_POSTIMG_NOK = 1710;
	private static final int MSG_POSTIMG_OK = 1810;
	private static final int MSG_SAVEIMG_NOK = 1737;
	private static final int MSG_SAVEIMG_OK = 1838;

	private CircleImageView img_sel_photo;
	private TextView tv_load_tip;
	private Button btn_selimg, btn_upload;
	/**
	 * Set in crop before the crop activity starts, and read when the PHOTO_REQUEST_CUT result
	 * arrives.
	 */
	private Uri m_uritempFile;
	/**
	 * Null until a crop succeeds; upload refuses to start while it is null.
	 */
	private Bitmap theLastSelHeadBmp;
	/**
	 * Server path from the upload reply. It is sent with the register request and stored on
	 * success.
	 */
	private String mstr_servImgPath;
	private Handler mh_ProcessHandler;
	/**
	 * Cleared in onDestroy; the handler drops every message once it is false.
	 */
	private boolean mb_isActivityRun;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uploadphoto);
		mb_isActivityRun = true;
		mh_ProcessHandler = new UpLoadPhotoHandler(this);
		tv_load_tip = findViewById(R.id.tv_load_tip);
		img_sel_photo = findViewById(R.id.img_sel_photo);
		btn_selimg = findViewById(R.id.btn_selimg);
		btn_upload = findViewById(R.id.btn_upload);
		// Only the upload section of the shared layout is shown.
		findViewById(R.id.layout_model).setVisibility(View.GONE);
		findViewById(R.id.selphoto_web_container).setVisibility(View.GONE);
		findViewById(R.id.layout_upload).setVisibility(View.VISIBLE);
		tv_load_tip.setText("");
		int[] ids = {R.id.ibtn_selphoto_back, R.id.btn_selphoto_back, R.id.btn_selimg, R.id.btn_upload};
		for (int id : ids)
			findViewById(id).setOnClickListener(this);
		// The local avatar file name is read from the config file, defaulting to "userphoto.jpg".
		String strLocalUrl = CacheInfoMgr.Instance().getSystemDBFilePath(this, getSharedPreferences(getString(R.string.config_file), 0)
				.getString(getString(R.string.user_photo_file), "userphoto.jpg"));
		// Without storage permission, or when the file does not exist, the built-in default image
		// is shown instead.
		if (CacheInfoMgr.ifHaveStoragePriv(this) && CacheInfoMgr.Instance().isFileExist(strLocalUrl))
			Glide.with(this).load(strLocalUrl).asBitmap().fitCenter().into(img_sel_photo);
		else
			Glide.with(this).load(R.drawable.dd_zaker_user_pre_2x).asBitmap().fitCenter().into(img_sel_photo);
	}

	@Override
	protected void onDestroy() {
		mb_isActivityRun = false;
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick has no data and does nothing. A picked image goes straight to cropping.
		if (requestCode == PHOTO_REQUEST_GALLERY && data != null && data.getData() != null) {
			crop(data.getData());
		} else if (requestCode == PHOTO_REQUEST_CUT) {
			try {
				// A cancelled crop clears any earlier selection. A decode exception is caught
				// below and also leaves it null.
				theLastSelHeadBmp = (resultCode == RESULT_OK) ? BitmapFactory.decodeStream(getContentResolver().openInputStream(m_uritempFile)) : null;
				// The preview changes only when decoding produced a bitmap.
				if (theLastSelHeadBmp != null)
					img_sel_photo.setImageBitmap(theLastSelHeadBmp);
			} catch (Exception e) {
				e.printStackTrace();
				theLastSelHeadBmp = null;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void crop(Uri uri) {
		try {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// Square 1:1 crop, output at 100x100.
			intent.putExtra("outputX", 100);
			intent.putExtra("outputY", 100);
			intent.putExtra("outputFormat", "JPEG");
			intent.putExtra("noFaceDetection", true);
			// With return-data false, the crop activity writes its result to the EXTRA_OUTPUT file
			// rather than into the result intent.
			intent.putExtra("return-data", false);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// A fixed file name, so each crop overwrites the previous one.
			m_uritempFile = Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), PHOTO_FILE_NAME));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, m_uritempFile);
			startActivityForResult(intent, PHOTO_REQUEST_CUT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ibtn_selphoto_back || id == R.id.btn_selphoto_back) {
			finish();
		} else if (id == R.id.btn_selimg) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
		} else if (id == R.id.btn_upload) {
			// Upload requires a bitmap from a successful crop.
			if (theLastSelHeadBmp == null) {
				tv_load_tip.setText("图片未选择！");
				return;
			}
			tv_load_tip.setText("正在努力上传头像......");
			// Both buttons stay disabled until notifyImageSaveFail enables them again; on success
			// the screen closes.
			btn_upload.setEnabled(false);
			btn_selimg.setEnabled(false);
			postImage(theLastSelHeadBmp);
		}
	}

	private void postImage(Bitmap bitmap) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// Quality 100 gives the largest JPEG for the already small 100x100 bitmap.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("picture", "1.jpg", RequestBody.create(MediaType.parse("image/jpeg"), outputStream.toByteArray()))
				.build();
		String url = getString(R.string.img_ip_address2) + CacheInfoMgr.UPLOAD_IMG_ASHX;
		// enqueue runs the callbacks on an OkHttp thread, so every outcome is passed through
		// mh_ProcessHandler to reach the views.
		new OkHttpClient().newCall(new Request.Builder().url(url).post(requestBody).build()).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				mh_ProcessHandler.sendEmptyMessage(MSG_POSTIMG_NOK);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Any HTTP status arrives here. Success needs a JSON body whose state is "success"
				// and whose msg is not empty; a parse error or any other state falls through to
				// MSG_POSTIMG_NOK.
				try {
					JSONObject jsonobject = new JSONObject(response.body().string());
					String msg = jsonobject.getString("msg");
					if (jsonobject.getString("state").equals("success") && msg.length() > 0) {
						mh_ProcessHandler.sendMessage(mh_ProcessHandler.obtainMessage(MSG_POSTIMG_OK, msg));
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				mh_ProcessHandler.sendEmptyMessage(MSG_POSTIMG_NOK);
			}
		});
	}

	/**
	 * Registers the uploaded path. A 2xx reply is posted trimmed as MSG_SAVEIMG_OK; a non-2xx
	 * status or an IOException posts MSG_SAVEIMG_NOK.
	 */
	private void DownLoad_Link_String(final String strUrl) {
		new Thread() {
			public void run() {
				OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
				try {
					Response response = client.newCall(new Request.Builder().get().url(strUrl).build()).execute();
					if (response.isSuccessful()) {
						mh_ProcessHandler.sendMessage(mh_ProcessHandler.obtainMessage(MSG_SAVEIMG_OK, response.body().string().trim()));
						return;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				mh_ProcessHandler.sendEmptyMessage(MSG_SAVEIMG_NOK);
			}
		}.start();
	}

	/**
	 * Clears the tip and enables both buttons so the user can try again.
	 */
	private void notifyImageSaveFail() {
		tv_load_tip.setText("");
		btn_upload.setEnabled(true);
		btn_selimg.setEnabled(true);
		new AlertDialog.Builder(this).setTitle("温馨提示")
				.setMessage("网络或服务器问题，保存图片失败！")
				.setPositiveButton("知道了", null).show();
	}

	private void notifyImageSaveOK() {
		// The file name is the current time in milliseconds. It is saved under user_photo_file,
		// the same key onCreate reads to find the local avatar.
		String fileName = System.currentTimeMillis() + ".jpg";
		try {
			File file = getDatabasePath(fileName);
			// Creates the parent directory of the database path if it does not exist yet.
			file.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			theLastSelHeadBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			getSharedPreferences(getString(R.string.config_file), 0).edit().putString(getString(R.string.user_photo_file), fileName).apply();
		} catch (IOException e) {
			e.printStackTrace();
		}
		CacheInfoMgr.Instance().setUserServImgPath(this, mstr_servImgPath);
		// Adds NEW_PHOTO_SCORE to the stored score on every successful upload.
		ScoreShopUtil.saveCurScore(this, ScoreShopUtil.getCurScore(this) + CacheInfoMgr.NEW_PHOTO_SCORE);//设置头像送积分
		Intent i = getIntent();
		i.putExtra("result", "ok");
		// Returns result code 16 with "result" set to "ok" on the launching intent.
		setResult(16, i);
		finish();
	}

	/**
	 * Holds the activity weakly. A cleared reference or a destroyed activity makes it drop the
	 * message.
	 */
	private static class UpLoadPhotoHandler extends Handler {
		private final WeakReference<UploadPhotoActivity> mActivity;

		UpLoadPhotoHandler(UploadPhotoActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			UploadPhotoActivity activity = mActivity.get();
			if (activity == null || !activity.mb_isActivityRun)
				return;
			switch (msg.what) {
				// Stores the server path, then sends the register request with the local user id
				// as username and that path as filepath.
				case MSG_POSTIMG_OK:
					activity.tv_load_tip.setText("上传完成，正在更新...");
					activity.mstr_servImgPath = (String) msg.obj;
					activity.DownLoad_Link_String(activity.getString(R.string.save_userimginfo_address) + "?username="
							+ CacheInfoMgr.getLocalUserId(activity) + "&filepath=" + activity.mstr_servImgPath);
					break;
				case MSG_SAVEIMG_OK:
					// A reply without "success" has no break and falls through to the failure case
					// below.
					if (((String) msg.obj).contains("success")) {
						activity.notifyImageSaveOK();
						break;
					}
				// Failures in either the upload or the register stage restore the buttons and show
				// the dialog.
				case MSG_POSTIMG_NOK:
				case MSG_SAVEIMG_NOK:
					activity.notifyImageSaveFail();
					break;
			}
		}
	}
}
