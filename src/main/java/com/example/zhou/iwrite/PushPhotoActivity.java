/*
 * Lets the user pick a gallery image, upload it as a JPEG, and then register the uploaded path
 * with a second request built from the launch extras. mHandler routes both replies. An upload
 * reply with a usable path leads to savePhoto, and a save reply containing "success" ends with
 * RESULT_OK. Anything else re-enables the upload button. Callers pass the addresses and ids as
 * extras, as CreateGrpActivity does for a club image.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

// 发图：选一张图片，上传到 UpImgAsp（与社团头像相同的 multipart 上传），再用返回的路径请求 SaveImgAsp
public class PushPhotoActivity extends AppCompatActivity implements View.OnClickListener {
    private static final int PHOTO_REQUEST_GALLERY = 2;
    private static final int MSG_POST = 0x51;
    private static final int MSG_SAVE = 0x52;
    private ImageView iv_photo;
    /**
     * Image chosen from the gallery. The upload button does nothing until it is set.
     */
    private Bitmap mBitmap;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String result = (String) msg.obj;
            // Only an upload reply is parsed for a path; a save reply gets null here and is judged
            // by its text.
            String path = msg.what == MSG_POST ? uploadedPath(result) : null;
            if (path != null) {
                savePhoto(path);
            } else if (msg.what == MSG_SAVE && result != null && result.contains("success")) {
                setResult(RESULT_OK);
                finish();
            } else {
                findViewById(R.id.btn_upload).setEnabled(true);
                Toast.makeText(PushPhotoActivity.this, "网络或服务器问题，发送图片失败！", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pushphoto);
        iv_photo = findViewById(R.id.iv_photo);
        findViewById(R.id.ibtn_back).setOnClickListener(this);
        findViewById(R.id.btn_selimg).setOnClickListener(this);
        findViewById(R.id.btn_upload).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ibtn_back) {
            finish();
        } else if (id == R.id.btn_selimg) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
        } else if (mBitmap != null) {
            // Stays disabled until a failure re-enables it or a success closes the screen.
            v.setEnabled(false);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Encoded as JPEG at quality 85 and sent as the form part "picture" with the file name
            // "1.jpg".
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("picture", "1.jpg", RequestBody.create(MediaType.parse("image/jpeg"), out.toByteArray())).build();
            TalkCenterActivity.httpCall(getIntent().getStringExtra("UpImgAsp"), body, mHandler, MSG_POST);
        }
    }

    /**
     * Expects a JSON reply such as {"state":"success","msg":"<path>"} and returns msg. A null
     * reply, non-JSON text, a missing key, another state or an empty msg all give null.
     */
    private static String uploadedPath(String result) {
        try {
            JSONObject json = new JSONObject(result == null ? "" : result);
            return json.getString("state").equals("success") && json.getString("msg").length() > 0 ? json.getString("msg") : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private void savePhoto(String path) {
        Intent it = getIntent();
        // Any of these extras the caller did not pass is concatenated as the text "null".
        String url = it.getStringExtra("SaveImgAsp") + "?senduid=" + it.getStringExtra("SendUid") + "&senduserimg=" + it.getStringExtra("SendImg")
                + "&talktype=" + it.getStringExtra("RecvUid") + "&groupid=" + it.getStringExtra("RecvImg")
                + "&netname=" + CacheInfoMgr.getLocalUserNetName(this) + "&filepath=" + path;
        TalkCenterActivity.httpCall(url, null, mHandler, MSG_SAVE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns no data and is ignored. A decode failure is only logged,
        // leaving the previous image.
        if (requestCode == PHOTO_REQUEST_GALLERY && data != null && data.getData() != null) {
            try {
                mBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
                iv_photo.setImageBitmap(mBitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
