/*
 * Renders a chat message list in a RecyclerView from a list of string maps, one map per message,
 * and carries out the actions offered by each message's buttons. onBindViewHolder copies each
 * map's fields into the holder, shows the left (received) or right (sent) bubble, loads avatars
 * and image content with Glide and decides which buttons appear. The holder's click listeners
 * later read those copied fields when tapped. Delete, mute and ban send GET requests on background
 * threads through Only_Proc_Link, and delete also marks the shared list item so later binds keep
 * it hidden. A manager's remaining days and daily mute count are kept in the app's
 * SharedPreferences config file and checked before a mute is offered.
 */
package com.example.zhou.iwrite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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

public class TalkListMainAdapter extends RecyclerView.Adapter<TalkListMainAdapter.TalkMsgHolder> {

    /**
     * Keys into each message map read by onBindViewHolder and procDeleteMsg; the caller must fill
     * the maps using exactly these strings.
     */
    public static final String KEY_MSG_ID = "msgId";
    public static final String KEY_MSG_TIME = "msgTime";
    public static final String KEY_MSG_TYPE = "msgtype";
    public static final String KEY_MSG_CNT = "msgCnt";
    public static final String KEY_MSG_UID = "msgUid";
    public static final String KEY_CAN_DEL_MSG = "msgCanDel";
    public static final String KEY_CAN_LOCK_TALK = "talkCanLock";
    public static final String KEY_LOCK_LINK = "talkLockLink";
    public static final String KEY_BACK_GRND = "bakGrnd";
    public static final String KEY_POP_INFOTYPE = "POPTYPE";
    public static final String KEY_DEL_LINK = "msgDelLink";
    public static final String KEY_CNT_TYPE = "msgCntType";
    public static final String KEY_IMG_URL = "imgUrl";

    /**
     * Values of KEY_MSG_TYPE; onBindViewHolder compares only against MSG_TYPE_REVC, so any other
     * value, not just MSG_TYPE_SEND, renders as a sent message.
     */
    public static final String MSG_TYPE_SEND = "send";
    public static final String MSG_TYPE_REVC = "recv";

    /**
     * Values of KEY_CAN_DEL_MSG and KEY_CAN_LOCK_TALK; binding acts only on MSG_HAVE_DEL (hide the
     * bubble) and CAN_LOCK_TALK (consider showing the lock button) and treats every other value
     * alike.
     */
    public static final String CAN_DEL_MSG = "canDelMsg";
    public static final String CAN_NOT_DEL_MSG = "notDelMsg";
    public static final String MSG_HAVE_DEL = "msgHaveDel";
    public static final String CAN_LOCK_TALK = "canLockTalk";
    public static final String CAN_NOT_LOCK_TALK = "notLockTalk";
    public static final String TALK_HAVE_LOCK = "talkHaveLock";
    /**
     * Value of KEY_POP_INFOTYPE that enables the avatar tap and long-press actions on received
     * messages.
     */
    public static final String TYPE_POP_UINFO = "POPUINFO";

    /**
     * Values of KEY_CNT_TYPE; text, link and the empty string show the message as text, while
     * every other value, image and help included, shows it as an image.
     */
    public static final String CNT_TYPE_TEXT = "text";
    public static final String CNT_TYPE_IMG = "image";
    public static final String CNT_TYPE_LINK = "link";
    public static final String CNT_TYPE_HELP = "help";

    /**
     * Intent extra keys used when procShowContent opens the web content pages.
     */
    private static final String LINK = "LINK";
    private static final String TITLE = "TITLE";

    /**
     * Same strings as LINK and TITLE, used here as keys into the message map, so an item's link
     * and title are stored under "LINK" and "TITLE".
     */
    public static final String KEY_WRITE_LINK = "LINK";
    public static final String KEY_WRITE_TITLE = "TITLE";

    public static final String KEY_UPIMG_ASP = "UpImgAsp";
    public static final String KEY_SAVEIMG_ASP = "SaveImgAsp";
    public static final String KEY_SEND_IMG = "SendImg";
    public static final String KEY_RECV_IMG = "RecvImg";

    public static final String KEY_RECV_NETNAME = "RecvNetName";
    public static final String KEY_RECV_UID = "RecvUid";
    public static final String KEY_SEND_UID = "SendUid";


    private LayoutInflater inflater;
    /**
     * Message maps shown by the adapter; the constructor stores the caller's list itself, so
     * procDeleteMsg's edits to its items are also seen by the caller.
     */
    private ArrayList<HashMap<String, String>> arrDataList;
    private Context mContext ;
    /**
     * Set through setBigGroupMgr. When true, the lock button skips the day and count limits and,
     * in debug builds, the delete button for received messages is shown. Changing it does not
     * rebind rows already on screen.
     */
    private boolean mb_isBigMgr;


    public void setBigGroupMgr(boolean bigMgr)
    {
        mb_isBigMgr = bigMgr;
    }

    /**
     * A null list is allowed: getItemCount then reports zero and onBindViewHolder returns at once.
     */
    public TalkListMainAdapter(Context context, ArrayList<HashMap<String, String>> arrstrs) {

        mContext = context;
        arrDataList = arrstrs;
        inflater = LayoutInflater.from(mContext);
        mb_isBigMgr = false;
    }

    @Override
    public TalkMsgHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Every row inflates the same layout holding both bubbles, and binding hides one of them,
        // so viewType is not used.
        View view = inflater.inflate(R.layout.talk_listitem,parent,false);
        TalkMsgHolder wlh = new TalkMsgHolder(view);
        return wlh;
    }

    @Override
    public void onBindViewHolder(TalkMsgHolder holder, int position) {

        // A null list or context, an out-of-range position or a null map leaves the holder showing
        // whatever it was last bound to.
        if(mContext==null||arrDataList==null || position<0||position>=arrDataList.size())
            return;

        HashMap<String,String> strItem = arrDataList.get(position);
        if(strItem==null)
            return;

        // The delete button for received messages is only turned visible here, never hidden, and
        // only for a big-group manager in a debug build.
        if(mb_isBigMgr && CacheInfoMgr.isApkInDebug(mContext))
        {
            holder.btn_del_recv.setVisibility(View.VISIBLE);
        }

        // Copy the item's fields into the holder so the click listeners, created once per holder,
        // act on the item bound now rather than on the one bound when the holder was built.
        holder.strMsgType = strItem.get(KEY_MSG_TYPE);
        holder.strMsgId = strItem.get(KEY_MSG_ID);
        holder.strCanDelMsg = strItem.get(KEY_CAN_DEL_MSG);
        holder.strCanLockTalk = strItem.get(KEY_CAN_LOCK_TALK);
        holder.strLockTalkLink = strItem.get(KEY_LOCK_LINK);
        holder.strContentType = strItem.get(KEY_CNT_TYPE);
        holder.strMsgDelLink = strItem.get(KEY_DEL_LINK);
        holder.strUid = strItem.get(KEY_MSG_UID);
        holder.strPopType = strItem.get(KEY_POP_INFOTYPE);
        holder.strWriteTitle = strItem.get(KEY_WRITE_TITLE);
        holder.strWriteLink = strItem.get(KEY_WRITE_LINK);


        // Received messages use the left bubble; every other type falls through to the sent branch
        // below.
        if (holder.strMsgType.equals(MSG_TYPE_REVC)) {

            holder.left_msg_pop.setVisibility(View.VISIBLE);
            holder.right_msg_pop.setVisibility(View.GONE);

            final String recvMsg = strItem.get(KEY_MSG_CNT);
            // The text must be set before procRecvImgShow runs, because for image messages it
            // reads the image address back from this TextView.
            holder.tv_msg_recv.setText(recvMsg);

            final String recvTime  = strItem.get(KEY_MSG_TIME);
            holder.tv_recv_time.setText(recvTime);

            final String recvNetName = strItem.get(KEY_RECV_NETNAME);
            holder.tv_recv_netname.setText(recvNetName);

            // Kept on the holder so a tap on the avatar can pass it to the user info page.
            holder.strUserImg = strItem.get(KEY_IMG_URL);

            // getUserImgWholeURL turns the stored avatar value into a full URL; Glide shows the
            // default avatar while loading and when loading fails.
            final String user_img_url = CacheInfoMgr.getUserImgWholeURL(mContext.getResources(),holder.strUserImg);

            Glide.with(mContext).load(user_img_url)
                    .asBitmap().fitCenter()
                    .placeholder(R.drawable.avatar).error(R.drawable.avatar)
                    .into(holder.img_recv_user);

            procRecvImgShow(holder);


            // Lock button visibility depends on the build. In a debug build it shows only when the
            // local user id equals the fixed demo id, and in a release build it shows for every
            // user except that id. Items not marked CAN_LOCK_TALK never show it.
            if(holder.strCanLockTalk.equals(CAN_LOCK_TALK))
            {
                if(CacheInfoMgr.isApkInDebug(mContext)) {
                    if (CacheInfoMgr.getLocalUserId(mContext).trim().equals("admin_demo")) {
                        if (holder.btn_lock_talk != null) holder.btn_lock_talk.setVisibility(View.VISIBLE);
                    } else {
                        if (holder.btn_lock_talk != null) holder.btn_lock_talk.setVisibility(View.GONE);
                    }
                }else{
                    if (CacheInfoMgr.getLocalUserId(mContext).trim().equals("admin_demo")) {
                        if (holder.btn_lock_talk != null) holder.btn_lock_talk.setVisibility(View.GONE);
                    } else {
                        if (holder.btn_lock_talk != null) holder.btn_lock_talk.setVisibility(View.VISIBLE);
                    }

                }
            }
            else
            {
                if(holder.btn_lock_talk != null) holder.btn_lock_talk.setVisibility(View.GONE);
            }



            // A message marked deleted, for example by procDeleteMsg, hides its whole bubble,
            // overriding the VISIBLE set at the top of this branch.
            if(holder.strCanDelMsg.equals(MSG_HAVE_DEL))
            {
                if(holder.left_msg_pop!=null) holder.left_msg_pop.setVisibility(View.GONE);
            }
            else
            {
                if(holder.left_msg_pop!=null) holder.left_msg_pop.setVisibility(View.VISIBLE);
            }

        }
        else
        {
            holder.left_msg_pop.setVisibility(View.GONE);
            holder.right_msg_pop.setVisibility(View.VISIBLE);

            final String sendMsg = strItem.get(KEY_MSG_CNT);
            holder.tv_msg_send.setText(sendMsg);

            final String sendTime  = strItem.get(KEY_MSG_TIME);
            holder.tv_send_time.setText(sendTime);


            // Unlike the received branch, the avatar value is not stored on the holder, since sent
            // rows have no avatar tap action.
            final String user_img_url = CacheInfoMgr.getUserImgWholeURL(mContext.getResources(),strItem.get(KEY_IMG_URL));

            Glide.with(mContext).load(user_img_url)
                    .asBitmap().fitCenter()
                    .placeholder(R.drawable.avatar).error(R.drawable.avatar)
                    .into(holder.img_send_user);

            // procSendImgShow reads the text set just above, so it must come after that setText
            // call.
            procSendImgShow(holder);
            // Own messages always show their delete button.
            if(holder.btn_del_msg!=null) holder.btn_del_msg.setVisibility(View.VISIBLE);
            if(holder.strCanDelMsg.equals(MSG_HAVE_DEL))
            {
                if(holder.right_msg_pop!=null) holder.right_msg_pop.setVisibility(View.GONE);

            }
            else
            {
                if(holder.right_msg_pop!=null) holder.right_msg_pop.setVisibility(View.VISIBLE);
            }




        }
    }



    /**
     * Switches the sent bubble between text and image. For image content, the TextView's text is
     * expanded with getUserImgWholeURL and loaded center-cropped, with a blank image while loading
     * or on error. The TextView is only hidden, not cleared, so the image tap listener can still
     * read the address from it. If either view is missing, nothing changes.
     */
    private void procSendImgShow(TalkMsgHolder holder)
    {
        if(holder.strContentType.equals(CNT_TYPE_TEXT)||holder.strContentType.equals(CNT_TYPE_LINK)
                || holder.strContentType.length()<=0 )
        {
            if(holder.iv_msg_send!=null && holder.tv_msg_send!=null)
            {
                holder.iv_msg_send.setVisibility(View.GONE);
                holder.tv_msg_send.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(holder.iv_msg_send!=null && holder.tv_msg_send!=null)
            {
                holder.iv_msg_send.setVisibility(View.VISIBLE);
                holder.tv_msg_send.setVisibility(View.GONE);

                final String weburl = holder.tv_msg_send.getText().toString().trim();

                final String show_url = CacheInfoMgr.getUserImgWholeURL(mContext.getResources(), weburl);

                Glide.with(mContext).load(show_url)
                        .asBitmap().centerCrop()
                        .placeholder(R.drawable.imgblank).error(R.drawable.imgblank)
                        .into(holder.iv_msg_send);

            }

        }


    }

    /**
     * Same switch as procSendImgShow, applied to the received bubble's TextView and ImageView.
     */
    private void procRecvImgShow(TalkMsgHolder holder)
    {
        if(holder.strContentType.equals(CNT_TYPE_TEXT)||holder.strContentType.equals(CNT_TYPE_LINK)
                || holder.strContentType.length()<=0 )
        {
            if(holder.iv_msg_recv!=null && holder.tv_msg_recv!=null)
            {
                holder.iv_msg_recv.setVisibility(View.GONE);
                holder.tv_msg_recv.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(holder.iv_msg_recv!=null && holder.tv_msg_recv!=null)
            {
                holder.iv_msg_recv.setVisibility(View.VISIBLE);
                holder.tv_msg_recv.setVisibility(View.GONE);

                final String weburl = holder.tv_msg_recv.getText().toString().trim();

                final String show_url = CacheInfoMgr.getUserImgWholeURL(mContext.getResources(), weburl);

                Glide.with(mContext).load(show_url)
                        .asBitmap().centerCrop()
                        .placeholder(R.drawable.imgblank).error(R.drawable.imgblank)
                        .into(holder.iv_msg_recv);

            }

        }


    }

    @Override
    public int getItemCount() {

        // A null list counts as zero items.
        if (arrDataList != null) {
            return arrDataList.size();
        }
        else
        {
            return 0;
        }
    }



    /**
     * Holds both bubbles' views and the string fields copied from the bound item; every listener
     * is attached once in the constructor and reads those fields at click time.
     */
    class TalkMsgHolder extends RecyclerView.ViewHolder {

        LinearLayout left_msg_pop, right_msg_pop, left_bak_grnd, right_bak_grnd;
        TextView tv_recv_netname, tv_msg_recv, tv_recv_time, tv_msg_send, tv_send_time;
        ImageButton btn_del_recv, btn_del_msg , btn_lock_talk;
        CircleImageView img_recv_user, img_send_user;
        ImageView iv_msg_recv,iv_msg_send;

        String strMsgType, strMsgId, strCanDelMsg, strCanLockTalk, strLockTalkLink,strContentType;
        String strMsgDelLink, strUid, strPopType, strWriteTitle, strWriteLink, strUserImg;


        public TalkMsgHolder(View itemView) {

            super(itemView);

            left_msg_pop = (LinearLayout) itemView.findViewById(R.id.left_msg_pop);
            left_bak_grnd = (LinearLayout) itemView.findViewById(R.id.left_bak_grnd);
            tv_recv_netname = (TextView) itemView.findViewById(R.id.tv_recv_netname);
            img_recv_user = (CircleImageView) itemView.findViewById(R.id.img_recv_user);
            tv_msg_recv = (TextView) itemView.findViewById(R.id.tv_msg_recv);
            tv_recv_time = (TextView) itemView.findViewById(R.id.tv_recv_time);

            iv_msg_recv = (ImageView) itemView.findViewById(R.id.iv_msg_recv);
            btn_lock_talk = (ImageButton) itemView.findViewById(R.id.btn_lock_talk);
            btn_del_recv = (ImageButton) itemView.findViewById(R.id.btn_del_recv);


            right_msg_pop = (LinearLayout) itemView.findViewById(R.id.right_msg_pop);
            right_bak_grnd = (LinearLayout) itemView.findViewById(R.id.right_bak_grnd);
            img_send_user = (CircleImageView) itemView.findViewById(R.id.img_send_user);
            tv_msg_send = (TextView) itemView.findViewById(R.id.tv_msg_send);
            tv_send_time = (TextView) itemView.findViewById(R.id.tv_send_time);

            btn_del_msg = (ImageButton) itemView.findViewById(R.id.btn_del_msg);

            iv_msg_send = (ImageView) itemView.findViewById(R.id.iv_msg_send);

            // Defaults so the content-type and delete checks have non-null values before the first
            // bind.
            strCanDelMsg = CAN_DEL_MSG;
            strContentType = CNT_TYPE_TEXT;


            //点击tv链接显示内容

            tv_msg_recv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A text tap only opens content for link messages, using the LINK and TITLE
                    // entries copied from the item.
                    if(strContentType.equals(CNT_TYPE_LINK))
                    {
                        procShowContent(strWriteLink, strWriteTitle);
                    }


                }
            });

            tv_msg_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(strContentType.equals(CNT_TYPE_LINK))
                    {
                        procShowContent(strWriteLink, strWriteTitle);
                    }


                }
            });


            // The raw text, not the expanded URL used for display, is passed to ImgShowActivity
            // under KEY_IMG_URL.
            iv_msg_recv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(tv_msg_recv != null)
                    {
                        final String weburl = tv_msg_recv.getText().toString().trim();

                        Intent intent = new Intent(mContext,ImgShowActivity.class);
                        intent.putExtra(KEY_IMG_URL,weburl);
                        mContext.startActivity(intent);
                    }
                    else
                    {
                        Toast.makeText(mContext,"none img link",Toast.LENGTH_SHORT).show();
                    }

                }
            });

            iv_msg_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(tv_msg_send != null)
                    {
                        final String weburl = tv_msg_send.getText().toString().trim();

                        Intent intent = new Intent(mContext,ImgShowActivity.class);
                        intent.putExtra(KEY_IMG_URL,weburl);
                        mContext.startActivity(intent);
                    }
                    else
                    {
                        Toast.makeText(mContext,"none img link",Toast.LENGTH_SHORT).show();
                    }

                }
            });
            //删除自己的消息
            btn_del_msg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dlg_del_msg = new AlertDialog.Builder(mContext);
                    dlg_del_msg.setTitle("温馨提示").setMessage("亲，您是否需要删除这条消息？")
                            .setPositiveButton("删除消息", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // procDeleteMsg marks the list item and sends the request;
                                    // hiding the bubble here shows the change at once, since no
                                    // rebind is triggered.
                                    procDeleteMsg(strMsgId,strMsgDelLink);
                                    right_msg_pop.setVisibility(View.GONE);
                                }

                            })
                            .setNegativeButton("取消",null)
                            .show();

                }

            });

            //删除他人的消息
            btn_del_recv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dlg_del_msg = new AlertDialog.Builder(mContext);
                    dlg_del_msg.setTitle("温馨提示").setMessage("亲，您是否需要删除这条消息？")
                            .setPositiveButton("删除消息", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Same flow as deleting an own message, but hides the left
                                    // bubble.
                                    procDeleteMsg(strMsgId,strMsgDelLink);
                                    left_msg_pop.setVisibility(View.GONE);
                                }

                            })
                            .setNegativeButton("取消",null)
                            .show();

                }
            });

            //禁言或封号
            btn_lock_talk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Both limits are read before branching, so even for a big-group manager these
                    // calls run and may write to preferences (recording the first day, resetting
                    // the daily count).
                    long dayMgr = getHaveMgrDays();
                    int timesMgr = getHaveMgrTimes();
                    //大群管理员不受天数和次数限制
                    if(mb_isBigMgr)
                    {
                        AlertDialog.Builder adbulder = new AlertDialog.Builder(mContext);
                        adbulder.setTitle("温馨提示")
                                .setMessage("亲，您可以将该用户禁言或者封号（严重骂人或刷屏封号）")
                                .setNegativeButton("取消",null )
                                .setPositiveButton("禁言", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The big-group path mutes without checking or showing the
                                        // remaining days and count, though procLockUser still adds
                                        // to the daily count.
                                        procLockUser(strUid,strLockTalkLink);

                                    }
                                })
                                .setNeutralButton("封号", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // A ban asks for a second confirmation before
                                        // doLockDeadUser sends the request.
                                        AlertDialog.Builder dlgLockDead = new AlertDialog.Builder(mContext);
                                        dlgLockDead.setTitle("温馨提示")
                                                .setMessage("确定要封号吗？封号后，只有系统后台可以解封")
                                                .setNegativeButton("取消",null)
                                                .setPositiveButton("确定",new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        doLockDeadUser(strUid);
                                                    }
                                                }).show();

                                    }
                                })
                                .show();
                    }
                    else {


                        // Days are checked before the daily count, so an expired manager sees the
                        // expiry message even with mutes left. The confirm dialog shows both
                        // remaining values.
                        if (dayMgr <= 0) {
                            AlertDialog.Builder dlgOutDay = new AlertDialog.Builder(mContext);
                            dlgOutDay.setTitle("温馨提示").setMessage("亲，管理员权限已经超出期限，请重新申请！")
                                    .setNegativeButton("知道了", null).show();
                        } else if (timesMgr <= 0) {
                            AlertDialog.Builder dlgOutTime = new AlertDialog.Builder(mContext);
                            dlgOutTime.setTitle("温馨提示").setMessage("亲，今日可禁言次数已经用完！")
                                    .setNegativeButton("知道了", null).show();
                        } else {
                            AlertDialog.Builder dlgLock = new AlertDialog.Builder(mContext);
                            dlgLock.setTitle("温馨提示")
                                    .setMessage("亲，确定将该用户禁言吗？\n管理员剩余天数：" + dayMgr + "\n今日还可禁言次数：" + timesMgr)
                                    .setNegativeButton("取消", null)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            procLockUser(strUid, strLockTalkLink);

                                        }
                                    }).show();
                        }
                    }


                }
            });

            //点击头像显示用户信息
            img_recv_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(strPopType!=null && strPopType.equals(TYPE_POP_UINFO))
                    {
                        // Only the user id and avatar are known here; the other profile fields are
                        // sent as empty strings. The bundle travels under the extra key "userid".
                        Bundle b = new Bundle();
                        b.putString("userid",strUid);
                        b.putString("username","");
                        b.putString("score","");
                        b.putString("asknum","");
                        b.putString("grade","");
                        b.putString("answernum","");
                        b.putString("connum","");
                        b.putString("fansnum","");
                        b.putString("imgurl", strUserImg);

                        Intent intent = new Intent(mContext, TopUserInfoActivity.class);
                        intent.putExtra("userid",b);
                        mContext.startActivity(intent);
                    }

                }
            });

            //长按头像广播该用户的昵称
            img_recv_user.setLongClickable(true);

            img_recv_user.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // The long press broadcasts the shown net name under ALT_USERNAME with the
                    // app's ALTUSER action, again only for TYPE_POP_UINFO items.
                    if(tv_recv_netname!=null && strPopType!=null && strPopType.equals(TYPE_POP_UINFO))
                    {
                        String curName = tv_recv_netname.getText().toString().trim();
                        if(curName.length()>=0 && mContext !=null)
                        {
                            Intent intent = new Intent("com.example.zhou.iwrite.ALTUSER");
                            intent.putExtra("ALT_USERNAME",curName);

                            mContext.sendBroadcast(intent);
                        }

                    }



                    // Returning true consumes the long press, so the tap listener does not also
                    // fire.
                    return true;

                }
            });


        }



    }

    //禁言用户，并记录今日已用的禁言次数
    private void procLockUser(String strLUser,String strLSql)
    {
        // The appended parts start with "&", so they extend a query the lock link already carries.
        // Example: a link ending in ?id=3, uid u7 and manager m1 give ?id=3&username=u7&mgruid=m1.
        final String escapeUrl = strLSql + "&username=" + strLUser + "&mgruid=" + getCurrentUserID();
        Only_Proc_Link(escapeUrl);

        // The mute is counted as soon as the request is started, whatever its outcome, because
        // Only_Proc_Link returns before the request finishes.
        addMgrTimes();

    }

    //封号操作
    private void doLockDeadUser(String strLUser)
    {
        if(strLUser!=null&&strLUser.length()>0)
        {
            // The uid is appended to the end of the ban URL from resources with no separator; a
            // null or empty uid sends nothing.
            String save_deadUser_url = mContext.getResources().getString(R.string.save_deaduser_asp);

            Only_Proc_Link(save_deadUser_url+strLUser);

            //此处需注意，封号不占用管理员的禁言次数
        }

    }

    //获取管理员剩余天数
    private long getHaveMgrDays()
    {

        // Without a context the default of 7 days is returned and nothing is stored.
        if(mContext==null)
            return 7;

        Resources res = mContext.getResources();

        SharedPreferences pref = mContext.getSharedPreferences(res.getString(R.string.config_file), Context.MODE_PRIVATE);
        // mgr_init_day holds the day value when managing started; 0 means it has not been recorded
        // yet.
        long nZeroDay = pref.getLong(res.getString(R.string.mgr_init_day),0);
        final long nDateDay = CacheInfoMgr.getCurDateDay();
        int nValiedDays = pref.getInt(res.getString(R.string.mgr_max_days), 7);

        // A start day later than today is clamped to today, which yields the full allowance.
        if(nZeroDay>nDateDay)
            nZeroDay = nDateDay;

        long nBackDays = 0;
        // The first call records today as the start day and returns the full allowance.
        if( nZeroDay<=0)
        {
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(res.getString(R.string.mgr_init_day),nDateDay);

            editor.apply();
            nBackDays = nValiedDays;
        }
        else
        {
            // Example: 7 valid days, start day 100, today 103 gives 7 - 3 = 4. From day 107 on the
            // result is zero or negative, which the lock dialog treats as expired.
            nBackDays =  nValiedDays - (nDateDay - nZeroDay);
        }


        return nBackDays;
    }

    //获取今日剩余禁言次数
    private int getHaveMgrTimes()
    {

        if(mContext==null)
            return 5;

        Resources res = mContext.getResources();

        SharedPreferences pref = mContext.getSharedPreferences(res.getString(R.string.config_file), Context.MODE_PRIVATE);

        // mgr_cur_times counts the mutes used today and is raised by addMgrTimes; mgr_last_day
        // records which day that count belongs to.
        int nMaxTimes = pref.getInt(res.getString(R.string.mgr_max_time), 5);
        int nBackTime = nMaxTimes;

        final long nDateDay = CacheInfoMgr.getCurDateDay();
        final long nLastDay = pref.getLong(res.getString(R.string.mgr_last_day), 0);
        // On the first check of a new day, the count is reset to 0 and the full maximum is
        // returned. The lock button always calls this before a mute, so the reset happens before
        // addMgrTimes adds to a new day. Example: maximum 5 with two mutes used today gives 5 - 2
        // = 3.
        if(nDateDay!=nLastDay)
        {
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(res.getString(R.string.mgr_last_day),nDateDay);
            editor.putInt(res.getString(R.string.mgr_cur_times),0);
            editor.apply();
        }
        else
        {
            nBackTime = nMaxTimes - pref.getInt(res.getString(R.string.mgr_cur_times), 0);
        }

        return nBackTime;
    }

    /**
     * Lowers the used count with a floor of 0; a missing count is read as 5, so the first
     * decrement stores 4.
     */
    private void reduceMgrTimes()
    {

        if(mContext==null)
            return;

        Resources res = mContext.getResources();

        SharedPreferences pref = mContext.getSharedPreferences(res.getString(R.string.config_file), Context.MODE_PRIVATE);
        int nCurTimes = pref.getInt(res.getString(R.string.mgr_cur_times), 5);
        nCurTimes--;
        nCurTimes = nCurTimes>=0? nCurTimes:0;

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(res.getString(R.string.mgr_cur_times),nCurTimes);

        editor.apply();
    }

    /**
     * Adds one to the used count, starting from 0 when none is stored; mgr_last_day is not
     * touched.
     */
    private void addMgrTimes()
    {

        if(mContext==null)
            return;

        Resources res = mContext.getResources();

        SharedPreferences pref = mContext.getSharedPreferences(res.getString(R.string.config_file), Context.MODE_PRIVATE);
        int nCurTimes = pref.getInt(res.getString(R.string.mgr_cur_times), 0);
        nCurTimes++;

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(res.getString(R.string.mgr_cur_times),nCurTimes);

        editor.apply();
    }


    /**
     * Sets the used count to zero without touching mgr_last_day.
     */
    private void initMgrTimes()
    {
        if(mContext==null)
            return;

        Resources res = mContext.getResources();

        SharedPreferences pref = mContext.getSharedPreferences(res.getString(R.string.config_file), Context.MODE_PRIVATE);
        int nCurTimes = 0;

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(res.getString(R.string.mgr_cur_times),nCurTimes);

        editor.apply();
    }

    //按链接类型打开对应的内容页面
    private void procShowContent(String strURL, String strTitle)
    {
        // Null or empty links, or a missing context, do nothing.
        if(strURL==null||strURL.length()<=0 || mContext==null)
            return;

        // The checks run in this order and match by substring, so a link that contains both the
        // help page address and a contribute page address opens the help page.
        if(strURL.contains(mContext.getResources().getString(R.string.help_answer5_asp)))
        {

            // The helptitle query value is stored as the previous search key in the CacheInfoMgr
            // instance before the page opens.
            String strHelp = CacheInfoMgr.getURLValueByKey(strURL,"helptitle");
            CacheInfoMgr.Instance().setPrevSearchKey(strHelp);


            Intent intent = new Intent(mContext,WebViewActivity.class);
            intent.putExtra(LINK, flexHelpAnswerLink(strURL));
            intent.putExtra(TITLE,mContext.getResources().getString(R.string.ex_help_title));
            mContext.startActivity(intent);
        }
        else if(strURL.contains(mContext.getResources().getString(R.string.get_contribute_write_asp))
                ||strURL.contains(mContext.getResources().getString(R.string.get_contribute_write_asp9))
                )
        {
            Intent intent = new Intent(mContext,WebContributeAcitvity.class);
            // Contribute pages get the current user id appended as the curusername parameter.
            intent.putExtra(LINK, strURL +
                    "&curusername=" + getCurrentUserID()
            );

            intent.putExtra(TITLE,strTitle);
            mContext.startActivity(intent);
        }
        else if(strURL.contains(mContext.getResources().getString(R.string.get_showwrite_asp)))
        {
            Intent intent = new Intent(mContext,WebContentActivity.class);
            intent.putExtra(LINK, strURL );
            intent.putExtra(TITLE,strTitle);
            mContext.startActivity(intent);

        }
        else
        {
            // Any other link is passed to ContentActivity as a subtype value under
            // resource-defined extra keys, not loaded as a web page.
            Intent intent = new Intent(mContext,ContentActivity.class);
            intent.putExtra(mContext.getResources().getString(R.string.write_name), strTitle);
            intent.putExtra(mContext.getResources().getString(R.string.write_subtype), strURL);

            mContext.startActivity(intent);
        }
    }

    /**
     * Fills empty curusername and curnetname parameters with the stored user id and net name.
     * Example: ...?curusername=&curnetname=&q=1 with id u1 and name n1 becomes
     * ...?curusername=u1&curnetname=n1&q=1. A parameter whose lookup returns null, or that already
     * has a value, is left as it is. String.replace changes every occurrence of the key text.
     */
    private String flexHelpAnswerLink(String strURL)
    {
        if(strURL==null||strURL.length()<=0)
            return strURL;

        String realURL = strURL;
        final String userIDValue = CacheInfoMgr.getURLValueByKey(strURL,"curusername");
        if(userIDValue!=null  && userIDValue.trim().length()<=0)
        {
            String curUserName = "curusername="+getCurrentUserID();
            realURL = realURL.replace("curusername=",curUserName);
        }

        final String userNNameValue = CacheInfoMgr.getURLValueByKey(strURL,"curnetname");
        if(userNNameValue!=null  && userNNameValue.trim().length()<=0)
        {
            String curNName = "curnetname="+getCurrentUserName();
            realURL = realURL.replace("curnetname=",curNName);
        }

        return realURL;
    }


    private String getCurrentUserID() {

        // Without a context a single space is returned, not an empty string; with a context, a
        // missing account gives the empty string.
        if(mContext==null) return " ";

        Resources res = mContext.getResources();

        SharedPreferences pref = mContext.getSharedPreferences(res.getString(R.string.config_file), Context.MODE_PRIVATE);

        String strAccount = pref.getString(res.getString(R.string.user_key),"");

        return strAccount;

    }

    private String getCurrentUserName() {

        // Without a context, or with no stored net name, the empty string is returned.
        if(mContext==null) return "";

        Resources res = mContext.getResources();

        SharedPreferences pref = mContext.getSharedPreferences(res.getString(R.string.config_file), Context.MODE_PRIVATE);

        String strAcNName = pref.getString(res.getString(R.string.net_name),"");

        return strAcNName;

    }

    /**
     * Marks the first item whose KEY_MSG_ID equals strWhere as MSG_HAVE_DEL, so later binds keep
     * its bubble hidden, then requests strSql with the id appended. The request is sent even when
     * no item matches. A null or empty id sends nothing.
     */
    private void procDeleteMsg(String strWhere, String strSql)
    {
        if(strWhere==null || strWhere.length()<=0 || mContext==null)
            return;

        if(mContext!=null && arrDataList!=null)
        {
            for(int n = 0; n<arrDataList.size(); n++)
            {
                HashMap<String, String> tmpItem = arrDataList.get(n);
                // Null items are skipped rather than ending the search.
                if(tmpItem == null) continue;

                if(strWhere.equals(tmpItem.get(KEY_MSG_ID)))
                {
                    tmpItem.put(KEY_CAN_DEL_MSG,MSG_HAVE_DEL);
                    break;
                }

            }

        }


        Only_Proc_Link(strSql + strWhere);



    }

    //在后台线程中请求链接，只记录结果
    private void Only_Proc_Link(final String strUrl )
    {
        // Each call starts its own thread and builds its own OkHttpClient with 15-second connect
        // and read timeouts. The calling UI thread returns at once and never receives the result.
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();

                Request request = new Request.Builder()
                        .get()
                        .url(strUrl)
                        .build();

                final Call call = client.newCall(request);

                //同步请求
                try {
                    // execute blocks only this worker thread. The body or a failure is written to
                    // the log, and nothing is reported back to the adapter or the screen.
                    Response response = call.execute();
                    if (response.isSuccessful())
                    {
                        final String strData = response.body().string().trim();
                        Log.i("chat_delmsg : ",strData);
                    }
                    else
                    {
                        Log.i("chat_delmsg fail","request failed");

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("chat_delmsg fail","request failed");
                }

            }
        };
        thread.start();
    }

}
