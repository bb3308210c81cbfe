/*
 * Shows a board of groups as four swipeable tabs and routes five shortcut buttons to other
 * screens. initUI builds a ViewPager over a fixed array of four child fragments and links it to a
 * TabLayout that takes each tab's label from arrTabTitle through the adapter. initTalkState then
 * enables or disables the two school buttons from CacheInfoMgr. onClick opens other activities.
 * The two school entries and the idiom game first pass checks that read the app's private
 * preferences file, and a failed check shows a dialog or toast instead of opening anything.
 */
package com.example.zhou.iwrite.fragattach;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.ChengyYuActivity;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.ReadmeanListActivity;
import com.example.zhou.iwrite.RealNameNewActivity;
import com.example.zhou.iwrite.RegUserActivity;
import com.example.zhou.iwrite.SearchShetuanActivity;
import com.example.zhou.iwrite.TalkMainActivity;
import com.google.android.material.tabs.TabLayout;

public class FragShetuan extends Fragment implements View.OnClickListener
{
    private TabLayout tab_main ;
    private  ViewPager viewpager_shetuan;

    private  Button btn_midlschool;
    private Button btn_primschool;

    private Button 	    btn_chengyu;
    private Button      btn_yuedu;
    private ImageButton btn_search;

    /**
     * The pages in tab order, indexed by the PAGE_ITEM_* constants. The adapter returns these
     * instances directly and reports this array's length as its page count, so the array must stay
     * in step with arrTabTitle.
     */
    private Fragment[]  views;

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater,
                                       @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Null is passed as the parent, so the view is not attached here and the root's layout
        // params are not resolved against container; the fragment framework adds the returned view
        // itself.
        return inflater.inflate(R.layout.fragmennt_shetuanboard, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable  Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        initUI(view);

        // This must run after initUI, because it uses the button fields that initUI assigns.
        initTalkState();
    }

    private void initTalkState()
    {
        // Only CacheInfoMgr's canTalk decides whether the buttons are enabled. Their visibility is
        // set separately in initUI from preferences, so a button can be visible but disabled.
        if (CacheInfoMgr.Instance().canTalk())
        {
            btn_midlschool.setEnabled(true);
            btn_primschool.setEnabled(true);
        }
        else  {
            btn_midlschool.setEnabled(false);
            btn_primschool.setEnabled(false);
        }
    }

    private void initUI(View view)
    {
        tab_main = view.findViewById(R.id.tab_main);

        btn_midlschool = view.findViewById(R.id.btn_midlschool);

        btn_primschool = view.findViewById(R.id.btn_primschool);

        btn_chengyu = view.findViewById(R.id.btn_chengyu);
        btn_yuedu = view.findViewById(R.id.btn_yuedu);

        btn_search = view.findViewById(R.id.btn_search);
        // Draws the search button above any sibling views that overlap it in the layout.
        btn_search.bringToFront();

        viewpager_shetuan = view.findViewById(R.id.viewpager_shetuan);

        // The size 4 matches the four page constants 0 to 3 and the four tab titles.
        views = new Fragment[4];
        views[FragShetuan.PAGE_ITEM_HOT]    =  new FragShetuanHotList();
        views[FragShetuan.PAGE_ITEM_COIN]   =  new FragShetuanCoinList();
        views[FragShetuan.PAGE_ITEM_MINE]   =  new FragShetuanMineList();
        views[FragShetuan.PAGE_ITEM_CREATE] =  new FragShetuanCreate();

        // The child fragment manager makes the page fragments nested children of this fragment.
        ShetuanPagerAdapter mshetuanPagerAdapter = new ShetuanPagerAdapter(getChildFragmentManager());

		viewpager_shetuan.setAdapter(mshetuanPagerAdapter);
		viewpager_shetuan.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int arg0)
			{
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
            {}

			@Override
			public void onPageScrollStateChanged(int arg0){}

		});

        // setupWithViewPager creates one tab per adapter page and labels it with getPageTitle, so
        // it must come after setAdapter.
        tab_main.setupWithViewPager(viewpager_shetuan);

        btn_primschool.setOnClickListener(this);
        btn_midlschool.setOnClickListener(this);
        btn_chengyu.setOnClickListener(this);
        btn_yuedu.setOnClickListener(this);
        btn_search.setOnClickListener(this);

        String configFileName = getResources().getString(R.string.config_file);
        SharedPreferences settings = getActivity().getSharedPreferences(configFileName, Context.MODE_PRIVATE);

        // A missing key yields "", which contains no "6", so both buttons stay visible. A stored
        // value such as "U6" hides both of them.
        String scoreStr = settings.getString(getResources().getString(R.string.can_send_score), "");
        if (scoreStr.contains("6"))
        {
            btn_primschool.setVisibility(View.GONE);
            btn_midlschool.setVisibility(View.GONE);
        } else {
            btn_primschool.setVisibility(View.VISIBLE);
            btn_midlschool.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v)
    {
        // One listener serves all five buttons, and the branch is chosen by view id. The reading
        // list and search screens open with no checks.
        int id = v.getId();
        if (id == R.id.btn_midlschool)
        {
            if (canTalkAll())
            {
                Intent intent = new Intent(getActivity(), TalkMainActivity.class);
                // The same extra key is used by both school buttons. Only the value differs: the
                // mid value here, the prim value in the next branch.
                intent.putExtra(getResources().getString(R.string.group_typeid_key), getResources().getString(R.string.group_typeid_midl));
                startActivity(intent);
            }
        }
        else if (id == R.id.btn_primschool) {
            if (canTalkAll()) {
                Intent intent = new Intent(getActivity(), TalkMainActivity.class);
                intent.putExtra(getResources().getString(R.string.group_typeid_key), getResources().getString(R.string.group_typeid_prim));
                startActivity(intent);
            }
        } else if (id == R.id.btn_yuedu)
        {
            Intent intent = new Intent(getActivity(), ReadmeanListActivity.class);
            startActivity(intent);
        } else if (id == R.id.btn_chengyu) {
            if (canDoChengYu()) {
                Intent intent = new Intent(getActivity(), ChengyYuActivity.class);
                startActivity(intent);
            }
        } else if (id == R.id.btn_search) {

            Intent intent = new Intent(getActivity(), SearchShetuanActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Passes only if a non-empty net_name is stored in preferences. Otherwise it shows a dialog
     * whose register button opens RegUserActivity and whose cancel button just dismisses it. The
     * method returns false at once and does not wait for the user's choice.
     */
    private boolean canDoChengYu()
    {
        String configFileName = getActivity().getResources().getString(R.string.config_file);
        SharedPreferences settings = getActivity().getSharedPreferences(configFileName, Context.MODE_PRIVATE);

        //获取自己的用户名，如果获取不到，则启动RegUser
        String loacluserNetName = settings.getString(getActivity().getResources().getString(R.string.net_name), null);

        //未注册用户则不可以玩成语谜游戏
        if (loacluserNetName == null || loacluserNetName.length() <= 0)
        {
            new AlertDialog.Builder(getActivity()).setTitle("温馨提示").setMessage("需要注册用户才可以进行成语谜游戏哟！")
                    .setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //转入注册页面
                            Intent intent = new Intent(getActivity(), RegUserActivity.class);
                            getActivity().startActivity(intent);
                        }
                    }).setPositiveButton("取消", null).show();

            return false;
        }

        return true;
    }

    /**
     * Runs three checks in order, and the first one that fails shows its message and returns
     * false. First, the stored user key must be found by isLocalUserInDB; a missing key is passed
     * as "". Second, a non-empty net name must be stored. Third, when can_send_score contains "U",
     * the server real name cached in CacheInfoMgr must be non-empty.
     */
    @SuppressLint("ShowToast")
    private boolean canTalkAll()
    {

        String configFileName = getResources().getString(R.string.config_file);
        SharedPreferences settings = getActivity().getSharedPreferences(configFileName, Context.MODE_PRIVATE);
        String userid = settings.getString(getResources().getString(R.string.user_key), "");
        if (!CacheInfoMgr.Instance().isLocalUserInDB(getActivity(), userid))
        {
            Toast.makeText(getActivity(),"账号异常！",Toast.LENGTH_SHORT).show();
            return false;
        }

        String loacluserNetName = settings.getString(getResources().getString(R.string.net_name), null);
        String scoreStr = settings.getString(getActivity().getResources().getString(R.string.can_send_score), "");

        //未注册用户则不可以上学堂
        if (loacluserNetName == null || loacluserNetName.length() <= 0)
        {
            String msgStr = "需要注册用户才可以进入学堂哟！";

            // For example, with no net name and a stored score string of "U", the dialog asks the
            // user to register and also bind a phone number.
            if (scoreStr.contains("U")) {
                msgStr = "需要注册用户并绑定手机号才可以进入学堂哟！";
            }

            //判断当前是否为注册用户
            new AlertDialog.Builder(getActivity()).setTitle("温馨提示").setMessage(msgStr)
                    .setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            {
                                Intent intent = new Intent(getActivity(), RegUserActivity.class);
                                startActivity(intent);
                            }
                        }
                    }).setPositiveButton("取消", null).show();
            return false;
        }

        // The phone-binding check is reached only by registered users, because the branch above
        // has already returned for everyone else.
        if (scoreStr.contains("U"))
        {
            //未绑定手机号则不可以上学堂
            String servRealName = CacheInfoMgr.Instance().getServRealName();
            if (servRealName == null || servRealName.length() <= 0) {
                new AlertDialog.Builder(getActivity()).setTitle("温馨提示").setMessage("根据政策要求，需要绑定手机号才可以进入学堂！")
                        .setNegativeButton("去绑定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(getActivity(), RealNameNewActivity.class);
                                // RealNameNewActivity receives an empty "realname" extra.
                                intent.putExtra("realname","");
                                startActivity(intent);
                            }
                        }).setPositiveButton("取消", null).show();
                return false;
            }
        }

        return true;
    }

    /**
     * A non-static inner class, so it reads the outer fragment's views array and the static
     * titles. Positions run from 0 to getCount() - 1.
     */
    public class ShetuanPagerAdapter extends FragmentPagerAdapter
    {
        public ShetuanPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            return views[position];
        }

        @Override
        public int getCount()
        {
            return views.length;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Titles use the same index as views, so tab i is labelled arrTabTitle[i].
            return arrTabTitle[position];
        }
    }

    /**
     * 缺省的Page项， ViewPager提供一个Adapter
     * 这里为每个Page项使用索引
     */
    public static final int PAGE_ITEM_HOT     = 0;
    public static final int PAGE_ITEM_COIN    = 1;
    public static final int PAGE_ITEM_MINE    = 2;
    public static final int PAGE_ITEM_CREATE  = 3;

    /**
     * Must list the titles in the order of the PAGE_ITEM_* constants: hot, high-coin, mine,
     * create.
     */
    private static final String arrTabTitle[] =
            {"热门社团", "高金社团", "我的社团", "创建社团"};
}
