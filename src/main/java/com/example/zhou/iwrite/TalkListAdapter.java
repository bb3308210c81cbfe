/*
 * Binds a list of string maps, one per chat message, into RecyclerView rows that each hold a left
 * (received) bubble and a right (sent) bubble, showing one and hiding the other by the map's
 * msgtype value. Binding copies the map's fields into the holder, and the listeners the holder
 * creates once read those fields at click time to open links, images or a user page, delete a
 * message or block a sender. Deleting marks the matching map in the shared list as deleted, so
 * later binds hide that bubble, and then sends a GET request on a background thread to the delete
 * link followed by the message id. Blocking adds the sender's uid and name to a local SQLite table
 * unless a matching row already exists.
 */
package com.example.zhou.iwrite;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import com.example.zhou.iwrite.ScoreShop.ScoreShopUtil;
import com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview.CircleImageView;
import com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite.MyOpenHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TalkListAdapter extends RecyclerView.Adapter<TalkListAdapter.TalkMsgHolder> {
    /**
     * Keys read from each message map in onBindViewHolder; a missing key yields null, which is
     * then shown or stored as is.
     */
    public static final String  KEY_MSG_TYPE    = "msgtype";
    public static final String  MSG_TYPE_REVC   = "recv";
    /**
     * onBindViewHolder only tests for MSG_TYPE_REVC, so this value and any other non-matching
     * value take the sent branch.
     */
    public static final String  MSG_TYPE_SEND   = "send";
    public static final String  KEY_BACK_GRND   = "bakGrnd";
    public static final String  KEY_MSG_CNT     = "msgCnt";
    public static final String  KEY_CAN_LOCK_TALK  = "talkCanLock";
    public static final String  KEY_LOCK_LINK      = "talkLockLink";
    public static final String  KEY_RECV_NETNAME   = "RecvNetName";
    public static final String  KEY_MSG_ID         = "msgId";
    public static final String  KEY_MSG_TIME       = "msgTime";
    public static final String  KEY_RECV_IMG       = "RecvImg";
    public static final String  KEY_UPIMG_ASP      = "UpImgAsp";
    public static final String  KEY_SAVEIMG_ASP    = "SaveImgAsp";
    public static final String  KEY_SEND_IMG       = "SendImg";
    /**
     * The value under this key is compared only against MSG_HAVE_DEL, which hides the bubble;
     * procDeleteMsg writes MSG_HAVE_DEL here.
     */
    public static final String  KEY_CAN_DEL_MSG    = "msgCanDel";
    public static final String  KEY_CNT_TYPE       = "msgCntType";
    public static final String  KEY_DEL_LINK       = "msgDelLink";
    public static final String  KEY_SEND_UID       = "SendUid";
    public static final String  KEY_IMG_URL        = "imgUrl";
    public static final String  KEY_RECV_UID       = "RecvUid";
    /**
     * Only when this key's value equals TYPE_POP_UINFO do a tap on the received avatar open the
     * user page and a long press broadcast the sender's name.
     */
    public static final String  KEY_POP_INFOTYPE   = "POPTYPE";
    public  static  final String  TYPE_POP_UINFO  = "POPUINFO";
    public  static final String CAN_DEL_MSG  = "canDelMsg";
    public  static final String  CAN_NOT_DEL_MSG  = "notDelMsg";
    public  static final String  MSG_HAVE_DEL     = "msgHaveDel";
    public static final String CAN_LOCK_TALK      = "canLockTalk";
    public static final String CAN_NOT_LOCK_TALK  = "notLockTalk";
    public static final String TALK_HAVE_LOCK       = "talkHaveLock";
    public static final String KEY_MSG_UID          = "msgUid";
    /**
     * Content types: text, link and an empty type show the text view, and any other type treats
     * the message text as an image URL.
     */
    public  static final String CNT_TYPE_TEXT       = "text";
    public static final String CNT_TYPE_IMG         = "image";
    public static final String CNT_TYPE_LINK        = "link";
    public static final String CNT_TYPE_HELP        = "help";
    /**
     * Map keys for the target and title of a link message, read when a link bubble is tapped.
     */
    public static final String KEY_WRITE_TITLE      = "TITLE";
    public static final String KEY_WRITE_LINK       = "LINK";
    /**
     * Extra keys for the intents started by procShowContent; they carry the same string values as
     * KEY_WRITE_LINK and KEY_WRITE_TITLE.
     */
    private static final String LINK                 ="LINK";
    private static final String TITLE            ="TITLE";

    /**
     * Used for inflation, Glide loads, dialogs, starting activities, broadcasts, the database and
     * shared preferences.
     */
    private Context  mContext   = null;
    private LayoutInflater                            inflater  = null;
    /**
     * Held by reference, not copied: procDeleteMsg changes maps inside this list, so the caller
     * and the adapter see the same data, and the caller must notify the adapter after changing the
     * list itself.
     */
    private ArrayList<HashMap<String,String>>         arrDataList   = null;

    public TalkListAdapter(Context context,
                           ArrayList<HashMap<String,String>> datalist    ){
        // Each field is set once here; the adapter never replaces the context or the list.
        mContext       = context;
        arrDataList  = datalist;
        inflater       =    LayoutInflater.from(mContext);
    }

    @Override
    public  TalkMsgHolder onCreateViewHolder(ViewGroup parent,int viewType){
        // Every row inflates the same layout holding both bubbles, and viewType is ignored;
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view =  inflater.inflate(R.layout.talk_listitem, parent,false);
        TalkMsgHolder holder = new TalkMsgHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(TalkMsgHolder holder,int position){
        HashMap<String,String>  tempmap = null;
        String    strfrom       = null;
        // These early returns leave the holder unchanged, so a recycled row keeps showing the data
        // of the last row bound to it.
        if((mContext == null)||(arrDataList == null))
            return ;
        if((position <0)||(position  >= arrDataList.size()))
            return ;
        tempmap = arrDataList.get(position);
        if(tempmap == null)return ;

        // All values are copied into the holder before any view is touched, because the listeners
        // made once in the holder constructor read these fields when clicked and must see the
        // current row after recycling.
        holder.strMsgType = tempmap.get(KEY_MSG_TYPE);
        holder.strMsgId     = tempmap.get(KEY_MSG_ID);
        holder.strCanDelMsg = tempmap.get(KEY_CAN_DEL_MSG);
        holder.strCanLockTalk     = tempmap.get(KEY_CAN_LOCK_TALK);
        holder.strLockTalkLink = tempmap.get(KEY_LOCK_LINK);
        holder.strContentType   = tempmap.get(KEY_CNT_TYPE);
        holder.strMsgDelLink      = tempmap.get(KEY_DEL_LINK);
        holder.strUid                  = tempmap.get(KEY_MSG_UID);
        holder.strPopType       = tempmap.get(KEY_POP_INFOTYPE);
        holder.strWriteTitle    = tempmap.get(KEY_WRITE_TITLE);
        holder.strWriteLink     = tempmap.get(KEY_WRITE_LINK);
        // The map must carry msgtype, since equals is called on the value read here.
        if(holder.strMsgType.equals(MSG_TYPE_REVC)){
            holder.left_msg_pop.setVisibility(View.VISIBLE);
            strfrom =   tempmap.get(KEY_BACK_GRND);
            // The received side uses the "from" background variant, selected by the true flag.
            setMsgBakGrnd(holder.left_bak_grnd,strfrom,true);
            holder.right_msg_pop.setVisibility(View.GONE);
            strfrom               =   tempmap.get(KEY_MSG_CNT);
            holder.tv_msg_recv.setText(strfrom);
            strfrom               =   tempmap.get(KEY_MSG_TIME);
            holder.tv_recv_time.setText(strfrom);
            strfrom               =   tempmap.get(KEY_RECV_NETNAME);
            holder.tv_recv_netname.setText(strfrom);
            // strName is set only on the received side; the lock button uses it to decide whether
            // to offer blocking.
            holder.strName         =    strfrom;
            strfrom               =   tempmap.get(KEY_IMG_URL);
            holder.strUserImg = strfrom;
            //load  imageurl;
            strfrom = CacheInfoMgr.getUserImgWholeURL(mContext.getResources(),strfrom);
            // The avatar drawable appears while loading and again if the load fails.
            Glide.with(mContext)
                    .load(strfrom)
                    .asBitmap()
                    .fitCenter()
                    .placeholder(R.drawable.avatar)
                    .error(R.drawable.avatar)
                    .into(holder.img_recv_user);
            // This must run after the message text is set above, because for image messages
            // procRecvImgShow reads the image URL back from tv_msg_recv.
            procRecvImgShow(holder);
            if(holder.btn_lock_talk !=null)
                holder.btn_lock_talk.setVisibility(View.VISIBLE);
            // A deleted message hides the whole left bubble; otherwise the bubble is shown again,
            // since the holder may come from a row that was hidden.
            if( holder.strCanDelMsg.equals(MSG_HAVE_DEL)){
                if(holder.left_msg_pop  !=   null)
                    holder.left_msg_pop.setVisibility(View.GONE);
            }
            else{
                if(holder.left_msg_pop  !=   null)
                    holder.left_msg_pop.setVisibility(View.VISIBLE);
            }
        }
        else{
            // The sent branch mirrors the received one but stores neither the net name nor the
            // avatar path in the holder.
            holder.left_msg_pop.setVisibility(View.GONE);
            holder.right_msg_pop.setVisibility(View.VISIBLE);
            strfrom               =   tempmap.get(KEY_BACK_GRND);
            setMsgBakGrnd(holder.right_bak_grnd,strfrom,false);
            strfrom               =   tempmap.get(KEY_MSG_CNT);
            holder.tv_msg_send.setText(strfrom);
            strfrom               =   tempmap.get(KEY_MSG_TIME);
            holder.tv_send_time.setText(strfrom);
            strfrom               =   tempmap.get(KEY_IMG_URL);
            strfrom = CacheInfoMgr.getUserImgWholeURL(mContext.getResources(),strfrom);
            Glide.with(mContext)
                    .load(strfrom)
                    .asBitmap()
                    .fitCenter()
                    .placeholder(R.drawable.avatar)
                    .error(R.drawable.avatar)
                    .into(holder.img_send_user);
            // Same order as the received side: the text set above is read back as the image URL.
            procSendImgShow(holder);
            // The delete button is made visible on every sent-row bind.
            if(holder.btn_del_msg !=null)
                holder.btn_del_msg.setVisibility(View.VISIBLE);
            if( holder.strCanDelMsg.equals(MSG_HAVE_DEL)){
                if(holder.right_msg_pop  !=   null)
                    holder.right_msg_pop.setVisibility(View.GONE);
            }
            else{
                if(holder.right_msg_pop  !=   null)
                    holder.right_msg_pop.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Picks a bubble background from a numeric style index. An index that is missing, non-numeric
     * or zero gives the default drawable. A positive index below the list size selects that
     * entry's "from" drawable for the left side or "to" drawable for the right. For example, "3"
     * with a list of five entries uses arrData.get(3). An index at or above the size sets nothing,
     * so the view keeps its previous background.
     */
    private void setMsgBakGrnd(LinearLayout linear, String strfrom, boolean left_type) {
        int index = 0;
        if(linear != null) {
            if(strfrom != null &&CacheInfoMgr.isNumeric(strfrom))
                index = CacheInfoMgr.parse2Int(strfrom);
            if(index > 0) {
                // The style list is rebuilt on every call, that is, on every bind with a positive
                // index.
                ArrayList<HashMap<String, Integer> > arrData = ScoreShopUtil.createMsgBackGroundList();
                if(index < arrData.size()) {
                    HashMap<String, Integer> tempmap = arrData.get(index);
                    if(tempmap != null) {
                        // Unboxing a null Integer, when the entry lacks the "from" or "to" key,
                        // throws here and is caught, leaving the background unchanged.
                        try {
                            if(left_type) {
                                int drawable_id = tempmap.get("from");
                                linear.setBackgroundResource(drawable_id);
                            }
                            else {
                                int drawable_id = tempmap.get("to");
                                linear.setBackgroundResource(drawable_id);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else {
                if(left_type)
                    linear.setBackgroundResource(R.drawable.chatfrom_bg_normal);
                else
                    linear.setBackgroundResource(R.drawable.chatto_bg_normal);
            }
        }
    }

    /**
     * Chooses between text and image for a sent message. Text, link and an empty type show the
     * text view and hide the image. Any other type hides the text view but keeps the URL in it,
     * since the image tap listener reads it back from there. The trimmed text is then resolved to
     * a full URL and loaded center-cropped, with the blank drawable used while loading and on
     * error.
     */
    private  void procSendImgShow(TalkMsgHolder  holder){
        if( holder.strContentType.equals(CNT_TYPE_TEXT)||
                holder.strContentType.equals(CNT_TYPE_LINK)||
                (holder.strContentType.length() <= 0) ){
            if( holder.iv_msg_send      !=   null
                    &&  holder.tv_msg_send      !=   null){
                holder.iv_msg_send.setVisibility(View.GONE);
                holder.tv_msg_send.setVisibility(View.VISIBLE);
            }
        }
        else{
            if( holder.iv_msg_send      !=   null
                    &&  holder.tv_msg_send      !=   null) {
                holder.iv_msg_send.setVisibility(View.VISIBLE);
                holder.tv_msg_send.setVisibility(View.GONE);
                String   imgurl =   holder.tv_msg_send.getText().toString().trim();
                imgurl = CacheInfoMgr.getUserImgWholeURL(mContext.getResources(),imgurl);
                Glide.with(mContext)
                        .load(imgurl)
                        .asBitmap()
                        .centerCrop()
                        .placeholder(R.drawable.imgblank)
                        .error(R.drawable.imgblank)
                        .into(holder.iv_msg_send);
            }
        }
    }
    /**
     * Mirrors procSendImgShow for the received bubble, using tv_msg_recv as the source of the
     * image URL and iv_msg_recv as the target.
     */
    private void procRecvImgShow(TalkMsgHolder holder){
        if( holder.strContentType.equals(CNT_TYPE_TEXT)||
                holder.strContentType.equals(CNT_TYPE_LINK)||
                (holder.strContentType.length() <= 0) ){
            if( holder.iv_msg_recv      !=   null
                    &&  holder.tv_msg_recv      !=   null){
                holder.iv_msg_recv.setVisibility(View.GONE);
                holder.tv_msg_recv.setVisibility(View.VISIBLE);
            }
        }
        else{
            if( holder.iv_msg_recv      !=   null
                    &&  holder.tv_msg_recv      !=   null){
                holder.iv_msg_recv.setVisibility(View.VISIBLE);
                holder.tv_msg_recv.setVisibility(View.GONE);
                String   imgurl =   holder.tv_msg_recv.getText().toString().trim();
                imgurl = CacheInfoMgr.getUserImgWholeURL(mContext.getResources(),imgurl);
                Glide.with(mContext)
                        .load(imgurl)
                        .asBitmap()
                        .centerCrop()
                        .placeholder(R.drawable.imgblank)
                        .error(R.drawable.imgblank)
                        .into(holder.iv_msg_recv);
            }
        }
    }
    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is bound.
        if(arrDataList  != null)
            return arrDataList.size();
        else
            return  0;
    }

    /**
     * Holds both bubbles' views and the row's string fields copied in onBindViewHolder. An inner
     * (non-static) class, so its listeners can reach mContext and the adapter's private methods.
     */
    class TalkMsgHolder extends RecyclerView.ViewHolder {
        LinearLayout          left_msg_pop           =  null;
        LinearLayout          left_bak_grnd         =  null;
        TextView               tv_recv_netname     =  null;
        CircleImageView  img_recv_user        =  null;
        TextView               tv_msg_recv            =  null;
        TextView               tv_recv_time          =  null;
        ImageView              iv_msg_recv           =   null;
        ImageButton            btn_lock_talk          = null; //弱化删除


        LinearLayout         right_msg_pop           =  null;
        LinearLayout         right_bak_grnd         =  null;
        CircleImageView img_send_user        =  null;
        TextView              tv_msg_send            =  null;
        TextView              tv_send_time           =  null;
        ImageButton            btn_del_msg            = null;
        ImageView             iv_msg_send            =   null;



        String       strMsgId        =    null;
        /**
         * Defaults in effect before the first bind; binding overwrites them with the map values,
         * which may be null.
         */
        String       strCanDelMsg ="canDelMsg";

        String      strUserImg          =   null;
        String     strMsgType          =   null;
        String     strContentType      =   "text";
        String     strCanLockTalk      =   null;
        String     strLockTalkLink     =   null;
        String     strName             =   null;
        String     strMsgDelLink       =   null;
        String      strUid                  =  null;
        String      strPopType              = null;

        String      strWriteTitle           =  null;
        String      strWriteLink            =  null;
        /**
         * Views are looked up once per holder. Each listener is attached here only once and reads
         * the holder's string fields when clicked, so it always acts on whatever row was bound
         * last.
         */
        public TalkMsgHolder(View view) {
            super(view);
            left_msg_pop            =   (LinearLayout)  view.findViewById(R.id.left_msg_pop);
            left_bak_grnd         =    (LinearLayout)  view.findViewById(R.id.left_bak_grnd);
            tv_recv_netname       =    (TextView) view.findViewById(R.id.tv_recv_netname);
            img_recv_user          =    (CircleImageView)  view.findViewById(R.id.img_recv_user);
            tv_msg_recv           =     (TextView)  view.findViewById(R.id.tv_msg_recv);
            tv_recv_time               =    (TextView) view.findViewById(R.id.tv_recv_time);
            iv_msg_recv             =      (ImageView)  view.findViewById(R.id.iv_msg_recv);
            btn_lock_talk           =       (ImageButton)  view.findViewById(R.id.btn_lock_talk);
            // The received-side button's icon is replaced with the delete image; its handler below
            // offers deleting and, when a name is known, blocking.
            btn_lock_talk.setImageResource(R.drawable.delete);
            right_msg_pop            =   (LinearLayout)  view.findViewById(R.id.right_msg_pop);
            right_bak_grnd         =    (LinearLayout)  view.findViewById(R.id.right_bak_grnd);
            img_send_user          =    (CircleImageView)  view.findViewById(R.id.img_send_user);
            tv_msg_send           =     (TextView)  view.findViewById(R.id.tv_msg_send);
            tv_send_time         =     (TextView)  view.findViewById(R.id.tv_send_time);
            btn_del_msg           =       (ImageButton)  view.findViewById(R.id.btn_del_msg);
            iv_msg_send             =      (ImageView)  view.findViewById(R.id.iv_msg_send);

            // Taps on message text act only for link messages, which open the stored write link
            // and title; taps on text messages do nothing.
            tv_msg_recv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(strContentType.equals(CNT_TYPE_LINK)){
                        procShowContent(strWriteLink,strWriteTitle);
                    }
                }
            });

            tv_msg_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(strContentType.equals(CNT_TYPE_LINK)){
                        procShowContent(strWriteLink,strWriteTitle);
                    }
                }
            });

            // Passes the trimmed stored text, which is the image path before resolving to a full
            // URL, to ImgShowActivity under KEY_IMG_URL.
            iv_msg_recv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(null != tv_msg_recv){
                        Intent intent = new Intent(mContext,ImgShowActivity.class);
                        String  imgUrl =   tv_msg_recv.getText().toString().trim();
                        intent.putExtra(KEY_IMG_URL,imgUrl);
                        mContext.startActivity(intent);
                    }
                    else
                        Toast.makeText(mContext,"none img link",Toast.LENGTH_SHORT).show();
                }
            });

            iv_msg_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(null != tv_msg_send){
                        Intent intent = new Intent(mContext,ImgShowActivity.class);
                        String  imgUrl =   tv_msg_send.getText().toString().trim();
                        intent.putExtra(KEY_IMG_URL,imgUrl);
                        mContext.startActivity(intent);
                    }
                    else
                        Toast.makeText(mContext,"none img link",Toast.LENGTH_SHORT).show();
                }
            });


            // The positive button has no listener and only closes the dialog. The negative one
            // deletes, then hides the right bubble at once; procDeleteMsg's flag in the map keeps
            // it hidden on later binds.
            btn_del_msg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(mContext)
                            .setTitle("温馨提示")
                            .setMessage("亲，确定删除这条消息吗？")
                            .setPositiveButton("取消",null)
                            .setNegativeButton("删除", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    procDeleteMsg(strMsgId,strMsgDelLink);
                                    right_msg_pop.setVisibility(View.GONE);
                                }
                            })
                            .show();
                }
            });

            // With a non-blank sender name there are three choices (block, delete, cancel); with
            // no name only delete or cancel is offered, since addBlackUser ignores a blank name
            // anyway.
            btn_lock_talk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if((strName != null) &&(strName.trim().length() > 0 )){
                        new AlertDialog.Builder(mContext)
                                .setTitle("温馨提示")
                                .setMessage("亲，您希望拉黑TA还是删除这条消息？")
                                .setNegativeButton("拉黑TA", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        addBlackUser(strUid,strName);
                                    }
                                })
                                .setPositiveButton("删除消息", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        procDeleteMsg(strMsgId,strMsgDelLink);
                                        // The left bubble is hidden immediately; the flag set by
                                        // procDeleteMsg keeps it hidden after rebinding.
                                        left_msg_pop.setVisibility(View.GONE);
                                    }
                                })
                                .setNeutralButton("取消",null)
                                .show();
                    }
                    else{
                        new AlertDialog.Builder(mContext)
                                .setTitle("温馨提示")
                                .setMessage("亲，您是否需要删除这条消息？")
                                .setPositiveButton("删除消息", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        procDeleteMsg(strMsgId,strMsgDelLink);
                                        left_msg_pop.setVisibility(View.GONE);
                                    }
                                })
                                .setNegativeButton("取消",null)
                                .show();
                    }
                }
            });

            // Acts only for rows whose pop type is POPUINFO. Apart from userid and imgurl, the
            // bundle holds empty strings, and it travels as a single extra under the key "userid".
            img_recv_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if((strPopType  !=   null)&&(strPopType.equals(TYPE_POP_UINFO))){
                        Bundle   bundle = new Bundle();
                        bundle.putString("userid",          strUid);
                        bundle.putString("username",        "");
                        bundle.putString("score","");
                        bundle.putString("asknum","");
                        bundle.putString("grade","");
                        bundle.putString("answernum","");
                        bundle.putString("connum","");
                        bundle.putString("fansnum","");
                        bundle.putString("imgurl",strUserImg);
                        Intent   intent = new Intent(mContext,TopUserInfoActivity.class);
                        intent.putExtra("userid",bundle);
                        mContext.startActivity(intent);
                    }
                }
            });

            img_recv_user.setLongClickable(true);
            // Sends an app broadcast carrying the sender's trimmed net name. Returning true
            // consumes the long press, so the tap listener does not also fire.
            img_recv_user.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if((tv_recv_netname  !=   null)&&(strPopType  !=   null)&&(strPopType.equals(TYPE_POP_UINFO))){
                        Intent  intent = null;
                        String userName =   tv_recv_netname.getText().toString().trim();
                        if (userName.length() >= 0) {
                            if((mContext != null)) {
                                intent = new Intent("com.example.zhou.iwrite.ALTUSER");
                                intent.putExtra("ALT_USERNAME",userName);
                                mContext.sendBroadcast(intent);
                            }
                        }
                    }
                    return true;
                }
            });
        }
    }
    /**
     * Adds a sender to the BlackUser table, keyed by uid in the username column with the net name
     * beside it. A blank uid or name returns at once. A query for matching rows runs first, and
     * the insert happens only when it finds none, so repeated blocks add no duplicate rows. The
     * insert result is not checked.
     */
    private  void  addBlackUser(String strUid,String strNetname){
        MyOpenHelper MOH = null;
        SQLiteDatabase hDB = null;
        boolean found = false;
        if(strUid  ==   null||(strUid.length() <= 0 ))
            return ;
        if((strNetname == null)||(strNetname.trim().length() <= 0))
            return ;
        //check in sqlite.
        MOH = new MyOpenHelper(mContext);
        hDB = MOH.getReadableDatabase();
        if(hDB != null){
            Cursor cursor = hDB.query("BlackUser",null,
                    "username like ? ",new String[]{strUid},null,null,null);
            if(cursor != null){
                if(cursor.getCount() > 0)
                    found = true;
                else
                    found = false;
                // The cursor is closed before the insert, and the database is closed at the end on
                // both the found and not-found paths.
                cursor.close();
            }
        }
        if(found == false){
            if(hDB != null){
                ContentValues cValues = new ContentValues();
                cValues.clear();
                cValues.put("username",strUid);
                cValues.put("netname",strNetname);
                hDB.insert("BlackUser",null,cValues);
            }
        }
        if(hDB  !=  null)
            hDB.close();
    }
    /**
     * Opens a link message. It routes by which resource substring the link contains, checked in
     * order: help answer, then either contribute page, then show-write page, else ContentActivity.
     * Because the help test comes first, a link matching several substrings goes to the help page.
     * Null or empty links and a null context do nothing.
     */
    private   void  procShowContent(String itemlink,String title){
        if((itemlink != null)&&(itemlink.length() > 0)) {
            if(mContext != null) {
                //check for help.
                if(itemlink.contains(mContext.getResources().getString(R.string.help_answer5_asp))){
                    // The link's helptitle value is stored as the previous search key before the
                    // help page opens.
                    String   strkey = CacheInfoMgr.getURLValueByKey(itemlink,"helptitle");
                    CacheInfoMgr.Instance().setPrevSearchKey(strkey);
                    Intent   intent = new Intent(mContext,WebViewActivity.class);
                    //should replace for help.
                    itemlink = flexHelpAnswerLink(itemlink);
                    intent.putExtra(LINK,itemlink);
                    // Help pages always use the resource title; the title argument is ignored on
                    // this path.
                    intent.putExtra(TITLE,mContext.getResources().getString(R.string.ex_help_title));
                    mContext.startActivity(intent);
                }
                else {
                    if (itemlink.contains(mContext.getResources().getString(R.string.get_contribute_write_asp)) ||
                            itemlink.contains(mContext.getResources().getString(R.string.get_contribute_write_asp9))) {
                        Intent intent = new Intent(mContext,WebContributeAcitvity.class);
                        intent.putExtra(LINK,itemlink);
                        intent.putExtra(TITLE,title);
                        mContext.startActivity(intent);
                    }
                    else {
                        if(itemlink.contains(mContext.getResources().getString(R.string.get_showwrite_asp))){
                            Intent intent = new Intent(mContext,WebContentActivity.class);
                            intent.putExtra(LINK,itemlink);
                            intent.putExtra(TITLE,title);
                            mContext.startActivity(intent);
                        }
                        else {
                            // The fallback passes the title and link under keys read from string
                            // resources rather than LINK and TITLE.
                            Intent intent = new Intent(mContext, ContentActivity.class);
                            intent.putExtra(mContext.getResources().getString(R.string.write_name), title);
                            intent.putExtra(mContext.getResources().getString(R.string.write_subtype), itemlink);
                            mContext.startActivity(intent);
                        }
                    }
                }
            }
        }
    }

    // fills empty curusername / curnetname values in a help answer link with the current user.
    private String flexHelpAnswerLink(String itemlink) {
        String linkResult = null;
        String strCurUserid = null;
        String strCurNetname =null;
        String strnet = null;
        String strval = null;
        // For example, with user id "42", a link containing "curusername=&curnetname=x" becomes
        // "curusername=42&curnetname=x": the empty curusername is filled, and curnetname keeps "x"
        // because it is not blank.
        if((itemlink != null)&&(itemlink.length() > 0)){
            linkResult = itemlink;
            strCurUserid = CacheInfoMgr.getURLValueByKey(itemlink,"curusername");
            // Only an empty or whitespace value is filled; a null lookup result skips the
            // replacement. replace() changes every occurrence of "curusername=" in the link.
            if((strCurUserid != null) &&(strCurUserid.trim().length() <= 0)) {//replace it.
                strnet   = "curusername=";
                strval   = strnet + getCurrentUserID();
                linkResult = linkResult.replace(strnet,strval);
            }
            strCurNetname =  CacheInfoMgr.getURLValueByKey(itemlink,"curnetname");
            // Same rule for curnetname, filled with the stored net name.
            if((strCurNetname != null) &&(strCurNetname.trim().length() <= 0)) {
                strnet   = "curnetname=";
                strval   = strnet + getCurrentUserName();
                linkResult = linkResult.replace(strnet,strval);
            }
        }
        else
            linkResult = itemlink;
        return  linkResult;
    }

    // get current user id
    private String getCurrentUserID() {
        // The single space is returned only when there is no context; otherwise the stored user id
        // is returned, or "" when none is saved.
        String      result      = " ";
        String strFile = null;
        String               strKey      = null;
        SharedPreferences sharedPreferences         = null;
        if (mContext == null)
            return  result;
        strFile = mContext.getResources().getString(R.string.config_file);
        strKey  = mContext.getResources().getString(R.string.user_key);
        sharedPreferences = mContext.
                getSharedPreferences(strFile, Context.MODE_PRIVATE);
        result = sharedPreferences.getString(strKey, "");
        return  result;
    }

    /**
     * Reads the stored net name from the same preferences file as the user id, returning "" when
     * the context is null or no name is saved.
     */
    private String getCurrentUserName() {
        String      result      = "";
        String strFile = null;
        String               strKey      = null;
        SharedPreferences sharedPreferences         = null;
        if (mContext == null)
            return  result;
        strFile = mContext.getResources().getString(R.string.config_file);
        strKey  = mContext.getResources().getString(R.string.net_name);
        sharedPreferences = mContext.
                getSharedPreferences(strFile, Context.MODE_PRIVATE);
        result = sharedPreferences.getString(strKey, "");
        return  result;
    }


    /**
     * Marks the first map in the list whose id equals strMsgId as deleted and stops there, so a
     * later duplicate id stays unmarked. It then requests the delete link with the id appended,
     * for example link "L" and id "17" give "L17". The request is sent even when no map matched,
     * but not when the id is empty or the context is null.
     */
    private  void procDeleteMsg(String strMsgId,String strLink){
        if((strMsgId     !=      null)&&(strMsgId.length() > 0 )){
            if((mContext !=  null)){
                if((arrDataList != null)&&(arrDataList.size() > 0)){
                    for(int inx =0;inx < arrDataList.size();inx++){
                        HashMap<String,String>      inmap = arrDataList.get(inx);
                        if(inmap  ==  null)
                            continue;
                        String    strid =   inmap.get(TalkListAdapter.KEY_MSG_ID);
                        if(strMsgId.equals(strid)){
                            inmap.put(KEY_CAN_DEL_MSG,MSG_HAVE_DEL);
                            break;
                        }
                    }
                }
                //send to server.
                Only_Proc_Link(strLink+strMsgId);
            }
        }
    }

    /**
     * Each call starts a new thread with its own OkHttpClient and 15-second connect and read
     * timeouts. The call returns at once, and the outcome, success or failure, is only logged; the
     * caller never learns it.
     */
    private    void     Only_Proc_Link(String         strUrl){
        Thread   thread = new Thread(){
            private    String     m_strURL   =   strUrl;
            @Override
            public void run() {
                OkHttpClient.Builder  build = new OkHttpClient.Builder();
                build.connectTimeout(15,TimeUnit.SECONDS);
                build.readTimeout(15,TimeUnit.SECONDS);
                OkHttpClient  client = build.build();
                Request request = new Request.Builder().get().url(m_strURL).build();
                Call   call = client.newCall(request);
                String strbuy = null;
                try {
                    // execute() blocks, which is allowed here only because it runs on this
                    // background thread rather than the UI thread.
                    Response response = call.execute();
                    if(response.isSuccessful()){
                        // The body is read once and logged; a non-success status or an IOException
                        // logs a fail tag with an empty message.
                        strbuy = response.body().string().trim();
                        Log.i("zlq_delmsg : ",strbuy);
                    }
                    else{
                        Log.i("zlq_delmsg fail","");
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    Log.i("zlq_delmsg fail","");
                }
            }
        };
        thread.start();
    }
}
