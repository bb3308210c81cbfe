/*
 * Lists people who have applied to a group, one row per map of string fields, each showing the
 * applicant's name, avatar and an accept/reject button pair whose state comes from the level
 * field. A click on either button sends a GET request to a URL built from that row's group id and
 * username, and at once marks the row as decided, both on screen and in its map. The request runs
 * on a new background thread. If it fails or the reply contains "fail", a task posted to the main
 * thread sets the row back to "1", redraws the list and shows a retry toast. The adapter keeps the
 * caller's list itself, so the row maps changed here are the caller's maps.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// 社团申请用户列表适配器
public class ShetuanPreUserAdapter extends BaseAdapter {
    /**
     * Keys read from each row map. For level, "0" is shown as rejected and "2" as accepted; any
     * other value, including a missing one, is shown as pending.
     */
    public static final String KEY_USER_NAME = "username";
    public static final String KEY_GROUP_ID = "groupid";
    public static final String KEY_NET_NAME = "netname";
    public static final String KEY_USER_IMG = "imgurl";
    public static final String KEY_USER_LEVEL = "level";

    private Context mContext; // 原始Activity
    private LayoutInflater inflater;
    private ArrayList<HashMap<String,String>> arrDataList; // Item列表
    private String mstr_Shetuanid;

    public ShetuanPreUserAdapter(Context p_context, ArrayList<HashMap<String,String>> arrDataList) {
        super();
        this.mContext = p_context;
        this.arrDataList = arrDataList;
        this.inflater = LayoutInflater.from(mContext);
        this.mstr_Shetuanid = ""; // 社团ID，默认为空
    }
    public void setGroupid(String groupid){
        this.mstr_Shetuanid = groupid;
    }

    @Override
    public int getCount() {
        if(arrDataList != null){
            return arrDataList.size();
        }
        return 0;
    }

    /**
     * Returns the position itself, not the row map; getItemId does the same.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TopUserHolder dbHolder;
        // Rows are inflated once and reused. The holder is found again by tag and owns the click
        // listeners, so a recycled view keeps its listeners and only needs new tags and contents.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.shetuanpreuser_item,null);
            dbHolder = new TopUserHolder(convertView);
            convertView.setTag(dbHolder);
        }else{
            dbHolder = (TopUserHolder)convertView.getTag();
        }
        // Checked after the holder is set up, so an out-of-range position still returns a usable
        // view, left as inflated or as last filled.
        if(mContext == null || arrDataList == null
                || position < 0 || position >= arrDataList.size()){
            return convertView; // 位置无效
        }
        HashMap<String, String> dbhashMap = arrDataList.get(position);

        // 填充显示内容
        try{
            // Both buttons carry the row position. The click listeners read it back from the
            // reject button's tag, which is set to the same value here.
            dbHolder.btn_accept.setTag(position);
            dbHolder.btn_reject.setTag(position);

            // 显示网络名称
            String lstr_netname = dbhashMap.get(KEY_NET_NAME);
            dbHolder.tv_netname.setText(lstr_netname);
            // 处理同意拒绝按钮的显示
            String lstr_level = dbhashMap.get(KEY_USER_LEVEL);
            // Each branch sets visibility, enabled state and text explicitly because a recycled
            // view may still show another row's state. For example, a view last showing "已拒绝" that
            // is reused for a level "1" row is reset to two enabled buttons.
            if("0".equals(lstr_level)){ // 已经拒绝
                dbHolder.btn_accept.setVisibility(View.INVISIBLE);
                dbHolder.btn_reject.setVisibility(View.VISIBLE);
                dbHolder.btn_reject.setEnabled(false);
                dbHolder.btn_reject.setText("已拒绝");
            }else if("2".equals(lstr_level)){ // 已经通过
                dbHolder.btn_reject.setVisibility(View.INVISIBLE);
                dbHolder.btn_accept.setVisibility(View.VISIBLE);
                dbHolder.btn_accept.setEnabled(false);
                dbHolder.btn_accept.setText("已通过");
            }else{ // 等待审核
                dbHolder.btn_accept.setVisibility(View.VISIBLE);
                dbHolder.btn_accept.setEnabled(true);
                dbHolder.btn_accept.setText("通过");

                dbHolder.btn_reject.setVisibility(View.VISIBLE);
                dbHolder.btn_reject.setEnabled(true);
                dbHolder.btn_reject.setText("拒绝");
            }

            // 显示用户图片
            String lstr_userimg = dbhashMap.get(KEY_USER_IMG);
            // The stored image value is turned into a full URL by CacheInfoMgr. Glide shows the
            // same default drawable while loading and on error.
            lstr_userimg = CacheInfoMgr.getUserImgWholeURL(mContext.getResources(),lstr_userimg);
            Glide.with(mContext).load(lstr_userimg).asBitmap().fitCenter()
                    .placeholder(R.drawable.dd_zaker_user_pre_2x)
                    .error(R.drawable.dd_zaker_user_pre_2x)
                    .into(dbHolder.img_top_user);
        }catch(Exception e){
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Takes the group id and username from the row map. For example, groupid "12" and username
     * "abc" give the resource URL plus "?groupid=12&username=abc". The method returns at once
     * because the request runs on another thread.
     */
    private void doAcceptUser(int position) { // 通过申请
        if(mContext == null || arrDataList == null
                || position < 0 || position >= arrDataList.size()){
            return; // 点击事件无效
        }
        HashMap<String, String> dbhashMap = arrDataList.get(position);
        try{
            String groupid = dbhashMap.get(KEY_GROUP_ID);
            String userid = dbhashMap.get(KEY_USER_NAME);
            String strLink = mContext.getResources().getString(R.string.save_acceptstuser_asp);
            Only_Proc_Link(strLink+"?groupid="+groupid+"&username="+userid, dbhashMap);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same flow as doAcceptUser, but uses the reject URL resource string.
     */
    private void doRejectUser(int position) { // 拒绝申请
        if(mContext == null || arrDataList == null
                || position < 0 || position >= arrDataList.size()){
            return; // 点击事件无效
        }
        HashMap<String, String> dbhashMap = arrDataList.get(position);
        try{
            String groupid = dbhashMap.get(KEY_GROUP_ID);
            String userid = dbhashMap.get(KEY_USER_NAME);
            String strLink = mContext.getResources().getString(R.string.save_rejectstuser_asp);
            Only_Proc_Link(strLink+"?groupid="+groupid+"&username="+userid, dbhashMap);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each call starts its own thread and builds its own client with 15-second connect and read
     * timeouts. The blocking execute call therefore holds that thread, not the UI thread.
     */
    private void Only_Proc_Link(final String plink, final HashMap<String, String> dbhashMap) {
        // 发送社团用户审批请求，处理失败时恢复为待审批
        new Thread(){
            public void run(){
                OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
                okHttpClientBuilder.connectTimeout(15, TimeUnit.SECONDS);
                okHttpClientBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient lokhttpClient = okHttpClientBuilder.build();
                // 构造请求
                Request.Builder builder = new Request.Builder();
                Request request = builder.get().url(plink).build();
                Call call = lokhttpClient.newCall(request);
                try {
                    Response response = call.execute();
                    // Success means a 2xx reply whose trimmed body does not contain "fail", and it
                    // ends the thread without touching the row. Non-2xx replies, IO errors and
                    // bodies containing "fail" all fall through to the revert below.
                    if (response.isSuccessful()) {
                        String lstr_ret = response.body().string(); // 返回的String
                        lstr_ret = lstr_ret.trim();
                        Log.i("zlq_procgrpuser : ",lstr_ret);
                        if(!lstr_ret.contains("fail"))
                            return;
                    }else{
                        Log.i("zlq_procgrpuser fail", "");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("zlq_procgrpuser fail", "");
                }
                // UI changes must run on the main thread, so the revert is posted there. Clicks
                // also run on the main thread, so this runs after the click handler has stored its
                // decided level and cannot be overwritten by it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        // "1" falls into the pending branch of getView, so the redraw shows both
                        // buttons enabled again.
                        dbhashMap.put(KEY_USER_LEVEL, "1");
                        notifyDataSetChanged();
                        Toast.makeText(mContext, "处理失败，请重试！", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.start();
    }

    // 使用ViewHolder缓存
    class TopUserHolder {
        TextView tv_netname;
        CircleImageView img_top_user;
        Button btn_reject;
        Button btn_accept;
        /**
         * Looks up the row's views and wires both click listeners once per inflated view. The
         * listeners use this holder's buttons and the adapter's current list.
         */
        public TopUserHolder(View convertView) {
            // 填充显示用户名
            this.tv_netname = (TextView)convertView.findViewById(R.id.tv_netname);
            // Passes 14 and 18 to CacheInfoMgr.setTextAutoSize for the name text.
            CacheInfoMgr.setTextAutoSize(tv_netname, 14, 18);

            this.img_top_user = (CircleImageView) convertView.findViewById(R.id.img_top_user);
            this.btn_reject = (Button)convertView.findViewById(R.id.btn_reject);
            this.btn_accept = (Button)convertView.findViewById(R.id.btn_accept);

            // 加入拒绝按钮点击事件
            this.btn_reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag comes from the latest getView call for this view, so the position
                    // follows the row the view now shows. The bounds check covers a list that has
                    // shrunk since then.
                    int position = (int)(btn_reject.getTag());
                    if(mContext == null || arrDataList == null
                            || position < 0 || position >= arrDataList.size()){
                        return; // 点击事件无效
                    }
                    HashMap<String, String> hashMap = arrDataList.get(position);
                    try{
                        // 执行拒绝用户申请流程
                        doRejectUser(position);
                        // 改变用户审批状态，变更用户的同意拒绝按钮显示
                        btn_reject.setEnabled(false);
                        btn_accept.setVisibility(View.INVISIBLE);
                        btn_reject.setText("已拒绝");
                        // Storing "0" in the row map keeps the rejected state on later getView
                        // calls, for example after scrolling, until a failed request resets it to
                        // "1".
                        hashMap.put(KEY_USER_LEVEL,"0");

                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
            // 加入通过按钮点击事件
            this.btn_accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Also reads the reject button's tag; getView gives both buttons the same
                    // position.
                    int position = (int)(btn_reject.getTag());
                    if(mContext == null || arrDataList == null
                            || position < 0 || position >= arrDataList.size()){
                        return; // 点击事件无效
                    }
                    HashMap<String, String> hashMap = arrDataList.get(position);
                    try{
                        // 执行通过用户申请流程
                        doAcceptUser(position);
                        // 改变用户审批状态，变更用户的同意拒绝按钮显示
                        btn_accept.setEnabled(false);
                        btn_reject.setVisibility(View.INVISIBLE);
                        btn_accept.setText("已通过");
                        // Storing "2" keeps the accepted state on redraws until a failed request
                        // resets it to "1".
                        hashMap.put(KEY_USER_LEVEL,"2");

                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
