/*
 * Keeps a shared image on external storage in step with a version tag held by CacheInfoMgr. On
 * each start, onStartCommand builds the target directory, file name and URL from string resources.
 * NeedDnShareImg then decides whether to fetch: it compares the tag saved in preferences with the
 * current tag, and checks that the directory and file still exist. DownLoadImgFile fetches on a
 * background thread and re-encodes the image as JPEG. SaveDnShareImgTag records the current tag
 * only after the file is written, so a failed download is retried on the next start.
 */
package com.example.zhou.iwrite;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.IBinder;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 更新小程序分享的图片
 */
public class DnLoadImgService extends Service {

    public DnLoadImgService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        // Only started, never bound, so no binder is returned.
        return null;
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId)
    {
        String strPath = "";
        String strImgName = "";
        String strUrl1 = "";
        // The directory and file name built here must match the ones rebuilt in NeedDnShareImg,
        // because that check looks for this same file.
        strPath = Environment.getExternalStorageDirectory()
                +File.separator
                + getResources().getString(R.string.app_photo_exstore);

        strImgName = getResources().getString(R.string.share_weixin_img);

        // The image name is appended to the help address with no separator inserted.
        strUrl1 = getResources().getString(R.string.help_address);
        strUrl1 += strImgName;

        if ( NeedDnShareImg() )
        {
            DownLoadImgFile(strUrl1,strPath,strImgName);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private boolean NeedDnShareImg()
    {
        boolean b_ret = false;
        SharedPreferences pref =
                getSharedPreferences(
                        getResources().getString(R.string.config_file), MODE_PRIVATE);

        String strKey = getResources().getString(R.string.dn_share_wximg);
        // A missing entry reads as "0". On a first run this differs from the current tag, and so
        // triggers a download, unless that tag is also "0".
        String strTimeTag = pref.getString(strKey,"0");

        b_ret = !( strTimeTag.equals(CacheInfoMgr.Instance().getDnShareImgTag()));

        // Even when the tags match, a deleted directory or image file forces a fresh download.
        if ( !b_ret )
        {
            String strPath = "";
            String strImgName = "";

            strPath = Environment.getExternalStorageDirectory()
                    +File.separator
                    + getResources().getString(R.string.app_photo_exstore);

            strImgName = getResources().getString(R.string.share_weixin_img);

            File file = new File(strPath);
            if ( !file.exists() )
            {
                b_ret = true;
            }
            else
            {
                file = new File(strPath,strImgName);
                if ( !file.exists() )
                {
                    b_ret = true;
                }
            }
        }

        return b_ret;
    }

    private void SaveDnShareImgTag()
    {
        SharedPreferences confSET = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        String strKey = getResources().getString(R.string.dn_share_wximg);
        SharedPreferences.Editor editor = confSET.edit();

        // Called only after the JPEG has been written and closed, so the saved tag marks the file
        // on disk as current.
        editor.putString(strKey, CacheInfoMgr.Instance().getDnShareImgTag());

        // commit writes synchronously, but it runs on the download thread rather than the main
        // thread.
        editor.commit();

    }

    private void DownLoadImgFile(String strDnLink,String strPathName,String strFileName)
    {
        // A null or empty argument ends the call silently, with nothing downloaded and no tag
        // saved.
        if (strDnLink == null ||
                strPathName == null ||
                strFileName == null)
        {
            return;
        }

        if ( ( strDnLink.length() <= 0 )||
                ( strPathName.length() <= 0 )||
                ( strFileName.length() <= 0 ) )
        {
            return;
        }

        File file = new File(strPathName);

        if ( !file.exists() )
        {
            // mkdir creates only the last path level and its result is not checked. If it fails,
            // creating the file below throws an IOException, which is caught there.
            file.mkdir();
        }

        Thread downLoadThread = new Thread()
        {
            @Override
            public void run()
            {
                // Each download builds its own client with 20-second connect and read timeouts,
                // and the blocking call runs off the main thread.
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(20, TimeUnit.SECONDS);
                builder.readTimeout(20, TimeUnit.SECONDS);

                OkHttpClient client = builder.build();

                Request request = new Request.Builder().get().url(strDnLink).build();
                InputStream inputStream = null;
                Call call = client.newCall(request);

                try
                {
                    Response rsp = call.execute();
                    if (rsp.isSuccessful())
                    {
                        inputStream = rsp.body().byteStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        // A body that does not decode as an image is discarded and the tag stays
                        // unsaved, so the next start tries again.
                        if (bitmap == null)
                        {
                            inputStream.close();
                            rsp.close();
                            return;
                        }

                        File imageFile = new File(strPathName, strFileName);
                        imageFile.createNewFile();
                        FileOutputStream fos = new FileOutputStream(imageFile);

                        // The decoded bitmap is re-encoded as JPEG at quality 100 whatever format
                        // was sent, replacing any earlier file of the same name.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                        fos.flush();
                        fos.close();

                        inputStream.close();
                        rsp.close();

                        SaveDnShareImgTag();
                    }
                }
                catch (IOException e)
                {
                    // On I/O failure the tag is not saved, which leaves NeedDnShareImg returning
                    // true on the next start.
                    e.printStackTrace();
                }
            }
        };

        downLoadThread.start();
    }
}
