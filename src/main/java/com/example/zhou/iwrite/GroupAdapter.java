/*
 * Binds a list of group records, each a map from the string keys declared below to string values,
 * into the rows of a list view. The list view calls getCount and then getView for each visible
 * row. getView inflates the row layout only when it has no view to reuse, caching the child views
 * in a GroupHolder stored as the view's tag, and then fills that holder from the map at the row's
 * position. The group image loads asynchronously through Glide, and the message-tip icon appears
 * only when the record's tip value is SHOW.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupAdapter extends BaseAdapter {

	public final static String KEY_GRP_ID = "groupid";
	public final static String KEY_GRP_NAME = "groupname";
	public final static String KEY_GRP_USERNUM = "usernum";
	public final static String KEY_GRP_DESC = "groupdesc";
	public final static String KEY_GRP_IMGURL  = "imgurl";
	public final static String KEY_GRP_TYPE = "grouptype";
	public final static String KEY_MSG_TIP = "msgtip";
	public final static String KEY_GRP_USERNAME = "username";

	public final static String KEY_USER_LIMIT = "userlimit";
	public final static String KEY_GRP_MSGNUM = "msgnum";
	public final static String KEY_QQ_GROUP =  "qqgroup";
	
	/**
	 * Values expected under KEY_GRP_TYPE.
	 */
	public final static String GROUP_TYPE_MAIN = "0";
	public final static String GROUP_TYPE_USER = "1";
	public final static String GROUP_TYPE_OTHER = "2";
	
	/**
	 * Values for KEY_MSG_TIP; getView treats a missing key or any other value as hidden.
	 */
	public final static String GROUP_MSGTIP_SHOW = "SHOW";
	public final static String GROUP_MSGTIP_HIDE = "HIDE";  //系统默认值

	/**
	 * Held by reference, so changes to the caller's list show on the next redraw; null counts as
	 * zero rows.
	 */
	private ArrayList<HashMap<String,String>> arrDataList;
	private Context mContext;
	private LayoutInflater inflater;

	public GroupAdapter(Context context, ArrayList<HashMap<String,String>> data) {
		this.mContext = context;
		this.arrDataList = data;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return arrDataList == null ? 0:arrDataList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the record map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GroupHolder groupholder;
		// On reuse, the holder from the earlier inflate skips the findViewById lookups.
		if (convertView == null) {  
			convertView = inflater.inflate(R.layout.item_group, null);  
			groupholder = new GroupHolder(convertView);
			convertView.setTag(groupholder);  
		} else {  
			groupholder = (GroupHolder) convertView.getTag();  
		}  

		// When this check fails, the view is returned unbound, so a recycled row keeps its
		// previous contents.
		if (mContext!=null && arrDataList!=null && position >=0 && position < arrDataList.size()){
			HashMap<String, String> dataItem = arrDataList.get(position);
			// Any exception while binding is only printed, leaving the row partly filled.
			try {  
				String strValue = dataItem.get(KEY_GRP_NAME);
				groupholder.tv_groupname .setText(strValue);
				strValue = dataItem.get(KEY_GRP_USERNUM);
				groupholder.tv_usernum.setText(strValue);
				strValue = dataItem.get(KEY_GRP_DESC);
				groupholder.tv_groupdesc .setText(strValue);
				// These values are kept on the holder but not displayed.
				groupholder.mstr_grouptype = (dataItem.get(KEY_GRP_TYPE));
				groupholder.mstr_username = (dataItem.get(KEY_GRP_USERNAME));
				groupholder.mstr_groupid = (dataItem.get(KEY_GRP_ID));
				strValue = dataItem.get(KEY_GRP_IMGURL);
				String wholeURL = CacheInfoMgr.getUserImgWholeURL (mContext.getResources(), strValue);

				// The placeholder shows while loading and stays if the load fails.
				Glide.with(mContext)
						.load(wholeURL)
						.asBitmap()
						.fitCenter()
						.placeholder(R.drawable.dd_zaker_user_pre_2x)
						.error(R.drawable.dd_zaker_user_pre_2x)
						.into(groupholder.iv_groupimg);

				strValue = dataItem.get(KEY_MSG_TIP);
				// The match is case-sensitive, so "show" hides the icon.
				if (strValue!=null && strValue.equals(GROUP_MSGTIP_SHOW))
					groupholder.btn_msg_tip.setVisibility(View.VISIBLE);
				else  
					groupholder.btn_msg_tip.setVisibility(View.INVISIBLE);
			} catch(Exception e){
				e.printStackTrace();
			}
		}

		return convertView;
	}
	class GroupHolder{
		TextView tv_groupname;
		TextView tv_usernum;
		TextView tv_groupdesc;
		TextView tv_tag;
		CircleImageView iv_groupimg;
		ImageView btn_msg_tip; 
		String mstr_grouptype;  
		String mstr_username;
		String mstr_groupid;
		public GroupHolder( View view){
			tv_groupname = (TextView) view.findViewById(R.id.tv_groupname);  
			CacheInfoMgr.setTextAutoSize (  tv_groupname, 14,18); 
			tv_usernum = (TextView) view.findViewById(R.id.tv_usernum); 
			tv_groupdesc = (TextView) view.findViewById(R.id.tv_groupdesc);  
			CacheInfoMgr.setTextAutoSize (  tv_groupdesc, 12,16);
			tv_tag = (TextView) view.findViewById(R.id.tv_tag); 
			btn_msg_tip = ( ImageView ) view.findViewById(R.id.btn_msg_tip); 
			iv_groupimg  = (CircleImageView) view.findViewById(R.id.iv_groupimg);
			// Default type before the first bind; it equals GROUP_TYPE_USER.
			mstr_grouptype = "1";
		}
	}


}
