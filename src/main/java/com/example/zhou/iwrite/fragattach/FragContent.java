/*
 * Displays one article. setContentData supplies a map whose "name" and "subtype" entries choose
 * the title and the server path. Once the view exists, onViewCreated wires the buttons, applies
 * the saved font size and starts the download. A background thread fetches the page with OkHttp
 * and posts either the text or a failure code to a static Handler that holds the fragment only
 * weakly. On the main thread that handler reformats the text into simple HTML, shows it and
 * records the title in the history. The author button is revealed when the text carries an author
 * id; the contribute button shows only for titles containing the fixed marker text.
 */
package com.example.zhou.iwrite.fragattach;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.ContributeActivity;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.RegUserActivity;
import com.example.zhou.iwrite.TopUserInfoActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FragContent extends Fragment implements View.OnClickListener {
    private String mstr_Title;
    private String mstr_SubType;
    /**
     * Author id taken from the downloaded text's "username" entry; onClick_Author uses it to
     * choose between opening a profile and showing a toast.
     */
    private String mstr_AuthorUid;
    private Map<String,String> map_Data;

    private ScrollView scv_content;
    private TextView mtv_title;
    private TextView tv_tipyc;
    private TextView mtv_htmlView;
    private Button btn_author;
    private Button btn_pushwrite;

    /**
     * True only between onViewCreated and onDestroyView. The handler drops any download result
     * that arrives outside that window, so a late reply never writes to a destroyed view.
     */
    private boolean mb_isActivityRun;
    /**
     * Created anew for each view in onViewCreated; the download thread checks it for null before
     * posting.
     */
    private Handler mh_ProcMessage = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_content,null);
    }

    private String FormatContent(String strInfo){
        String strFmtInfo;
        strFmtInfo = strInfo.replace("　","").trim();
        strFmtInfo = strFmtInfo.replace("\r\n","\n").trim();
        strFmtInfo = strFmtInfo.replace("\n\n","\n").trim();
        strFmtInfo = strFmtInfo.replace(" ","").trim();
        mstr_AuthorUid= CacheInfoMgr.getValueByKey(strFmtInfo, "username");
        if ((strFmtInfo.trim().length()>0) && (mstr_AuthorUid.length()>0)){
            if (btn_author!=null){
                btn_author.setVisibility(View.VISIBLE);
            }
            int idx = strFmtInfo.indexOf(mstr_AuthorUid+";");
            if ((idx>=0) && (idx+1<strFmtInfo.length()-mstr_AuthorUid.length())){
                strFmtInfo = strFmtInfo.substring(idx+mstr_AuthorUid.length()+1).trim();
            }
        }
        strFmtInfo = strFmtInfo.replace("\n","\n    ").trim();
        strFmtInfo = "【题目】"+mstr_Title+"\n    "+strFmtInfo;
        return strFmtInfo;
    }

    /**
     * Normalises the downloaded text into the HTML string given to Html.fromHtml. Full-width and
     * non-breaking spaces become ordinary spaces, then every ordinary space is removed, CRLF
     * becomes LF and runs of newlines are collapsed. As a side effect it sets mstr_AuthorUid and
     * may reveal the author button.
     */
    private String FormatHtmlContent(String strInfo){
        String strFmtInfo;
        strFmtInfo = strInfo.replaceAll("　"," ").trim();
        strFmtInfo = strFmtInfo.replaceAll("　"," ").trim();
        strFmtInfo = strFmtInfo.replaceAll("\u00a0"," ").trim();
        strFmtInfo = strFmtInfo.replaceAll(" ","").trim();
        strFmtInfo = strFmtInfo.replaceAll("\r\n","\n").trim();
        // The triple pass must come first: without it "a\n\n\nb" would end as "a\n\nb", while with
        // it the result is "a\nb". Longer runs may still leave more than one break.
        strFmtInfo = strFmtInfo.replaceAll("\n\n\n","\n").trim();
        strFmtInfo = strFmtInfo.replaceAll("\n\n","\n").trim();

        mstr_AuthorUid= CacheInfoMgr.getValueByKey(strFmtInfo, "username");
        if ((strFmtInfo.trim().length()>0) && (mstr_AuthorUid.length()>0)){
            if (btn_author!=null){
                btn_author.setVisibility(View.VISIBLE);
            }
            // Drops everything up to and including the first "<uid>;" so the header before the
            // body is hidden. For example, uid "ab" in "xab;hello" gives idx 1; 2 < 9-2 holds, so
            // the body becomes substring(4) = "hello". If the id is not followed by ';', the text
            // is kept as is.
            int idx = strFmtInfo.indexOf(mstr_AuthorUid+";");
            if ((idx>=0) && (idx+1<strFmtInfo.length()-mstr_AuthorUid.length())){
                strFmtInfo = strFmtInfo.substring(idx+mstr_AuthorUid.length()+1).trim();
            }
        }
        // Each remaining line break becomes an HTML break plus four non-breaking spaces, which
        // indents every paragraph. The bold title is then prepended with the same indent.
        strFmtInfo = strFmtInfo.replaceAll("\n","<br>&nbsp;&nbsp;&nbsp;&nbsp;").trim();
        strFmtInfo = "<b>"+mstr_Title+"</b><br>&nbsp;&nbsp;&nbsp;&nbsp;"+strFmtInfo;
        return strFmtInfo;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The handler must exist before showContent starts the download. init_UI must run before
        // both showContent and font sizing, because they write to the views it finds.
        super.onViewCreated(view, savedInstanceState);
        mb_isActivityRun=true;
        mh_ProcMessage = new FragContentHandler(this);
        init_UI(view);
        showContent();
    }

    private void init_UI(View rootView){
        mtv_title = rootView.findViewById(R.id.tv_TitleInfo);
        tv_tipyc = rootView.findViewById(R.id.tv_tipyc);

        mtv_htmlView = rootView.findViewById(R.id.tv_htmlview);
        scv_content = rootView.findViewById(R.id.scv_content);

        btn_author = rootView.findViewById(R.id.btn_author);
        btn_pushwrite = rootView.findViewById(R.id.btn_pushwrite);
        btn_author.setOnClickListener(this);
        btn_pushwrite.setOnClickListener(this);
        init_FontSize();
    }

    /**
     * Requires setContentData to have been called before the view was created. With no map,
     * nothing is loaded and the views keep their layout defaults.
     */
    private void showContent(){
        if (map_Data==null) {
            return;
        }
        mstr_Title = map_Data.get("name");
        mstr_SubType = map_Data.get("subtype");

        mtv_title.setText(mstr_Title);
        if (mstr_Title.contains("原创")) {
            tv_tipyc.setText("原创作品，版权归作者所有！未经允许不可转载！");
            tv_tipyc.setVisibility(View.VISIBLE);
            mtv_htmlView.setTextIsSelectable(false);
            btn_pushwrite.setVisibility(View.VISIBLE);
        }else {
            btn_pushwrite.setVisibility(View.INVISIBLE);
        }

        String strUrl =null;
        try {
            // The title is URL-encoded as UTF-8 (spaces become '+') and joined as base address +
            // subtype + "/" + title + ".html".
            String strTitle = URLEncoder.encode(mstr_Title,"UTF-8");
            strUrl = getResources().getString(R.string.ip_address)+mstr_SubType+"/"+strTitle+".html";
            LoadArticalFromServer(strUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void LoadArticalFromServer(String strUrl){
        // The two integer resource ids double as the Handler's message codes for success and
        // failure.
        DownLoad_Link_String(strUrl, R.integer.DNLOAD_ARTICAL_OK,R.integer.DNLOAD_ARTICAL_NOK);
   }

    /**
     * Reads the stored font-size index from the shared config file, defaulting to 2. An index
     * outside FontSizeArr falls back to 2, so a stored -1 shows FontSizeArr[2]. The size is
     * applied to both the body and the title.
     */
    public void init_FontSize(){
        String strConfigFile = getResources().getString(R.string.config_file);
        SharedPreferences myConfig = getActivity().getSharedPreferences(strConfigFile, Context.MODE_PRIVATE);
        String strKey= getResources().getString(R.string.font_size);
        int idx = myConfig.getInt(strKey,2);
        if ((idx<0)||(idx>=CacheInfoMgr.FontSizeArr.length)){
            idx = 2;
        }
        mtv_htmlView.setTextSize(CacheInfoMgr.FontSizeArr[idx]);
        mtv_title.setTextSize(CacheInfoMgr.FontSizeArr[idx]);
    }

    /**
     * Must be called before the view is created, because showContent reads this map only once,
     * from onViewCreated.
     */
    public void setContentData(Map<String,String> data){
        map_Data = data;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_author:
                onClick_Author();
                break;
            case R.id.btn_pushwrite:
                doPushWrite();
                break;
        }
    }

    private void doPushWrite(){
        if (canContribute()) {
            Intent intent = new Intent(getActivity(), ContributeActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Returns true only when a non-empty network name is stored in the config file. Otherwise it
     * shows a dialog whose negative button opens registration, and it returns false at once
     * without waiting for a choice.
     */
    private boolean canContribute() {
        boolean bCanPush = false;
        String strConfigFile = getResources().getString(R.string.config_file);
        FragmentActivity mContextView = getActivity();

        SharedPreferences myConfig = mContextView.getSharedPreferences(strConfigFile, Context.MODE_PRIVATE);

        String strKeyName = getResources().getString(R.string.net_name);
        String strNetName = myConfig.getString(strKeyName, null);
        if ((strNetName != null) && (strNetName.length() > 0)) {
            bCanPush = true;
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示").setMessage("需要注册用户才可以发表作文！")
                    .setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(getActivity(),RegUserActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setPositiveButton("取消",null)
                    .show();
        }
        return bCanPush;
    }

    /**
     * Only author ids containing the literal "ZWB" lead to a profile. The current user's own id
     * gets a toast pointing to the user centre; any other id opens TopUserInfoActivity with a
     * bundle holding just the id and empty strings for the other fields. A null id, or one without
     * that literal, gets a no-author toast.
     */
    private void onClick_Author(){
        if ((mstr_AuthorUid!=null) && mstr_AuthorUid.contains("ZWB")){
            String strLocalUserId = getLocalUserId();
            if (mstr_AuthorUid.equals(strLocalUserId)){
                Toast.makeText(getContext(),"本人信息建议到 我的 用户中心去查看",Toast.LENGTH_SHORT).show();
            }else{
                Bundle bundle = new Bundle();
                bundle.putString("userid",mstr_AuthorUid);
                bundle.putString("username","");
                bundle.putString("score","");
                bundle.putString("asknum","");
                bundle.putString("grade","");
                bundle.putString("answernum","");
                bundle.putString("connum","");
                bundle.putString("fansnum","");
                bundle.putString("imgurl","");
                Intent intent = new Intent(getContext(),TopUserInfoActivity.class);
                // The bundle is stored under the extra key "userid", the same name as its inner id
                // entry.
                intent.putExtra("userid",bundle);
                startActivity(intent);
            }
        }else{
            Toast.makeText(getContext(),"本站录入，无作者信息",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the stored user key value, or "" when it is missing or empty, so the equality test
     * in onClick_Author fails for any non-empty author id.
     */
    private String getLocalUserId(){
        String strUserId = "";
        String strConfigFile = getResources().getString(R.string.config_file);
        FragmentActivity mContext = getActivity();
        SharedPreferences myConfig = mContext.getSharedPreferences(strConfigFile, Context.MODE_PRIVATE);
        String strKeyName = getResources().getString(R.string.user_key);
        String strNetId = myConfig.getString(strKeyName, "");
        if ((strNetId != null) && (strNetId.length() > 0)) {
            strUserId = strNetId;
        }
        return strUserId;
    }

    @Override
    public void onDestroyView() {
        mb_isActivityRun = false;
        super.onDestroyView();
    }

    /**
     * Runs one GET on a new thread, with a fresh client using 20-second connect and read timeouts.
     * A successful reply posts nSuccessCode with the trimmed body as obj. Any other status, or an
     * IOException, posts nFailCode with no payload.
     */
    private void DownLoad_Link_String(final String strLinkSrc, final int nSuccessCode, final int nFailCode){
        new Thread() {
            @Override
            public void run()
            {
                OkHttpClient.Builder mbuilder_OkHttp = new OkHttpClient.Builder();
                mbuilder_OkHttp.connectTimeout(20, TimeUnit.SECONDS);
                mbuilder_OkHttp.readTimeout(20, TimeUnit.SECONDS);

                OkHttpClient httpClient=mbuilder_OkHttp.build();

                Request request = new Request.Builder().get().url(strLinkSrc).build();
                Call call = httpClient.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String strValue = response.body().string().trim();
                        // Posting through the handler moves the result onto the thread that
                        // created it, which is the main thread in onViewCreated.
                        if (mh_ProcMessage != null) {
                            Message msg = mh_ProcMessage.obtainMessage();
                            msg.what = nSuccessCode;
                            msg.obj = strValue;
                            mh_ProcMessage.sendMessage(msg);
                        }
                    } else {
                        if (mh_ProcMessage != null) {
                            mh_ProcMessage.sendEmptyMessage(nFailCode);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mh_ProcMessage != null) {
                        mh_ProcMessage.sendEmptyMessage(nFailCode);
                    }
                }

            }
        }.start();
    }

    //当Handler被声明为static时，组件不会持有该Handler的隐式引用，因此不会阻止GC对组件的回收
    private static class FragContentHandler extends Handler {
        /**
         * The weak reference lets the fragment be collected while a download is pending; get()
         * then returns null and the message is dropped.
         */
        private final WeakReference<FragContent> mActivity;

        public FragContentHandler(FragContent activity) {
            mActivity = new WeakReference<FragContent>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FragContent fragment = mActivity.get();
            if ((fragment == null) || (!fragment.mb_isActivityRun)) {
                return;
            }

            switch (msg.what) {
                // On success, the text is formatted and shown as HTML, then title + "+" + subtype
                // is stored in the article history through CacheInfoMgr.
                case R.integer.DNLOAD_ARTICAL_OK:{
                        String strDownContent = (String)msg.obj;

                        String strValue = fragment.FormatHtmlContent(strDownContent);

                        if (fragment.mtv_htmlView != null) {
                            fragment.mtv_htmlView.setText(Html.fromHtml(strValue));
                        }
                        CacheInfoMgr.Instance().addHistoryArticaltoDB(fragment.getActivity(),
                                fragment.mstr_Title + "+" + fragment.mstr_SubType);
                    }
                    break;
                // On failure, the body is replaced with a fixed retry message; the title stays as
                // showContent set it.
                case R.integer.DNLOAD_ARTICAL_NOK:{
                        if (fragment.mtv_htmlView != null) {
                            fragment.mtv_htmlView.setText("作文获取失败，请稍后再试...");
                        }
                    }
                    break;
            }
        }

    };

}
