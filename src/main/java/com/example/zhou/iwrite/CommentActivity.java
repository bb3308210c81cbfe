/*
 * Lists, posts and deletes the comments of one article, using the FILE extra as the article key
 * for the server and DIR as the author's user id. Each network call goes through doRequest on its
 * own thread and comes back to mh_ProcMessage, whose what code picks the action. MSG_LIST_OK
 * rebuilds marr_ItemList from the body, and a successful MSG_COMMENT_OK refreshes the list.
 * marr_ItemList is shared with CommentContainer, so it is changed only on the UI thread and always
 * followed by notifyDataSetChanged.
 */
package com.example.zhou.iwrite;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// The comments of one article (FILE = title, DIR = author id): list, post, delete; the readers' comment protocol.
public class CommentActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Codes for mh_ProcMessage. doRequest posts the given code with the body on success; on
     * failure it posts MSG_COMMENT_NOK for a post or 0 for anything else, and the handler ignores
     * 0.
     */
    private static final int MSG_LIST_OK = 5101;
    private static final int MSG_COMMENT_OK = 5102;
    private static final int MSG_COMMENT_NOK = 5103;
    /**
     * Separator that ends each record in the comment list reply.
     */
    static final String DATA_FLIT_KEY = "<br>";

    private String mstr_Title;
    private String mstr_AuthorUid;
    private EditText edt_discuss_content;
    private Button btn_discuss_push;
    /**
     * Rows shown by cmtContainer, each map holding username, id and comment.
     */
    private ArrayList<HashMap<String, String>> marr_ItemList = new ArrayList<>();
    private CommentContainer cmtContainer;

    private Handler mh_ProcMessage = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // After the list is shown, the next check returns, since MSG_LIST_OK is neither post
            // code.
            if (msg.what == MSG_LIST_OK)
                showCommentList((String) msg.obj);
            if (msg.what != MSG_COMMENT_OK && msg.what != MSG_COMMENT_NOK)
                return;
            // MSG_COMMENT_NOK carries no obj, so the what code is tested first and the null is
            // never cast or searched.
            if (msg.what == MSG_COMMENT_OK && ((String) msg.obj).contains("success")) {
                edt_discuss_content.setText("");
                refreshComment();
            } else
                Toast.makeText(CommentActivity.this, "评论失败：服务器或者网络问题", Toast.LENGTH_LONG).show();
            // Re-enabled for both outcomes, undoing the disable in onClick.
            btn_discuss_push.setEnabled(true);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        mstr_Title = getIntent().getStringExtra("FILE");
        mstr_AuthorUid = getIntent().getStringExtra("DIR");
        ((TextView) findViewById(R.id.tv_TitleInfo)).setText(mstr_Title);
        edt_discuss_content = (EditText) findViewById(R.id.edt_discuss_content);
        btn_discuss_push = (Button) findViewById(R.id.btn_discuss_push);
        btn_discuss_push.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        cmtContainer = new CommentContainer(this, (LinearLayout) findViewById(R.id.discuss_web_container), marr_ItemList);
        cmtContainer.setOnItemClickListener(new CommentContainer.OnItemClickListener() {
            @Override
            public void onClick(int index) {
                procCommentItemClick(index);
            }
        });
        refreshComment();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
            return;
        }
        // An empty net name means the user is not registered, so posting is refused before the
        // content is checked.
        String strNetName = CacheInfoMgr.getLocalUserNetName(this);
        String strContent = edt_discuss_content.getText().toString().trim();
        if (strNetName.length() <= 0) {
            Toast.makeText(this, "需要注册用户才可以发表作文评论！", Toast.LENGTH_SHORT).show();
            return;
        }
        // Blank content is ignored without a message.
        if (strContent.length() <= 0)
            return;
        // The limit counts characters after trimming: 150 is sent, while 151 opens the dialog.
        if (strContent.length() > 150) {
            new AlertDialog.Builder(this).setTitle("温馨提示").setMessage("评论不能超出150字！").setNegativeButton("知道啦", null).show();
            return;
        }
        // Stays disabled until the handler gets MSG_COMMENT_OK or MSG_COMMENT_NOK, so a second tap
        // cannot post the same comment twice.
        btn_discuss_push.setEnabled(false);
        FormBody body = new FormBody.Builder().add("netname", strNetName).add("pushid", mstr_Title)
                .add("discontent", strContent).add("username", CacheInfoMgr.getLocalUserId(this)).build();
        doRequest(new Request.Builder().post(body).url(getResources().getString(R.string.save_comment_asp)).build(), MSG_COMMENT_OK);
    }

    /**
     * Only the comment's writer or the article's author may delete. For any other user, or one not
     * logged in, the tap does nothing.
     */
    private void procCommentItemClick(final int index) {
        String strUid = CacheInfoMgr.getLocalUserId(this);
        final String strId = marr_ItemList.get(index).get("id");
        if (strUid.length() <= 0 || !(strUid.equals(marr_ItemList.get(index).get("username")) || strUid.equals(mstr_AuthorUid)))
            return;
        new AlertDialog.Builder(this).setTitle("温馨提示").setMessage("亲，请问您确定要删除当前评论吗？").setNegativeButton("不删除", null)
                .setPositiveButton("确定删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete reply comes back with code 0, which the handler ignores, so
                        // the row is removed below at once whatever the server answers.
                        String strUrl = getResources().getString(R.string.del_comment_asp) + "?id=" + strId + "&pushtitle=" + mstr_Title;
                        doRequest(new Request.Builder().get().url(strUrl).build(), 0);
                        marr_ItemList.remove(index);
                        cmtContainer.notifyDataSetChanged();
                    }
                }).show();
    }

    private void refreshComment() {
        try {
            // The title is trimmed and UTF-8 encoded for the pushid query. URLEncoder can throw
            // only for an unknown charset, and UTF-8 is always available.
            String strUrl = getResources().getString(R.string.get_comment_asp) + "?pushid=" + URLEncoder.encode(mstr_Title.trim(), "UTF-8");
            doRequest(new Request.Builder().get().url(strUrl).build(), MSG_LIST_OK);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showCommentList(String result) {
        // A reply that carries a zannum value starts with a header record, which is cut off up to
        // and including the first "<br>".
        if (CacheInfoMgr.getValueByKey(result, "zannum").length() > 0)
            result = result.substring(result.indexOf(DATA_FLIT_KEY) + DATA_FLIT_KEY.length());
        marr_ItemList.clear();
        // Each piece ending in "<br>" becomes one row, and text after the last separator is
        // dropped. For example, "a<br>b<br>" gives two rows and "a<br>b" gives one.
        for (int nPos = result.indexOf(DATA_FLIT_KEY); nPos >= 0; nPos = result.indexOf(DATA_FLIT_KEY)) {
            String item_data = result.substring(0, nPos);
            result = result.substring(nPos + DATA_FLIT_KEY.length());
            HashMap<String, String> hm_item = new HashMap<>();
            hm_item.put("username", CacheInfoMgr.getValueByKey(item_data, "username"));
            hm_item.put("id", CacheInfoMgr.getValueByKey(item_data, "id"));
            hm_item.put("comment", CacheInfoMgr.getValueByKey(item_data, "comment"));
            marr_ItemList.add(hm_item);
        }
        cmtContainer.notifyDataSetChanged();
    }

    /**
     * Runs the call on a new thread with 15 second connect and read timeouts. The trimmed body
     * reaches the handler only for a 2xx reply.
     */
    private void doRequest(final Request request, final int nSuccess) {
        new Thread() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();
                try {
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        mh_ProcMessage.obtainMessage(nSuccess, response.body().string().trim()).sendToTarget();
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A failed post becomes MSG_COMMENT_NOK so the button is re-enabled; other
                // failures send 0 and are dropped.
                mh_ProcMessage.sendEmptyMessage(nSuccess == MSG_COMMENT_OK ? MSG_COMMENT_NOK : 0);
            }
        }.start();
    }
}
