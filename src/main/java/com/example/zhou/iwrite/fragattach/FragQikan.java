/*
 * Shows the current weekly periodical issue: a title built from year and week, three top users
 * with avatars, and a clickable list of entries, and lets the user open an older issue.
 * onViewCreated binds the views and starts a background download. The worker thread posts either
 * the trimmed response text or a failure code to a QikanHandler, which on the main thread parses
 * the text with showNewQikanList and restores the info line with endLoad. Picking an issue in the
 * history screen returns its year and week, which reload_Content turns into a page address and
 * downloads the same way. startLoad and endLoad share mstr_theTipInfo to swap the info text while
 * a download runs.
 */
package com.example.zhou.iwrite.fragattach;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.ContentActivity;
import com.example.zhou.iwrite.QikanContainer;
import com.example.zhou.iwrite.QkHistoryActivity;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.TopUserInfoActivity;
import com.example.zhou.iwrite.WebViewActivity;
import com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview.CircleImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fragment that also handles clicks on the history button and the three top-user avatars itself.
 */
public class FragQikan extends Fragment implements View.OnClickListener {

    /**
     * Set true in onViewCreated and false in onDestroyView; QikanHandler drops any result that
     * arrives while it is false, so a late download never touches destroyed views.
     */
    private boolean mb_isActivityRun;
    /**
     * Created in onViewCreated on the main thread, so its messages run there; the download threads
     * only reach the UI through it.
     */
    private Handler mh_Handler;

    /**
     * Message codes: the first pair answers the latest-issue download, and QKRE_LOAD_OK answers a
     * history reload, which reuses QKNEW_LOAD_NOK for failure.
     */
    private static final int QKNEW_LOAD_OK  = 0x1336;
    private static final int QKNEW_LOAD_NOK = 0x1337;

    private static final int QKRE_LOAD_OK   = 0x1633;

    /**
     * Separator between entry records in the downloaded issue text; only text that ends with it
     * becomes a list entry.
     */
    static final String WRITE_FLIT_KEY = "<br>";

    private TextView tv_title;
    private LinearLayout lay_qikanlist;
    /**
     * Text that endLoad puts back into tv_info; startLoad saves the current text here, and a
     * latest-issue result replaces it with the issue's "desc" value.
     */
    private String mstr_theTipInfo;
    private Button btn_history;
    private CircleImageView iv_top1;
    private CircleImageView iv_top2;
    private CircleImageView iv_top3;

    private ImageView iv_xtop1;
    private ImageView iv_xtop2;
    private ImageView iv_xtop3;

    private ViewGroup lay_topuser;
    private TextView tv_qktip;
    /**
     * User ids of the three top users, read from the issue text and passed to onClick_Author when
     * an avatar is tapped.
     */
    private String mstr_topuser1;
    private String mstr_topuser2;
    private String mstr_topuser3;
    private TextView tv_info;
    /**
     * Row data for the entry list, one map per entry with keys title, showtip, link and linktype;
     * cleared and refilled for each issue shown.
     */
    private ArrayList<HashMap<String, String>> marr_ItemList;
    private QikanContainer llContainer;


    public FragQikan() {
        // Required empty public constructor
    }


    /**
     * Fills the header and entry list from one issue's text; isSetToolTip is true only for the
     * latest issue, so a history reload keeps the tip text that startLoad saved.
     */
    private void showNewQikanList(String theNewQikanInfo, boolean isSetToolTip){

        String showTitle =  CacheInfoMgr.getValueByKey(theNewQikanInfo, "year") + "年"
                + CacheInfoMgr.getValueByKey(theNewQikanInfo, "week") + "期";
        tv_title.setText(showTitle);

        if(isSetToolTip)
            mstr_theTipInfo = CacheInfoMgr.getValueByKey(theNewQikanInfo,"desc");

        showTopGoodUsers(theNewQikanInfo);

        // Each pass cuts off the text before the next separator as one entry record. For
        // "A<br>B<br>C", A and B become entries, and C, which has no trailing separator, is not
        // added.
        marr_ItemList.clear();
        int i_index = theNewQikanInfo.indexOf(WRITE_FLIT_KEY);
        while(i_index >= 0){
            if(theNewQikanInfo.length() <= 0) break;
            String theWriteInfo = theNewQikanInfo.substring(0, i_index);
            theNewQikanInfo = theNewQikanInfo.substring(i_index+WRITE_FLIT_KEY.length());
            HashMap<String, String> map = new HashMap<>();
            map.put("title",    CacheInfoMgr.getValueByKey(theWriteInfo, "title"));
            map.put("showtip",  CacheInfoMgr.getValueByKey(theWriteInfo, "showtip"));
            map.put("link",     CacheInfoMgr.getValueByKey(theWriteInfo, "link"));
            map.put("linktype", CacheInfoMgr.getValueByKey(theWriteInfo, "linktype"));
            marr_ItemList.add(map);
            i_index = theNewQikanInfo.indexOf(WRITE_FLIT_KEY);
        }

        // The list is redrawn only through the container, after every map has been added.
        if(lay_qikanlist != null)
            llContainer.notifyDataSetChanged();

    }

    /**
     * Shows the three top users only when all three ids are present; otherwise it hides the whole
     * block, including the marker images.
     */
    private void showTopGoodUsers(String theQikanInfo){
        if(theQikanInfo == null || theQikanInfo.length() <= 0)
            return;

        try {
            mstr_topuser1 = CacheInfoMgr.getValueByKey(theQikanInfo, "topuser1");
            mstr_topuser2 = CacheInfoMgr.getValueByKey(theQikanInfo, "topuser2");
            mstr_topuser3 = CacheInfoMgr.getValueByKey(theQikanInfo, "topuser3");

            // If any one of the three ids is empty, the block is hidden and no avatar is loaded.
            if(mstr_topuser3.length() <= 0 || mstr_topuser2.length() <= 0 || mstr_topuser1.length() <= 0){
                lay_topuser.setVisibility(View.GONE);
                tv_qktip.setVisibility(View.INVISIBLE);
                iv_xtop1.setVisibility(View.GONE);
                iv_xtop2.setVisibility(View.GONE);
                iv_xtop3.setVisibility(View.GONE);
                return;
            }

            lay_topuser.setVisibility(View.VISIBLE);
            tv_qktip.setVisibility(View.VISIBLE);
            iv_xtop1.setVisibility(View.VISIBLE);
            iv_xtop2.setVisibility(View.VISIBLE);
            iv_xtop3.setVisibility(View.VISIBLE);

            String theUrl1 = CacheInfoMgr.getValueByKey(theQikanInfo, "topimg1");
            // The raw image value is expanded to a full address, and an avatar is loaded only when
            // that address is non-empty; otherwise the view keeps whatever it showed before.
            theUrl1 = CacheInfoMgr.getUserImgWholeURL(getResources(), theUrl1);
            if (theUrl1 != null && theUrl1.length() > 0) {
                Glide.with(getActivity()).load(theUrl1).asBitmap().fitCenter()
                        .placeholder(R.drawable.dd_zaker_user_pre_2x)//加载过程中图片
                        .error(R.drawable.dd_zaker_user_pre_2x)//加载失败图片
                        .into(iv_top1);
            }
            String theUrl2 = CacheInfoMgr.getValueByKey(theQikanInfo, "topimg2");
            theUrl2 = CacheInfoMgr.getUserImgWholeURL(getResources(), theUrl2);
            if (theUrl2 != null && theUrl2.length() > 0) {
                Glide.with(getActivity()).load(theUrl2).asBitmap().fitCenter()
                        .placeholder(R.drawable.dd_zaker_user_pre_2x)//加载过程中图片
                        .error(R.drawable.dd_zaker_user_pre_2x)//加载失败图片
                        .into(iv_top2);
            }
            String theUrl3 = CacheInfoMgr.getValueByKey(theQikanInfo, "topimg3");
            theUrl3 = CacheInfoMgr.getUserImgWholeURL(getResources(), theUrl3);
            if (theUrl3 != null && theUrl3.length() > 0) {
                Glide.with(getActivity()).load(theUrl3).asBitmap().fitCenter()
                        .placeholder(R.drawable.dd_zaker_user_pre_2x)//加载过程中图片
                        .error(R.drawable.dd_zaker_user_pre_2x)//加载失败图片
                        .into(iv_top3);
            }
        }catch (Exception ex){
            // Any exception is printed and ends the method, so avatars after the failing step are
            // not loaded.
            ex.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root is not attached here and the fragment manager
        // adds it to the container later.
        return inflater.inflate(R.layout.fragment_qikan, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be set before load_Content starts a download, or QikanHandler would discard the
        // result.
        mb_isActivityRun = true;
        mstr_theTipInfo = "期刊发布说明：期刊每周发布一次，时间在每周日发布。";
        // The handler holds only a weak reference to this fragment.
        mh_Handler = new QikanHandler(this);

        init_UI(view);

        load_Content();
    }

    /**
     * Starts the latest-issue download, then switches the info line to the loading text; the
     * result always arrives later on the main thread, so it cannot overtake this call.
     */
    private void load_Content(){
        DownLoad_Link_Html_Msg(getResources().getString(R.string.get_newqikan_asp), QKNEW_LOAD_OK,QKNEW_LOAD_NOK);
        startLoad();
    }

    private void init_UI(View rootView){

        btn_history    = (Button) rootView.findViewById(R.id.btn_history);
        tv_info        = (TextView) rootView.findViewById(R.id.tv_info);
        tv_title       = (TextView)rootView.findViewById(R.id.tv_title);
        tv_qktip       = (TextView)rootView.findViewById(R.id.tv_qktip);
        lay_qikanlist  = (LinearLayout)rootView.findViewById(R.id.lay_qikanlist);

        iv_top1        = (CircleImageView) rootView.findViewById(R.id.iv_top1);
        iv_top2        = (CircleImageView) rootView.findViewById(R.id.iv_top2);
        iv_top3        = (CircleImageView) rootView.findViewById(R.id.iv_top3);

        iv_xtop1 = (ImageView) rootView.findViewById(R.id.iv_xtop1);
        iv_xtop2 = (ImageView) rootView.findViewById(R.id.iv_xtop2);
        iv_xtop3 = (ImageView) rootView.findViewById(R.id.iv_xtop3);

        lay_topuser = (ViewGroup)rootView.findViewById(R.id.lay_topuser);

        // The avatar markers stay invisible until showTopGoodUsers finds all three top users.
        tv_qktip.setVisibility(View.INVISIBLE);
        iv_xtop1.setVisibility(View.INVISIBLE);
        iv_xtop2.setVisibility(View.INVISIBLE);
        iv_xtop3.setVisibility(View.INVISIBLE);

        // Raises each avatar above its sibling views in the same parent, so they draw on top where
        // they overlap.
        iv_top1.bringToFront();
        iv_top2.bringToFront();
        iv_top3.bringToFront();

        btn_history.setOnClickListener(this);

        iv_top1.setOnClickListener(this);
        iv_top2.setOnClickListener(this);
        iv_top3.setOnClickListener(this);

        // This list is handed to the container; showNewQikanList refills this same field and then
        // calls notifyDataSetChanged.
        marr_ItemList = new ArrayList<>();
        llContainer = new QikanContainer(getActivity(), lay_qikanlist, marr_ItemList);
        llContainer.setOnItemClickListener(new QikanContainer.OnItemClickListener() {
            @Override
            public void onClick(int pos) {
                // Positions outside the current list, for example after a refill has shortened it,
                // are ignored.
                if (pos < 0 || pos >= marr_ItemList.size()) {
                    return;
                }
                Map<String, String> theHashmap = marr_ItemList.get(pos);
                if (theHashmap != null) {
                    String link_type = theHashmap.get("linktype");
                    String query_title = theHashmap.get("title");
                    String query_link = theHashmap.get("link");

                    // Entries whose linktype is "webview" open a web page with a fixed screen
                    // name. All other entries open ContentActivity titled with the entry title;
                    // both pass the link as the subtype extra.
                    if(link_type.equals("webview")){
                        Intent intent;

                        intent = new Intent(getActivity(), WebViewActivity.class);

                        intent.putExtra(getResources().getString(R.string.write_name),
                                getResources().getString(R.string.new_write_name));
                        intent.putExtra(getResources().getString(R.string.write_subtype),
                                query_link);

                        startActivity(intent);
                    }else{
                        Intent intent = new Intent(getActivity(), ContentActivity.class);
                        intent.putExtra(getResources().getString(R.string.write_name), query_title);
                        intent.putExtra(getResources().getString(R.string.write_subtype),
                                query_link);
                        startActivity(intent);
                    }
                }
            }
        });

    }

    /**
     * Saves the current info text for endLoad, then shows the loading text. Calls must pair with
     * endLoad, or the loading text would be saved as the tip.
     */
    private void startLoad(){
        mstr_theTipInfo = tv_info.getText().toString();
        tv_info.setText("拼命加载中......");
    }
    /**
     * Called after every handled result, success or failure, so the loading text never stays.
     */
    private void endLoad(){
        tv_info.setText(mstr_theTipInfo);
    }


    @Override
    public void onClick(View v) {

        int id = v.getId();
        if(id == R.id.btn_history){
            Intent intent = new Intent(getActivity(), QkHistoryActivity.class);
            // Request code 12 is matched in onActivityResult to load the issue the user picks.
            startActivityForResult(intent, 12);
            return;
        }

        if(id == R.id.iv_top2){
            onClick_Author(mstr_topuser2);
            return;
        }

        if(id == R.id.iv_top1){
            onClick_Author(mstr_topuser1);
            return;
        }

        if(id == R.id.iv_top3){
            onClick_Author(mstr_topuser3);
            return;
        }
    }

    /**
     * Opens the profile screen for another user; empty ids do nothing, and the signed-in user gets
     * a hint instead.
     */
    private void onClick_Author(String theUserID){
        if(theUserID == null || theUserID.length() <= 0)
            return;

        // the current user is pointed to the user center instead
        String current_userid = CacheInfoMgr.getCurrentUserID(getActivity());
        if(theUserID.equals(current_userid)){
            Toast.makeText(getActivity(),
                    "本人信息建议到 我的 用户中心去查看",
                    Toast.LENGTH_SHORT).show();

            return;
        }

        // Only the id is known here, so the other profile fields are sent empty; the bundle itself
        // goes in as the "userid" extra.
        Bundle bundle = new Bundle();
        bundle.putString("userid", theUserID);
        bundle.putString("username", "");
        bundle.putString("score", "");
        bundle.putString("asknum", "");
        bundle.putString("grade", "");
        bundle.putString("answernum", "");
        bundle.putString("connum", "");
        bundle.putString("fansnum", "");
        bundle.putString("imgurl", "");

        Intent intent = new Intent(getActivity(), TopUserInfoActivity.class);
        intent.putExtra("userid", bundle);

        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Accepts only a result with code 1 from the history screen (request 12) that carries
        // data.
        if(requestCode == 12 && resultCode == 1 && data != null){
            String qk_year = data.getStringExtra("qkyear");
            String qk_week = data.getStringExtra("qkweek");
            // For year "Y" and week "W" this builds "Y/QKYW", which reload_Content turns into a
            // page under the "/qikan/" path.
            String qk_info = qk_year + "/QK" + qk_year + qk_week;
            reload_Content(qk_info);
            return;
        }
    }

    /**
     * The guard rejects null and any string without "QK", so only ids in the form built by
     * onActivityResult produce an address.
     */
    private void reload_Content(String theQikanInfo){
        if(theQikanInfo == null || theQikanInfo.contains("QK") == false)
            return;

        String theAddress = getResources().getString(R.string.ip_zlqhelp_address) + "/qikan/";
        theAddress = theAddress + theQikanInfo + ".html";

        DownLoad_Link_Html_Msg(theAddress, QKRE_LOAD_OK, QKNEW_LOAD_NOK);
        startLoad();
    }

    @Override
    public void onDestroyView() {
        // Cleared before the views are torn down, so a download that finishes afterwards is
        // ignored.
        mb_isActivityRun = false;
        super.onDestroyView();
    }

    /**
     * Static, so pending messages do not keep the fragment alive; it reaches the fragment only
     * through the weak reference.
     */
    private static class QikanHandler extends Handler{

        private final WeakReference<FragQikan> mActivity;

        public QikanHandler(FragQikan theAty){
            mActivity = new WeakReference<FragQikan>(theAty);
        }

        @Override
        public void handleMessage(Message msg) {
            FragQikan theAct = mActivity.get();
            // Results are dropped when the fragment has been collected or its view is gone.
            if(theAct == null || theAct.mb_isActivityRun == false)
                return;

            String str_info;
            switch (msg.what){
                case QKNEW_LOAD_OK:
                    str_info = (String)msg.obj;
                    theAct.showNewQikanList(str_info, true);
                    theAct.endLoad();
                    break;
                case QKNEW_LOAD_NOK:
                    str_info = (String)msg.obj;
                    // Failure messages are sent empty by the download thread, so msg.obj carries
                    // no reason text here.
                    Toast.makeText(theAct.getActivity(), "加载失败：" + str_info, Toast.LENGTH_SHORT).show();
                    theAct.endLoad();
                    break;
                // A history issue is shown without replacing the tip text.
                case QKRE_LOAD_OK:
                    str_info = (String)msg.obj;
                    theAct.showNewQikanList(str_info, false);
                    theAct.endLoad();
                    break;
            }
        }
    }


    /**
     * Runs one GET request on a new thread and reports the outcome by message code: MSG_OK with
     * the trimmed body text, or MSG_NOK with no payload.
     */
    private void DownLoad_Link_Html_Msg(final String strUrl, final int MSG_OK, final int MSG_NOK){
        Thread theThread = new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();

                // Each request builds its own client, with connect and read limits of 15 seconds
                // each.
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);

                OkHttpClient mokHttpClient = builder.build();

                Request.Builder reqBuild = new Request.Builder();

                Request request = reqBuild.get().url(strUrl).build();
                Call call = mokHttpClient.newCall(request);

                try {

                    Response response = call.execute();

                    // Only responses with a 2xx status count as success; any other status sends
                    // MSG_NOK.
                    if (response.isSuccessful()) {
                        String info = (String) response.body().string();
                        info = info.trim();
                        if (mh_Handler != null) {
                            Message msg = mh_Handler.obtainMessage();
                            msg.what = MSG_OK;
                            msg.obj = info;
                            mh_Handler.sendMessage(msg);
                        }

                    } else {
                        if (mh_Handler != null) {
                            mh_Handler.sendEmptyMessage(MSG_NOK);
                        }
                    }
                }catch(IOException ex){
                    // Network errors and timeouts are reported to the handler in the same way as a
                    // bad status.
                    ex.printStackTrace();
                    if (mh_Handler != null) {
                        mh_Handler.sendEmptyMessage(MSG_NOK);
                    }
                }
            }

        };

        // Any number of downloads may run at once; their results are handled in the order they
        // reach the main thread.
        theThread.start();
    }

}
