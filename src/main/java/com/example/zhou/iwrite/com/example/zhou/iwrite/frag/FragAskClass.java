package com.example.zhou.iwrite.com.example.zhou.iwrite.frag;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.PushHelpActivity;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.RealNameNewActivity;
import com.example.zhou.iwrite.RegUserActivity;
import com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite.MyOpenHelper;
import com.example.zhou.iwrite.fragattach.FragHelpAnswer;
import com.example.zhou.iwrite.fragattach.FragHelpAskAll;
import com.example.zhou.iwrite.fragattach.FragHelpAskMine;

public class FragAskClass extends Fragment implements View.OnClickListener
{
    public static final int PAGE_ITEM_HELPALL = 0;
    public static final int PAGE_ITEM_HELPMINE = 1;
    public static final int PAGE_ITEM_ANSWER = 2;

    private Button btn_all_ask;
    private Button btn_my_ask;
    private Button btn_my_pushanswer;
    private Button btn_ex_help_title;
    private Button img_answer_tip;
    private Button img_ask_tip;
    private Button img_help_tip;
    private MyOpenHelper mSqlHelper;
    private SQLiteDatabase mStoreImgDB;

    private TextView tv_all_ask, tv_my_ask, tv_my_pushanswer;
    private ViewPager viewpager_helplist;
    private Fragment[] views;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_push_ask, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSqlHelper = new MyOpenHelper(getActivity());
        mStoreImgDB = mSqlHelper.getReadableDatabase();
        init_UI(view);

        initAskCount();

        initMessageCount();

        initExAnswerCount();
        refreshSelState(PAGE_ITEM_HELPALL);
    }

    public void refreshCountState()
    {
        if(img_ask_tip == null || img_answer_tip == null || img_help_tip == null)
        {
            initAskCount();
            initExAnswerCount();
            initMessageCount();
        }
    }

    private void init_UI(View view)
    {
        btn_ex_help_title = (Button)view.findViewById(R.id.btn_ex_help_title);

        btn_all_ask = (Button) view.findViewById(R.id.btn_all_ask);
        btn_my_ask = (Button)view.findViewById(R.id.btn_my_ask);
        btn_my_pushanswer = (Button)view.findViewById(R.id.btn_my_pushanswer);

        img_answer_tip = (Button)view.findViewById(R.id.img_answer_tip);
        img_ask_tip = (Button)view.findViewById(R.id.img_ask_tip);

        img_help_tip = (Button)view.findViewById(R.id.img_help_tip);

        tv_all_ask = (TextView)view.findViewById(R.id.tv_all_ask);
        tv_my_ask = (TextView)view.findViewById(R.id.tv_my_ask);
        tv_my_pushanswer = (TextView)view.findViewById(R.id.tv_my_pushanswer);

        btn_ex_help_title.bringToFront();

        btn_ex_help_title.setOnClickListener(this);
        btn_all_ask.setOnClickListener(this);
        btn_my_ask.setOnClickListener(this);
        btn_my_pushanswer.setOnClickListener(this);

        viewpager_helplist = view.findViewById(R.id.viewpager_helplist);
        views = new Fragment[3];
        views[PAGE_ITEM_HELPALL] = new FragHelpAskAll();
        views[PAGE_ITEM_HELPMINE] = new FragHelpAskMine();
        views[PAGE_ITEM_ANSWER] = new FragHelpAnswer();

        HelpPagerAdapter mAdapter = new HelpPagerAdapter(getChildFragmentManager());
        viewpager_helplist.setAdapter(mAdapter);
        viewpager_helplist.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                refreshSelState(position);
            }
        });
        viewpager_helplist.setCurrentItem(PAGE_ITEM_HELPALL);
    }

    public class HelpPagerAdapter extends FragmentPagerAdapter
    {
        public HelpPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return views[i];
        }

        @Override
        public int getCount() {
            return views.length;
        }

        @Override
        public CharSequence getPageTitle(int index) {
            return "" + index;
        }
    }

    private void refreshSelState(int pos)
    {
        btn_all_ask.setTextColor(Color.GRAY);
        btn_my_ask.setTextColor(Color.GRAY);
        btn_my_pushanswer.setTextColor(Color.GRAY);

        btn_all_ask.setTextSize(13.0f);
        btn_my_ask.setTextSize(13.0f);
        btn_my_pushanswer.setTextSize(13.0f);

        btn_all_ask.setTypeface(null, Typeface.NORMAL);
        btn_my_ask.setTypeface(null, Typeface.NORMAL);
        btn_my_pushanswer.setTypeface(null, Typeface.NORMAL);

        tv_all_ask.setVisibility(View.INVISIBLE);
        tv_my_ask.setVisibility(View.INVISIBLE);
        tv_my_pushanswer.setVisibility(View.INVISIBLE);
        switch (pos)
        {
            case PAGE_ITEM_HELPALL:
                btn_all_ask.setTextColor(Color.BLACK);
                btn_all_ask.setTextSize(16.0f);
                btn_all_ask.setTypeface(null, Typeface.BOLD);

                tv_all_ask.setVisibility(View.VISIBLE);

                img_help_tip.setVisibility(View.INVISIBLE);

                saveAskNumInfo();
                break;
            case PAGE_ITEM_HELPMINE:
                btn_my_ask.setTextColor(Color.BLACK);
                btn_my_ask.setTextSize(16.0f);
                btn_my_ask.setTypeface(null, Typeface.BOLD);

                tv_my_ask.setVisibility(View.VISIBLE);

                img_ask_tip.setVisibility(View.INVISIBLE);
                break;
            case PAGE_ITEM_ANSWER:
                btn_my_pushanswer.setTextColor(Color.BLACK);
                btn_my_pushanswer.setTextSize(16.0f);
                btn_my_pushanswer.setTypeface(null, Typeface.BOLD);
                tv_my_pushanswer.setVisibility(View.VISIBLE);

                img_answer_tip.setVisibility(View.INVISIBLE);
                saveNewExAnswerNum();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        if (mStoreImgDB != null) {
            mStoreImgDB.close();
            mStoreImgDB = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        initAskCount();
        initMessageCount();
        initExAnswerCount();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(data == null)
        {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if(requestCode == getResources().getInteger(R.integer.HELP_PUSH_CODE))
        {
            if(viewpager_helplist.getCurrentItem() == PAGE_ITEM_HELPALL)
            {
                ((FragHelpAskAll)views[PAGE_ITEM_HELPALL]).refreshHelpList();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if(id == R.id.btn_ex_help_title)
        {
            if(canPushHelp())
            {
                Intent it = new Intent(getActivity(), PushHelpActivity.class);
                startActivityForResult(it, getResources().getInteger(R.integer.HELP_PUSH_CODE));
            }
        }else if(id == R.id.btn_all_ask)
        {
            refreshSelState(PAGE_ITEM_HELPALL);
            viewpager_helplist.setCurrentItem(PAGE_ITEM_HELPALL);
        }else if(id == R.id.btn_my_ask)
        {
            refreshSelState(PAGE_ITEM_HELPMINE);
            viewpager_helplist.setCurrentItem(PAGE_ITEM_HELPMINE);
        }else if(id == R.id.btn_my_pushanswer)
        {
            refreshSelState(PAGE_ITEM_ANSWER);
            viewpager_helplist.setCurrentItem(PAGE_ITEM_ANSWER);
        }
    }



    private void saveAskNumInfo()
    {
        String configFile = getResources().getString(R.string.config_file);
        String key = getResources().getString(R.string.help_ask_count);
        SharedPreferences settings = getActivity().getSharedPreferences(configFile, Activity.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, CacheInfoMgr.Instance().getAskCount());
        editor.apply();
    }

    private void saveNewExAnswerNum()
    {
        String configFile = getResources().getString(R.string.config_file);
        String key = getResources().getString(R.string.ex_answer_num);
        SharedPreferences settings = getActivity().getSharedPreferences(configFile, Activity.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, CacheInfoMgr.Instance().getExAnswerCount());
        editor.apply();
    }

    private void initAskCount()
    {
        String configFile = getResources().getString(R.string.config_file);
        SharedPreferences settings = getActivity().getSharedPreferences(configFile, Activity.MODE_PRIVATE);

        int old_count = settings.getInt(getResources().getString(R.string.help_ask_count), 0);
        if(old_count < CacheInfoMgr.Instance().getAskCount())
        {
            int resid = CacheInfoMgr.Instance().getAskCount() - old_count;
            img_help_tip.setVisibility(View.VISIBLE);
            img_help_tip.setText("" + resid);
        }else
            img_help_tip.setVisibility(View.INVISIBLE);
    }

    private void initMessageCount()
    {
        String configFile = getResources().getString(R.string.config_file);
        SharedPreferences settings = getActivity().getSharedPreferences(configFile, Activity.MODE_PRIVATE);

        int old_count = settings.getInt(getResources().getString(R.string.help_answer_num), 0);
        if(old_count < CacheInfoMgr.Instance().getAnswerCount())
        {
            int resid = CacheInfoMgr.Instance().getAnswerCount() - old_count;
            img_ask_tip.setVisibility(View.VISIBLE);
            img_ask_tip.setText("" + resid);
        }else
            img_ask_tip.setVisibility(View.INVISIBLE);
    }

    private void initExAnswerCount()
    {

        String configFile = getResources().getString(R.string.config_file);
        SharedPreferences settings = getActivity().getSharedPreferences(configFile, Activity.MODE_PRIVATE);

        int old_count = settings.getInt(getResources().getString(R.string.ex_answer_num), 0);
        if(old_count < CacheInfoMgr.Instance().getExAnswerCount())
        {
            int resid = CacheInfoMgr.Instance().getExAnswerCount() - old_count;
            img_answer_tip.setVisibility(View.VISIBLE);
            img_answer_tip.setText("" + resid);
        }else
            img_answer_tip.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("ShowToast")
    private boolean canPushHelp()
    {
        String configFile = getResources().getString(R.string.config_file);
        SharedPreferences settings = getActivity().getSharedPreferences(configFile, Activity.MODE_PRIVATE);
        String key = getResources().getString(R.string.user_key);
        String userKey = settings.getString(key, "");

        if(CacheInfoMgr.Instance().isLocalUserInDB(getActivity(), userKey) == false) {

            Toast.makeText(getActivity(), "账号异常！", Toast.LENGTH_SHORT).show();
            return false;
        }

        key = getResources().getString(R.string.net_name);
        String net_name = settings.getString(key, null);

        String sendScore = settings.getString(getActivity().getResources().getString(R.string.can_send_score), "");

        boolean isOK = true;

        String strNotice = "需要注册用户才可以发布求助！";

        if(sendScore.contains("P"))
            strNotice = "需要注册用户并绑定手机号才可以发布求助！";

        if(net_name == null || net_name.length() <= 0) {
            new AlertDialog.Builder(getActivity()).setTitle("温馨提示").setMessage(strNotice)
                    .setNegativeButton("去注册", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), RegUserActivity.class);
                                    startActivity(intent);
                                }
                            }
                    ).setPositiveButton("取消", null).show();
            isOK = false;
        }else
        {
            if(sendScore.contains("P"))//绑定手机号才可以发布求助
            {
                String phone = CacheInfoMgr.Instance().getServRealName();
                if(phone == null || phone.length() <= 0) {
                    new AlertDialog.Builder(getActivity()).setTitle("温馨提示").setMessage("根据政策要求，需要绑定手机号才可以发布求助！")
                            .setNegativeButton("去绑定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            Intent intent = new Intent(getActivity(), RealNameNewActivity.class);
                                            intent.putExtra("realname", "");
                                            startActivity(intent);
                                        }
                                    }
                            ).setPositiveButton("取消", null).show();
                    isOK = false;
                }
            }
        }

        return isOK;
    }
}
