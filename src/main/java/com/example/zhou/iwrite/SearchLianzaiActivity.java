/*
 * Implements SearchActivity's search hooks for serialised works. doSearch fetches the URL-encoded
 * keyword on a background thread and posts one message to the inherited handler, with obj left
 * null when the request fails. showResult splits the reply into records and maps each into the
 * keys the shared list uses.
 */
package com.example.zhou.iwrite;

import android.os.Message;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// Searches the serialised works on the server (search_lianzai_asp?key=), records as get_ln_writelist_asp sends them.
public class SearchLianzaiActivity extends SearchActivity {
    @Override
    protected void doSearch(final String strKey) {
        final String strUrl = getResources().getString(R.string.search_lianzai_asp) + "?key=";
        new Thread() {
            @Override
            public void run() {
                // Obtained before the request so a failure still sends it, with a null obj as the
                // failure signal.
                Message msg = mh_Handler.obtainMessage();
                try {
                    Response response = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
                            .newCall(new Request.Builder().get().url(strUrl + URLEncoder.encode(strKey, "UTF-8")).build()).execute();
                    if (response.isSuccessful())
                        msg.obj = response.body().string().trim();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mh_Handler.sendMessage(msg);
            }
        }.start();
    }

    @Override
    protected void showResult(Message msg) {
        // Cleared first so a failed search leaves an empty list rather than old results.
        mlst_Show.clear();
        if (msg.obj == null) {
            Toast.makeText(this, "数据读取失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        // Limit -1 keeps trailing empty strings, and the loop stops before the last piece.
        // Example: "a<br>b<br>" splits into a, b and an empty string, giving two records.
        String[] records = ((String) msg.obj).split("<br>", -1);
        for (int i = 0; i < records.length - 1; i++) {
            Map<String, String> map = new HashMap<>();
            for (String strKey : new String[]{"title", "maintype", "filelink", "wordnum", "subtype"})
                map.put(strKey, CacheInfoMgr.getValueByKey(records[i], strKey));
            // Copies title and maintype under name and grade, and prefixes the word count, so
            // these rows share the keys used elsewhere in mlst_Show.
            map.put("name", map.get("title"));
            map.put("grade", map.get("maintype"));
            map.put("wordnum", "字数：" + map.get("wordnum"));
            mlst_Show.add(map);
        }
    }
}
