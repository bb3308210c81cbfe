/*
 * Binds a list of string maps, each describing one chat message, to RecyclerView rows that show
 * either a left received bubble or a right sent bubble, with avatar, time, and text or image
 * content loaded through Glide. onBindViewHolder copies each map's fields into a TalkMsgHolder.
 * The listeners, attached once in the holder's constructor, read those fields at click time to
 * open content screens, show a full image, delete a message or remove a user. Deleting writes
 * MSG_HAVE_DEL into the shared map so the bubble stays hidden on later binds, then fires a GET on
 * a background thread through Only_Proc_Link. Two flags set from outside change which buttons work
 * and which image URL builder is used, and a set of SharedPreferences helpers keeps per-day and
 * per-span counters.
 */
package com.example.zhou.iwrite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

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

/**
 * The adapter keeps the caller's list reference rather than a copy, so procDeleteMsg's edits to a
 * message map are visible to whoever owns the list.
 */
public class TalkGroupAdapter extends RecyclerView.Adapter<TalkGroupAdapter.TalkMsgHolder> {

    /**
     * Only MSG_TYPE_REVC is tested in onBindViewHolder; any other msgtype value, including
     * MSG_TYPE_SEND, is drawn as a sent message on the right.
     */
    public static final String MSG_TYPE_SEND = "send";
    public static final String MSG_TYPE_REVC = "recv";

    /**
     * CAN_DEL_MSG is the holder's default. MSG_HAVE_DEL is written into a message map by
     * procDeleteMsg and checked at bind time to keep that bubble hidden.
     */
    public static final String CAN_DEL_MSG = "canDelMsg";
    public static final String CAN_NOT_DEL_MSG = "notDelMsg";

    public static final String MSG_HAVE_DEL = "msgHaveDel";

    public static final String CAN_LOCK_TALK = "canLockTalk";
    public static final String CAN_NOT_LOCK_TALK = "notLockTalk";

    public static final String TALK_HAVE_LOCK = "talkHaveLock";

    /**
     * Content types decide the bubble body: text and link show the text view, and any other
     * non-empty value treats the message text as an image path.
     */
    public static final String CNT_TYPE_TEXT = "text";
    public static final String CNT_TYPE_IMG = "image";
    public static final String CNT_TYPE_HELP = "help";
    public static final String CNT_TYPE_LINK = "link";

    /**
     * Keys read from each message map in onBindViewHolder. A key missing from a map yields null in
     * the holder, and the message-type, can-delete, can-lock and content-type values are
     * dereferenced directly, so maps need those four.
     */
    public static final String KEY_IMG_URL = "imgUrl";
    public static final String KEY_UPIMG_ASP = "UpImgAsp";
    public static final String KEY_SAVEIMG_ASP = "SaveImgAsp";
    public static final String KEY_BACK_GRND = "bakGrnd";

    public static final String KEY_SEND_UID = "SendUid";
    public static final String KEY_SEND_IMG = "SendImg";

    public static final String KEY_RECV_UID = "RecvUid";
    public static final String KEY_RECV_NETNAME = "RecvNetName";
    public static final String KEY_RECV_IMG = "RecvImg";

    public static final String KEY_CAN_DEL_MSG = "msgCanDel";
    public static final String KEY_DEL_LINK = "msgDelLink";
    public static final String KEY_MSG_ID = "msgId";

    public static final String KEY_CAN_LOCK_TALK = "talkCanLock";

    public static final String KEY_LOCK_LINK = "talkLockLink";

    public static final String KEY_CNT_TYPE = "msgCntType";

    public static final String KEY_MSG_TYPE = "msgtype";

    public static final String KEY_MSG_UID = "msgUid";

    public static final String KEY_MSG_CNT = "msgCnt";

    public static final String KEY_MSG_TIME = "msgTime";

    /**
     * KEY_WRITE_TITLE and KEY_WRITE_LINK share their values with the private TITLE and LINK used
     * as Intent extra names, so the same strings serve as map keys and extras.
     */
    public static final String KEY_WRITE_TITLE = "TITLE";
    public static final String KEY_WRITE_LINK = "LINK";

    public static final String USERLEVEL_KEY = "USERLEVEL";

    public static final String GRPID_KEY = "GRPID";

    public static final String KEY_POP_INFOTYPE = "POPTYPE";
    public static final String TYPE_POP_UINFO = "POPUINFO";

    private static final String TITLE = "TITLE";
    private static final String LINK = "LINK";


    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<HashMap<String, String>> arrDataList;
    /**
     * mb_isBigMgr makes the received-message delete button visible and lets the lock button open
     * its dialog. mb_istalkLinkMain picks the image URL builder and the servfrom extra sent to
     * ImgShowActivity.
     */
    private boolean mb_isBigMgr;
    private boolean mb_istalkLinkMain;

    /**
     * Read at bind and click time only, so rows already on screen change after the next bind.
     * Binding only ever sets the button visible, never hides it.
     */
    public void setBigGroupMgr(boolean isMgr) {
        mb_isBigMgr = isMgr;
        return;
    }

    /**
     * Also read at bind time for image URLs and at click time for the servfrom extra. It stays
     * false until set, by Java field default.
     */
    public void setTalkLinkMain(boolean talkLnkMain) {
        mb_istalkLinkMain = talkLnkMain;
        return;
    }

    /**
     * mb_istalkLinkMain is left at its Java default of false; only mb_isBigMgr is reset here.
     */
    public TalkGroupAdapter(Context context, ArrayList<HashMap<String, String>> groupList) {
        this.mContext = context;
        this.arrDataList = groupList;
        inflater = LayoutInflater.from(this.mContext);
        mb_isBigMgr = false;
    }

    /**
     * Every row inflates the same layout, which holds both the left and right bubble, so viewType
     * is not used.
     */
    @Override
    public TalkMsgHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.talk_listitem, parent, false);
        TalkMsgHolder groupHolder = new TalkMsgHolder(itemView);
        return groupHolder;
    }

    @Override
    public void onBindViewHolder(TalkMsgHolder holder, int position) {
        // A null context or list, an out-of-range position or a null map leaves the holder showing
        // whatever it was last bound with.
        if (mContext == null || arrDataList == null) {
            return;
        }
        if (position < 0 || position >= arrDataList.size()) {
            return;
        }

        HashMap<String,String> curMsgMap = arrDataList.get(position);
        if (curMsgMap == null) {
            return;
        }

        // There is no else branch, so once a holder shows btn_del_recv it keeps it visible.
        if (mb_isBigMgr) {
            holder.btn_del_recv.setVisibility(View.VISIBLE);
        }

        // The values are copied into the holder because its listeners were created once in the
        // constructor. They must see the row currently bound, not the one the holder was created
        // for.
        holder.strMsgType = curMsgMap.get(KEY_MSG_TYPE);
        holder.strMsgId = curMsgMap.get(KEY_MSG_ID);
        holder.strCanDelMsg = curMsgMap.get(KEY_CAN_DEL_MSG);
        holder.strCanLockTalk = curMsgMap.get(KEY_CAN_LOCK_TALK);
        holder.strLockTalkLink = curMsgMap.get(KEY_LOCK_LINK);
        holder.strContentType = curMsgMap.get(KEY_CNT_TYPE);
        holder.strMsgDelLink = curMsgMap.get(KEY_DEL_LINK);
        holder.strUid = curMsgMap.get(KEY_MSG_UID);
        holder.strPopType = curMsgMap.get(KEY_POP_INFOTYPE);
        holder.strWriteTitle = curMsgMap.get(KEY_WRITE_TITLE);
        holder.strWriteLink = curMsgMap.get(KEY_WRITE_LINK);



        // Received branch: show the left bubble, fill its text, time, net name and avatar, then
        // settle image-versus-text and the lock and delete state.
        if (holder.strMsgType.equals(MSG_TYPE_REVC)) {
            holder.left_msg_pop.setVisibility(View.VISIBLE);
            holder.right_msg_pop.setVisibility(View.GONE);
            final String strRecvContent = curMsgMap.get(KEY_MSG_CNT);
            holder.tv_msg_recv.setText(strRecvContent);

            final String strRecvTime = curMsgMap.get(KEY_MSG_TIME);
            holder.tv_recv_time.setText(strRecvTime);

            final String recvNetname = curMsgMap.get(KEY_RECV_NETNAME);
            holder.tv_recv_netname.setText(recvNetname);

            // Kept on the holder so the avatar click can pass it to TopUserInfoActivity; it is
            // only set for received messages.
            holder.strUserImg = curMsgMap.get(KEY_IMG_URL);
            // The stored avatar value is turned into a full URL by CacheInfoMgr. Glide shows the
            // avatar drawable while loading and if loading fails.
            String strWholePath = CacheInfoMgr.getUserImgWholeURL(mContext.getResources(), holder.strUserImg);
            Glide.with(mContext)
                    .load(strWholePath)
                    .asBitmap()
                    .fitCenter()
                    .placeholder(R.drawable.avatar)
                    .error(R.drawable.avatar)
                    .into(holder.img_recv_user);

            // Must run after setText above, because procRecvImgShow reads the image path back out
            // of tv_msg_recv.
            procRecvImgShow(holder);

            // Compared against the literal "canLockTalk", the same value as CAN_LOCK_TALK. Any
            // other value, including a blank one, hides the button.
            if (holder.strCanLockTalk.equals("canLockTalk")) {
                if (holder.btn_lock_talk != null) {
                    holder.btn_lock_talk.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (holder.btn_lock_talk != null) {
                    holder.btn_lock_talk.setVisibility(View.GONE);
                }
            }

            // Holders are recycled, so a bubble hidden after a delete on an earlier row must be
            // shown again explicitly when the new row is not marked deleted.
            if (holder.strCanDelMsg.equals("msgHaveDel")) {
                if (holder.left_msg_pop != null) {
                    holder.left_msg_pop.setVisibility(View.GONE);
                }
            }
            else {
                if (holder.left_msg_pop != null) {
                    holder.left_msg_pop.setVisibility(View.VISIBLE);
                }
            }

        }
        else {
            // Sent branch, taken for every msgtype other than "recv": show the right bubble and
            // fill its text, time and avatar.
            holder.left_msg_pop.setVisibility(View.GONE);
            holder.right_msg_pop.setVisibility(View.VISIBLE);
            final String strSendContent = curMsgMap.get(KEY_MSG_CNT);
            holder.tv_msg_send.setText(strSendContent);

            final String strSendTime = curMsgMap.get(KEY_MSG_TIME);
            holder.tv_send_time.setText(strSendTime);

            final String userImgUrl = curMsgMap.get(KEY_IMG_URL);
            String strWholePath = CacheInfoMgr.getUserImgWholeURL(mContext.getResources(), userImgUrl);
            Glide.with(mContext)
                    .load(strWholePath)
                    .asBitmap()
                    .fitCenter()
                    .placeholder(R.drawable.avatar)
                    .error(R.drawable.avatar)
                    .into(holder.img_send_user);

            // Runs after setText for the same reason as on the received side: the image path is
            // read back from tv_msg_send.
            procSendImgShow(holder);

            // The delete button on sent messages is shown for every sent row, regardless of the
            // can-delete value.
            if (holder.btn_del_msg != null) {
                holder.btn_del_msg.setVisibility(View.VISIBLE);
            }

            // A map marked MSG_HAVE_DEL keeps the right bubble hidden; otherwise it is re-shown,
            // since a recycled holder may carry a hidden bubble.
            if (holder.strCanDelMsg.equals("msgHaveDel")) {
                if (holder.right_msg_pop != null) {
                    holder.right_msg_pop.setVisibility(View.GONE);
                }
            }
            else {
                if (holder.right_msg_pop != null) {
                    holder.right_msg_pop.setVisibility(View.VISIBLE);
                }
            }
        }
        return;
    }

    /**
     * Chooses image or text display for a sent bubble. For example, type "text" or "link" shows
     * only the text, and "image" with text "a.jpg" hides the text and loads the URL built from
     * "a.jpg". An empty type falls to the final branch and shows text.
     */
    private void procSendImgShow(final TalkMsgHolder holder) {
        if (holder.strContentType.equals(CNT_TYPE_TEXT) || holder.strContentType.equals(CNT_TYPE_LINK)) {
            if (holder.iv_msg_send != null && holder.tv_msg_send != null) {
                holder.iv_msg_send.setVisibility(View.GONE);
                holder.tv_msg_send.setVisibility(View.VISIBLE);
            }
            return;
        }
        if (holder.strContentType.length() > 0) {
            //it is img link
            if (holder.iv_msg_send != null && holder.tv_msg_send != null) {
                holder.iv_msg_send.setVisibility(View.VISIBLE);
                holder.tv_msg_send.setVisibility(View.GONE);

                // For image messages the content string itself is the image path, taken from the
                // text view that onBindViewHolder just filled.
                final String strImgUrl = holder.tv_msg_send.getText().toString().trim();
                String strUserImg = CacheInfoMgr.getUserImgWholeURL(mContext.getResources(), strImgUrl);
                // Both builders are called when the flag is false; the second result replaces the
                // first.
                if (!mb_istalkLinkMain) {
                  strUserImg = CacheInfoMgr.getUserImgWholeURL1(mContext.getResources(), strImgUrl);
                }

                // centerCrop fills the bubble image. imgblank is shown while loading and on
                // failure.
                Glide.with(mContext)
                        .load(strUserImg)
                        .asBitmap()
                        .centerCrop()
                        .placeholder(R.drawable.imgblank)
                        .error(R.drawable.imgblank)
                        .into(holder.iv_msg_send);
            }
        }
        else if (holder.iv_msg_send != null && holder.tv_msg_send != null) {
            holder.iv_msg_send.setVisibility(View.GONE);
            holder.tv_msg_send.setVisibility(View.VISIBLE);
        }
        return;
    }

    /**
     * Mirror of procSendImgShow for the left bubble, using the received text and image views and
     * the same content-type rules.
     */
    private void procRecvImgShow(final TalkMsgHolder holder) {
        if (holder.strContentType.equals(CNT_TYPE_TEXT) || holder.strContentType.equals(CNT_TYPE_LINK)) {
            if (holder.iv_msg_recv != null && holder.tv_msg_recv != null) {
                holder.iv_msg_recv.setVisibility(View.GONE);
                holder.tv_msg_recv.setVisibility(View.VISIBLE);
            }
            return;
        }
        if (holder.strContentType.length() > 0) {
            //it is img link
            if (holder.iv_msg_recv != null && holder.tv_msg_recv != null) {
                holder.iv_msg_recv.setVisibility(View.VISIBLE);
                holder.tv_msg_recv.setVisibility(View.GONE);

                // The path comes from tv_msg_recv, filled with the map's KEY_MSG_CNT value just
                // before this call.
                final String strImgUrl = holder.tv_msg_recv.getText().toString().trim();
                String strUserImg = CacheInfoMgr.getUserImgWholeURL(mContext.getResources(), strImgUrl);
                if (!mb_istalkLinkMain) {
                    strUserImg = CacheInfoMgr.getUserImgWholeURL1(mContext.getResources(), strImgUrl);
                }

                Glide.with(mContext)
                        .load(strUserImg)
                        .asBitmap()
                        .centerCrop()
                        .placeholder(R.drawable.imgblank)
                        .error(R.drawable.imgblank)
                        .into(holder.iv_msg_recv);
            }
        }
        else if (holder.iv_msg_recv != null && holder.tv_msg_recv != null) {
            holder.iv_msg_recv.setVisibility(View.GONE);
            holder.tv_msg_recv.setVisibility(View.VISIBLE);
        }

        return;
    }
    @Override
    public int getItemCount() {
        int curItemCount = 0;
        if (arrDataList != null) {
            curItemCount = arrDataList.size();
        }

        return curItemCount;
    }

    /**
     * Returns how many uses remain today: the stored maximum, default 5, minus the stored used
     * count. For example, max 5 and used 2 on the same day gives 3. When the stored day differs
     * from CacheInfoMgr.getCurDateDay, it records today, resets used to 0 and returns the full
     * maximum.
     */
    private int getHaveMgrTimes() {
        if (mContext == null) {
            return 5;
        }
        String configFile = mContext.getResources().getString(R.string.config_file);
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(configFile, Context.MODE_PRIVATE);
        int curMaxTimes = sharedPreferences.getInt(mContext.getResources().getString(R.string.mgr_max_time), 5);
        long curTimeLong = CacheInfoMgr.getCurDateDay();
        long lastDayLong = sharedPreferences.getLong(mContext.getResources().getString(R.string.mgr_last_day), 0);
        // The reset is written with apply, which is asynchronous. The value returned here is the
        // full maximum rather than a re-read count.
        if (curTimeLong != lastDayLong) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(mContext.getResources().getString(R.string.mgr_last_day), curTimeLong);
            editor.putInt(mContext.getResources().getString(R.string.mgr_cur_times), 0);
            editor.apply();
        }
        else {
            int curDelTimes = sharedPreferences.getInt(mContext.getResources().getString(R.string.mgr_cur_times), 0);
            curMaxTimes -= curDelTimes;
        }

        return curMaxTimes;
    }

    /**
     * Returns the days left in a span that starts on the first call. For example, maxDays 7, init
     * 100 and now 103 gives 4, and now 110 gives -3, so the result can go negative. A stored start
     * later than today is treated as today for this call only and is not written back.
     */
    private long getHaveMgrDays() {
        if (mContext == null) {
            return 7L;
        }
        String configFile = mContext.getResources().getString(R.string.config_file);
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(configFile, Context.MODE_PRIVATE);

        long initDay = sharedPreferences.getLong(mContext.getResources().getString(R.string.mgr_init_day), 0);
        long nowDay = CacheInfoMgr.getCurDateDay();
        int maxDays = sharedPreferences.getInt(mContext.getResources().getString(R.string.mgr_max_days), 7);
        if (initDay > nowDay) {
            initDay = nowDay;
        }
        // No stored start day reads back as 0. The first call stores today and returns the full
        // span.
        if (initDay <= 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(mContext.getResources().getString(R.string.mgr_init_day), nowDay);
            editor.apply();
            return maxDays;
        }

        return (maxDays - (nowDay - initDay));
    }

    /**
     * Lowers the stored used count by one, never below 0, which gives one use back in
     * getHaveMgrTimes. With no stored value it starts from 5, so the first call writes 4.
     */
    private void reduceMgrTimes() {
        if (mContext == null) {
            return;
        }
        String configFile = mContext.getResources().getString(R.string.config_file);
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(configFile, Context.MODE_PRIVATE);
        int delTimes = sharedPreferences.getInt(mContext.getResources().getString(R.string.mgr_cur_times), 5);
        delTimes -= 1;
        if (delTimes < 0) {
            delTimes = 0;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(mContext.getResources().getString(R.string.mgr_cur_times), delTimes);
        editor.apply();

        return;
    }

    /**
     * Raises the stored used count with no upper bound. getHaveMgrTimes subtracts this count, so
     * each call lowers today's remaining uses by one.
     */
    private void addMgrTimes() {
        if (mContext == null) {
            return;
        }
        String configFile = mContext.getResources().getString(R.string.config_file);
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(configFile, Context.MODE_PRIVATE);
        int delTimes = sharedPreferences.getInt(mContext.getResources().getString(R.string.mgr_cur_times), 0);
        delTimes += 1;//get back one time
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(mContext.getResources().getString(R.string.mgr_cur_times), delTimes);
        editor.apply();

        return;
    }

    /**
     * Sets the used count to 0 without changing the stored last day, so the reset holds until the
     * day changes.
     */
    private void initMgrTimes() {
        if (mContext == null) {
            return;
        }
        String configFile = mContext.getResources().getString(R.string.config_file);
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(configFile, Context.MODE_PRIVATE);
        int delTimes = 0;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(mContext.getResources().getString(R.string.mgr_cur_times), delTimes);
        editor.apply();

        return;
    }

    /**
     * Routes a link to a screen by matching substrings from string resources, checked in order.
     * The help-answer page opens first and returns, then the two contribute pages, then the
     * show-write page, and anything else goes to ContentActivity. A null or empty path or a null
     * context does nothing.
     */
    private void procShowContent(final String strWritePath, final String strWritename) {
        if (strWritePath == null || strWritePath.length() <= 0 || mContext == null) {
            return;
        }
        boolean b_isContributes = false;
        if (strWritePath.contains(mContext.getResources().getString(R.string.help_answer5_asp))) {
            //是向百科提问的答复内容，要进行特殊处理
            String strKey = CacheInfoMgr.getURLValueByKey(strWritePath, "helptitle");
            CacheInfoMgr.Instance().setPrevSearchKey(strKey);//save the search key
            Intent i = new Intent(mContext, WebViewActivity.class);
            i.putExtra(LINK, flexHelpAnswerLink(strWritePath));
            i.putExtra(TITLE, mContext.getResources().getString(R.string.ex_help_title));
            mContext.startActivity(i);
            return;
        }
        // Either of the two contribute resources selects WebContributeAcitvity, which gets the
        // path and title unchanged.
        if (strWritePath.contains(mContext.getResources().getString(R.string.get_contribute_write_asp))
                || strWritePath.contains(mContext.getResources().getString(R.string.get_contribute_write_asp9))) {
            b_isContributes = true;
        }
        if (b_isContributes) {
            Intent i = new Intent(mContext, WebContributeAcitvity.class);
            i.putExtra(LINK, strWritePath);
            i.putExtra(TITLE, strWritename);
            mContext.startActivity(i);
        }
        else {
            if (strWritePath.contains(mContext.getResources().getString(R.string.get_showwrite_asp))) {
                Intent i = new Intent(mContext, WebContentActivity.class);
                i.putExtra(LINK, strWritePath);
                i.putExtra(TITLE, strWritename);
                mContext.startActivity(i);
            }
            else {
                // The fallback passes the path under the write_subtype extra name and the title
                // under write_name, not under LINK and TITLE.
                Intent i = new Intent(mContext, ContentActivity.class);
                i.putExtra(mContext.getResources().getString(R.string.write_name), strWritename);
                i.putExtra(mContext.getResources().getString(R.string.write_subtype), strWritePath);
                mContext.startActivity(i);
            }
        }

    }

    /**
     * Holds both bubbles' views plus the string fields copied at bind time. Each listener is
     * attached once here and reads those fields when clicked, so it acts on the row most recently
     * bound to this holder.
     */
    class TalkMsgHolder extends RecyclerView.ViewHolder {
        LinearLayout left_msg_pop, left_bak_grnd;
        TextView tv_recv_netname;
        CircleImageView img_recv_user;
        TextView tv_msg_recv;
        TextView tv_recv_time;
        ImageView iv_msg_recv;
        ImageButton btn_lock_talk;
        ImageButton btn_del_recv;

        LinearLayout right_msg_pop, right_bak_grnd;
        CircleImageView img_send_user;
        TextView tv_msg_send;
        TextView tv_send_time;
        ImageButton btn_del_msg;
        ImageView iv_msg_send;

        String strUid, strPopType;

        String strMsgType, strMsgId;
        String strCanDelMsg;
        String strCanLockTalk;
        String strMsgDelLink, strLockTalkLink;
        String strContentType;
        String strUserImg;


        String strWriteTitle, strWriteLink;

        public TalkMsgHolder(View itemView) {
            super(itemView);
            // Listeners below call these views directly, so talk_listitem must contain every id
            // looked up here.
            left_msg_pop = (LinearLayout)itemView.findViewById(R.id.left_msg_pop);
            left_bak_grnd = (LinearLayout)itemView.findViewById(R.id.left_bak_grnd);
            tv_recv_netname = (TextView) itemView.findViewById(R.id.tv_recv_netname);
            img_recv_user = (CircleImageView)itemView.findViewById(R.id.img_recv_user);
            tv_msg_recv = (TextView)itemView.findViewById(R.id.tv_msg_recv);
            tv_recv_time = (TextView)itemView.findViewById(R.id.tv_recv_time);
            iv_msg_recv = (ImageView)itemView.findViewById(R.id.iv_msg_recv);
            btn_lock_talk = (ImageButton)itemView.findViewById(R.id.btn_lock_talk);
            btn_del_recv = (ImageButton)itemView.findViewById(R.id.btn_del_recv);
            right_msg_pop = (LinearLayout)itemView.findViewById(R.id.right_msg_pop);
            right_bak_grnd = (LinearLayout)itemView.findViewById(R.id.right_bak_grnd);
            img_send_user = (CircleImageView)itemView.findViewById(R.id.img_send_user);
            tv_msg_send = (TextView)itemView.findViewById(R.id.tv_msg_send);
            tv_send_time = (TextView)itemView.findViewById(R.id.tv_send_time);
            btn_del_msg = (ImageButton)itemView.findViewById(R.id.btn_del_msg);
            iv_msg_send = (ImageView)itemView.findViewById(R.id.iv_msg_send);

            // Defaults used before the first bind, so a click on an unbound holder is treated as
            // text content that can be deleted.
            strCanDelMsg = CAN_DEL_MSG;
            strContentType = CNT_TYPE_TEXT;

            // Text taps only act on link content, opening the row's KEY_WRITE_LINK with
            // KEY_WRITE_TITLE through procShowContent.
            tv_msg_recv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (strContentType.equals(CNT_TYPE_LINK)) {
                        procShowContent(strWriteLink, strWriteTitle);
                    }
                }
            });

            tv_msg_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (strContentType.equals(CNT_TYPE_LINK)) {
                        procShowContent(strWriteLink, strWriteTitle);
                    }
                }
            });

            // Tapping the image opens ImgShowActivity with the path read from the hidden text
            // view. The servfrom extra depends on mb_istalkLinkMain at click time.
            iv_msg_recv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tv_msg_recv != null) {
                        String strImgUrl = tv_msg_recv.getText().toString().trim();
                        Intent intent = new Intent(mContext, ImgShowActivity.class);
                        intent.putExtra("imgUrl", strImgUrl);
                        if (mb_istalkLinkMain) {
                            intent.putExtra("servfrom", "zlqfriend");
                        }
                        else {
                            intent.putExtra("servfrom", "zlqcorner");
                        }
                        mContext.startActivity(intent);
                    }
                    else {
                        Toast.makeText(mContext, "none img link", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            iv_msg_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tv_msg_send != null) {
                        String strImgUrl = tv_msg_send.getText().toString().trim();
                        Intent intent = new Intent(mContext, ImgShowActivity.class);
                        intent.putExtra("imgUrl", strImgUrl);
                        if (mb_istalkLinkMain) {
                            intent.putExtra("servfrom", "zlqfriend");
                        }
                        else {
                            intent.putExtra("servfrom", "zlqcorner");
                        }
                        mContext.startActivity(intent);
                    }
                    else {
                        Toast.makeText(mContext, "none img link", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Asks for confirmation first. On confirm, procDeleteMsg marks the map and sends the
            // request, and the bubble is hidden at once without waiting for the server.
            btn_del_msg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(mContext)
                                   .setTitle("温馨提示")
                                   .setMessage("亲，您是否需要删除这条消息？")
                                   .setPositiveButton("删除消息", new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           procDeleteMsg(strMsgId, strMsgDelLink);
                                           right_msg_pop.setVisibility(View.GONE);
                                       }
                                   })
                                   .setNegativeButton("取消", null)
                                   .show();
                    return;
                }
            });

            // Same confirm-and-delete flow for a received message, hiding the left bubble. The
            // button is only shown when mb_isBigMgr was set at bind time.
            btn_del_recv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(mContext)
                            .setTitle("温馨提示")
                            .setMessage("亲，您是否需要删除这条消息？")
                            .setPositiveButton("删除消息", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    procDeleteMsg(strMsgId, strMsgDelLink);
                                    left_msg_pop.setVisibility(View.GONE);
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                    return;
                }
            });

            // The flag is checked again at click time. With mb_isBigMgr false the tap does
            // nothing, and on confirm procLockUser requests the row's lock link.
            btn_lock_talk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mb_isBigMgr) {
                        new AlertDialog.Builder(mContext)
                                .setTitle("温馨提示")
                                .setMessage("亲，您是否将TA移出小组？")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("移出", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        procLockUser(strUid, strLockTalkLink);
                                    }
                                }).show();
                    }
                    return;
                }
            });

            // Only rows whose pop type is POPUINFO open the profile screen. The Bundle carries the
            // uid and avatar path, with empty strings for the other fields, and goes in under the
            // "userid" extra.
            img_recv_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (strPopType != null && strPopType.equals(TYPE_POP_UINFO)) {
                        Bundle data = new Bundle();
                        data.putString("userid", strUid);
                        data.putString("username", "");
                        data.putString("score", "");
                        data.putString("asknum", "");
                        data.putString("grade", "");
                        data.putString("answernum", "");
                        data.putString("connum", "");
                        data.putString("fansnum", "");
                        data.putString("imgurl", strUserImg);

                        Intent intent = new Intent(mContext, TopUserInfoActivity.class);
                        intent.putExtra("userid", data);
                        //start
                        mContext.startActivity(intent);
                    }
                    return;
                }
            });

            // Long press broadcasts the trimmed net name for POPUINFO rows. Every path returns
            // true, which consumes the long press so the avatar's click listener does not also
            // fire.
            img_recv_user.setLongClickable(true);
            img_recv_user.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (tv_recv_netname != null && strPopType != null) {
                        if (strPopType.equals(TYPE_POP_UINFO)) {
                            String val = tv_recv_netname.getText().toString().trim();
                            if (val.length() >= 0 && mContext != null) {
                                Intent ie = new Intent("com.example.zhou.iwrite.ALTUSER");
                                ie.putExtra("ALT_USERNAME", val);
                                mContext.sendBroadcast(ie);
                            }
                            return true;
                        }
                    }
                    return true;
                }
            });
        }

    }

    /**
     * Fills blank user parameters in a help link. If "curusername" is present but blank, the
     * current user ID is inserted after every "curusername=", and likewise the user name after
     * "curnetname=". For example, with ID 123, "...curusername=&..." becomes
     * "...curusername=123&...".
     */
    private String flexHelpAnswerLink(final String strHelpLink) {
        if (strHelpLink == null || strHelpLink.length() <= 0) {
            return strHelpLink;
        }
        String strCurUname = CacheInfoMgr.getURLValueByKey(strHelpLink, "curusername");

        String strNewLink = strHelpLink;
        if (strCurUname != null && strCurUname.trim().length() <= 0) {
            String strUID = CacheInfoMgr.getCurrentUserID(mContext);
            strNewLink = strNewLink.replace("curusername=", "curusername="+strUID);
        }
        // The second lookup reads the original link, which still matches because the first replace
        // only touched the curusername text.
        strCurUname = CacheInfoMgr.getURLValueByKey(strHelpLink, "curnetname");

        if (strCurUname != null && strCurUname.trim().length() <= 0) {
            String strUName = CacheInfoMgr.getCurrentUserName(mContext);
            strNewLink = strNewLink.replace("curnetname=", "curnetname="+strUName);
        }

        return strNewLink;
    }

    /**
     * Sends the request only when CacheInfoMgr finds the local user in its database; the link is
     * requested exactly as stored in the row.
     */
    private void procLockUser(final String userId, final String strLinkUrl) {
        String strLocalUser = CacheInfoMgr.getLocalUserId(mContext);
        if (!CacheInfoMgr.Instance().isLocalUserInDB(mContext, strLocalUser)) {
            return;
        }
        Only_Proc_Link(strLinkUrl);
        return;

    }

    /**
     * Marks the first map whose msgId matches as MSG_HAVE_DEL, then requests the delete link with
     * the ID appended. For example, a link ending "id=" and ID "42" gives "...id=42". The mark is
     * made before the request and stays even if the request fails.
     */
    private void procDeleteMsg(final String strMsgId, final String strLinkUrl) {
        if (strMsgId == null || strMsgId.length() <= 0 || mContext == null) {
            return;
        }
        if (mContext != null && arrDataList != null) {
            for (int i = 0; i < arrDataList.size(); i++) {
                HashMap<String, String> curMsg = arrDataList.get(i);
                if (curMsg != null && strMsgId.equals(curMsg.get(KEY_MSG_ID))) {
                    curMsg.put(KEY_CAN_DEL_MSG, MSG_HAVE_DEL);
                    break;
                }
            }
        }
        // The ID is appended as-is, so the stored delete link must already end where the ID
        // belongs.
        Only_Proc_Link(strLinkUrl + strMsgId);

        return;
    }

    /**
     * Each call starts its own thread and builds a fresh OkHttpClient with 15-second connect and
     * read timeouts, then issues a blocking GET. Results, failures and IOExceptions are only
     * logged and nothing is reported back to the caller or the UI.
     */
    private void Only_Proc_Link(final String strUrl) {
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                clientBuilder.connectTimeout(15L, TimeUnit.SECONDS);
                clientBuilder.readTimeout(15L, TimeUnit.SECONDS);

                OkHttpClient client = clientBuilder.build();
                //1.构建Request
                Request request = new Request.Builder().get().url(strUrl).build();
                //2.将Request封装为Call
                Call call = client.newCall(request);
                //3.执行Call，得到response
                try {
                    Response response = call.execute();

                    if (response.isSuccessful()) {
                        // The response body is read fully as text and trimmed; it is only written
                        // to the log.
                        String result = response.body().string().trim();
                        Log.i("zlq_delmsg : ", result);
                    }
                    else {
                        Log.i("zlq_delmsg fail", "");
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    Log.i("zlq_delmsg fail", "");
                }

                return;
            }
        }.start();

        return;
    }

}
