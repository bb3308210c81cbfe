/*
 * Adapts a list of string maps, shared by reference with its owner, into list rows showing the
 * title, grade, link text and word count. It reuses row views through a ShareHolder stored in each
 * view's tag. When the top-icon flag is on, it marks the first three positions with rank images.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class WriteListAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    private Context mContext;

    /**
     * The caller's own list, not a copy; the caller changes it and then calls
     * notifyDataSetChanged.
     */
    private ArrayList<Map<String, String>> arrDataList;

    /**
     * Defaults to false, which keeps every rank icon hidden until SetShowTopIcon(true) is called.
     */
    private boolean mb_ShowTopIcon;

    public WriteListAdapter(Context context,
                              ArrayList<Map<String, String>> arraydatalist)
    {
        this.mContext = context;
        this.arrDataList = arraydatalist;
        inflater = LayoutInflater.from(this.mContext);

        mb_ShowTopIcon = false;
    }

    public void SetShowTopIcon(boolean bShow)
    {
        mb_ShowTopIcon = bShow;
    }

    @Override public int getCount()
    {
        if(arrDataList != null)
        {
            return arrDataList.size();
        }
        else
        {
            return 0;
        }
    }

    /**
     * Returns the position itself rather than the row map; callers use their own list to get the
     * row data.
     */
    @Override public Object getItem(int position)
    {
        return position;
    }

    @Override public long getItemId(int position)
    {
        return position;
    }

    /**
     * Caches the child views of one row so that a recycled row skips the findViewById lookups.
     */
    class ShareHolder
    {
        TextView tv_Name;
        TextView tv_maintyppe;
        TextView tv_subtype;
        TextView tv_wordnum;
        ImageView iv_topicon;

        public ShareHolder(View view)
        {
            tv_Name = (TextView) view.findViewById(R.id.tv_Name);
            tv_maintyppe = (TextView) view.findViewById(R.id.tv_maintyppe);
            tv_subtype = (TextView)view.findViewById(R.id.tv_subtype);
            tv_wordnum = (TextView)view.findViewById(R.id.tv_wordnum);
            CacheInfoMgr.setTextAutoSize(tv_Name, 14, 20);

            iv_topicon = (ImageView) view.findViewById(R.id.iv_topicon);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ShareHolder catHolder;
        // A new row is inflated only when the list has no view to recycle; otherwise the holder
        // stored in the tag is reused.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.datalist_view, null);
            catHolder = new ShareHolder(convertView);
            convertView.setTag(catHolder);
        }
        else
        {
            catHolder = (ShareHolder) convertView.getTag();
        }

        // For an out-of-range position or a missing list, the view comes back unfilled and may
        // still show a recycled row's old text.
        if(mContext == null || arrDataList == null || position < 0 || position >= arrDataList.size())
        {
            return convertView;
        }

        Map<String, String> shareData = arrDataList.get(position);
        try{
            // Missing keys are shown as empty text, so a recycled row never keeps the previous
            // row's value.
            String value = shareData.get("title");
            if(null == value)
                value = "";
            catHolder.tv_Name.setText(value);

            value = shareData.get("grade");
            if(null == value)
                value = "";
            catHolder.tv_maintyppe.setText(value);

            value = shareData.get("filelink");
            if(null == value)
                value = "";
            catHolder.tv_subtype.setText(value);

            value = shareData.get("wordnum");
            if(null == value){
                value = "";
            }
            catHolder.tv_wordnum.setText(value);

            // Every branch sets the icon's visibility, because a recycled view may still show the
            // rank image of the earlier row it was used for.
            if(mb_ShowTopIcon)
            {
                if (position == 0)
                {
                    catHolder.iv_topicon.setImageResource(R.drawable.first);
                    catHolder.iv_topicon.setVisibility(View.VISIBLE);
                }
                else if (position == 1)
                {
                    catHolder.iv_topicon.setImageResource(R.drawable.secend);
                    catHolder.iv_topicon.setVisibility(View.VISIBLE);
                }
                else if (position == 2)
                {
                    catHolder.iv_topicon.setImageResource(R.drawable.third);
                    catHolder.iv_topicon.setVisibility(View.VISIBLE);
                }
                else
                {
                    // INVISIBLE rather than GONE keeps the icon's space, so text stays aligned
                    // across rows.
                    catHolder.iv_topicon.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                catHolder.iv_topicon.setVisibility(View.INVISIBLE);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return convertView;
    }
}
