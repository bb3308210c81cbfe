/*
 * Builds a writing-recommendation screen: a swipe-refreshable page with a scrolling marquee of
 * article titles, an image banner, shortcut buttons, and a ViewPager of unit pages for the grade
 * saved in shared preferences. Network reads run on plain background threads and post their
 * results to FragTuijianHandler, which touches the UI only while mb_isActivityRun is true. Each
 * load of the title list, whether it succeeds or fails, is followed by a banner load, so the two
 * requests run one after the other. Both server replies are split on the "<br>" separator, and
 * each record is read field by field through CacheInfoMgr.getValueByKey. The chosen grade is
 * stored in preferences and drives both the unit pages and the eight unit buttons, whose indices
 * match page positions.
 */
package com.example.zhou.iwrite.fragattach;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.ContributeActivity;
import com.example.zhou.iwrite.InitLocalDbService;
import com.example.zhou.iwrite.PushArticalActivity;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.RegUserActivity;
import com.example.zhou.iwrite.ShetuanActivity;
import com.example.zhou.iwrite.UnitHelper;
import com.example.zhou.iwrite.WebViewActivity;
import com.example.zhou.iwrite.marqueeview.MarqueeView;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FragTuijianWrite extends Fragment implements View.OnClickListener{

    /**
     * Grade buttons of the selection dialog; index i must line up with entry i of the class_items
     * string array, because procGradeSelect uses the same index into both.
     */
    private static final int[] BTN_GRAD_ID  =  {R.id.btn_grand31,R.id.btn_grand32,R.id.btn_grand41,R.id.btn_grand42,
            R.id.btn_grand51,R.id.btn_grand52,R.id.btn_grand61,R.id.btn_grand62,R.id.btn_grand71,R.id.btn_grand72,R.id.btn_grand81,R.id.btn_grand82,
            R.id.btn_grand91,R.id.btn_grand92};

    /**
     * Unit tab buttons; index i is the ViewPager page position i, so at most eight units can have
     * a visible button.
     */
    private static final int[] BTN_UNIT_ID = {R.id.btn_unit1,R.id.btn_unit2,R.id.btn_unit3,R.id.btn_unit4,R.id.btn_unit5,R.id.btn_unit6,
                                                    R.id.btn_unit7,R.id.btn_unit8};

    /**
     * Message codes posted by DownLoad_Link_Html_Msg for the title-list request and handled in
     * FragTuijianHandler.
     */
    private static final int MSG_LOAD_NOK      = 0x4064;                  //加载作文列表，没有下载成功
    private static final int MSG_LOAD_OK     = 0x4066;                    //加载作文列表，下载成功

    /**
     * Message codes for the banner request; they are kept distinct from the list codes so that one
     * handler can tell the two replies apart.
     */
    static final int MSG_BLOAD_OK = 6161;
    static final int MSG_BLOAD_NOK = 6162;

    /**
     * Used both as map keys in listWrite and as Intent extra names for the activities started
     * here.
     */
    static final String TITLE = "TITLE";
    static final String LINK  = "LINK";
    /**
     * Record separator in both server replies; text after the last separator is never parsed.
     */
    static final String WRITE_FLIT_KEY  = "<br>";

    /**
     * Threshold for the stored permission-request counter; once the count reaches it,
     * checkAndRequestPermission stops asking.
     */
    static final int MAX_PRIV_TIME       = 1;

    private ConvenientBanner<String> convenientBanner;    //广告轮播控件
    private View viewbannerlayout;
    private MarqueeView mv_writelist;
    private ViewGroup    cv_writeview;

    private ImageButton ibtn_fabiao,ibtn_best,ibtn_sucai;
    private Button btn_qikan,btn_selgrade,btn_best,btn_sucai;
    private TextView tv_tipinfo,tv_fabiao,tv_fabiao_tip, tv_best,tv_sucai;

    /**
     * Parallel lists indexed by banner position: image URL, click target, and a "valid" flag that
     * picks how the link is opened.
     */
    private ArrayList<String>  lst_valid,lst_links,lst_images;      //上面转播用的列表

    private ViewPager viewpager_danyuan;                //单元选择
    /**
     * Unit page fragments; the same list is handed to pagerAdapter, so it must be refilled and
     * followed by notifyDataSetChanged.
     */
    private ArrayList<Fragment> views_danyuan;

    private FragPagerAdapter  pagerAdapter;       //ViewPage适配器

    /**
     * Set in onViewCreated and cleared in onDestroyView; the handler drops any message that
     * arrives while it is false.
     */
    boolean  mb_isActivityRun;
    private Handler msgHandler;

    private SwipeRefreshLayout vpswipe_layout;

    /**
     * One map per marquee title, holding TITLE and LINK; rebuilt by showWriteList.
     */
    private ArrayList<HashMap<String, String>> listWrite;   //存放上面循环播放的作文题目

    private View   thisView;
    /**
     * Unit buttons in BTN_UNIT_ID order, so list index equals page index.
     */
    private  ArrayList<Button> listUnitBtn;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable  ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tuijianwrite1, null);
        return view;
    }

    /**
     * The order matters: init_UI creates views_danyuan and pagerAdapter, which showContent fills,
     * and init_TopBanner creates the banner lists before any banner reply can reach
     * show_TopBanner. The handler must exist before reload_Content starts its thread.
     */
    @Override
    public void onViewCreated(View view, @Nullable  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(view != null)
        {
            thisView =  view;
            mb_isActivityRun = true;
            msgHandler    = new FragTuijianHandler(this);

           init_UI(view);
           init_TopBanner(view);
           showContent();
           reload_Content();
        }
    }

    /**
     * Only prepares the banner; the layout stays hidden until a banner reply arrives and
     * show_TopBanner makes it visible.
     */
    private void init_TopBanner(View view)
    {
        convenientBanner     = (ConvenientBanner<String>)view.findViewById(R.id.convenientBanner);
        viewbannerlayout      = view.findViewById(R.id.viewbannerlayout);
        lst_images                 = new ArrayList<>();
        lst_links                      = new ArrayList<>();
        lst_valid                      = new ArrayList<>();
        viewbannerlayout.setVisibility(View.GONE);
    }

    //从网络读取轮播广告列表
    private void loadTopBanner()
    {
        // The reply arrives on FragTuijianHandler as MSG_BLOAD_OK with the body, or as
        // MSG_BLOAD_NOK.
        String strAddress = getResources().getString(R.string.get_bannerlist_asp);
        DownLoad_Link_Html_Msg(strAddress,MSG_BLOAD_OK,MSG_BLOAD_NOK);
    }

    /**
     * Rebuilds the banner from the server text; an empty or null reply leaves the previous banner
     * untouched.
     */
    private void show_TopBanner(String strLink)
    {
        if((strLink == null)||(strLink.length() <= 0))
            return;

        // The layout is shown and the lists are cleared before parsing, so each reply fully
        // replaces the old items.
        viewbannerlayout.setVisibility(View.VISIBLE);
        lst_images.clear();
        lst_links.clear();
        lst_valid.clear();
        //先把格式化过的xxxx\txxx\txxxx<br>xxxx\txxx\txxx<br>  都抽取出来
        int nPos      = strLink.indexOf(WRITE_FLIT_KEY);
        // Example: "r1<br>r2<br>x" yields records r1 and r2; "x" has no separator after it and is
        // dropped. Each record is consumed by cutting the text after its separator, which
        // guarantees the loop ends.
        while((nPos >= 0) && (strLink.length() > 0) )
        {
            String  strTmpLink =  strLink.substring(0,nPos);

            strLink  = strLink.substring(nPos+WRITE_FLIT_KEY.length());
            //抽取第一项
            String strImgUrl   = CacheInfoMgr.getValueByKey(strTmpLink,"imgurl");
            // Each stored image path is made absolute by prefixing the talk_address resource
            // string.
            strImgUrl = getResources().getString(R.string.talk_address) + strImgUrl;
            lst_images.add(strImgUrl);
            String strShopLink = CacheInfoMgr.getValueByKey(strTmpLink,"shoplink");
            lst_links.add(strShopLink);
            String strValid = CacheInfoMgr.getValueByKey(strTmpLink,"valid");
            lst_valid.add(strValid);

            nPos      = strLink.indexOf(WRITE_FLIT_KEY);
        }

        //开始安装广告
        if((lst_images != null) && (lst_links != null) && (lst_images.size() > 0)
                && (lst_images.size() == lst_links.size()))
        {
            // Runs only when at least one record was parsed and the image and link lists match in
            // size, so click positions map one-to-one onto links. Pages turn every 4000 ms.
            convenientBanner.setVisibility(View.VISIBLE);
            convenientBanner.startTurning(4000);
            convenientBanner.setPages(
                    new CBViewHolderCreator() {
                        @Override
                        public NetworkImageHolderView createHolder(View itemView) {
                            return new NetworkImageHolderView(itemView);
                        }

                        @Override
                        public int getLayoutId() {
                            return R.layout.item_pageimage;
                        }
                    }, lst_images)
                    .setPageIndicator(new int[]{R.drawable.dot, R.drawable.dot_selected})
                    .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_RIGHT)
                    .setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            if((lst_links != null)&&(position >= 0)&&(position < lst_links.size()))
                            {
                                // When no flag exists for this position, "2" is used and the link
                                // opens in the in-app WebViewActivity; only a trimmed flag of "3"
                                // sends it to an external viewer through ACTION_VIEW. In both
                                // cases the click is then reported with doRecordClick.
                                String strLink = lst_links.get(position);
                                String strValid = "2";
                                if(  (lst_valid != null)&&(position >= 0)&&(position < lst_valid.size()))
                                {
                                    strValid = lst_valid.get(position).trim();
                                }
                                if(strValid.equals("3"))    //直接用浏览器连接
                                {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(strLink));
                                    startActivity(intent);
                                }
                                else {
                                    Intent it = new Intent(getActivity(), WebViewActivity.class);
                                    it.putExtra(LINK, strLink);
                                    it.putExtra(TITLE, "");
                                    startActivity(it);
                                }

                                //统计点击次数
                                doRecordClick(strLink);
                            }
                        }
                    });
        }
    }

    /**
     * Reports a banner click by POSTing the link as form field "linkclick" on a background thread.
     * The reply is only logged, and network errors are caught so that nothing reaches the UI.
     */
    private void doRecordClick(final String strLinkClick)
    {
        if((strLinkClick == null)||(strLinkClick.length() <= 0))
            return;
        new Thread()
        {
            @Override
            public void run()
            {
                String strAddress = getResources().getString(R.string.click_banneritem_asp);
                OkHttpClient.Builder  builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);

                OkHttpClient okHttpClient = builder.build();
                FormBody.Builder formbodyBuilder  = new FormBody.Builder();
                formbodyBuilder.add("linkclick",strLinkClick);

                final Call call = okHttpClient.newCall(
                        new Request.Builder()
                                .post(formbodyBuilder.build())
                                .url(strAddress)
                                .build());

                try {
                    Response  response = call.execute();
                    if( response.isSuccessful()) {
                        String strResult = response.body().string().trim();
                        Log.i ("zlq-result",strResult);
                    }
                    else
                    {
                        Log.i("zlq-result", "-clickfail");
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("zlq-result", "-clickfail");
                }
            }
        }.start();
    }

    /**
     * Both are null-checked because they can run before init_UI has found the swipe layout.
     */
    private void startLoad()
    {
        if(vpswipe_layout != null)
            vpswipe_layout.setRefreshing(true);
    }
    private void endLoad()
    {
        if(vpswipe_layout != null)
            vpswipe_layout.setRefreshing(false);
    }

    /**
     * Shows the refresh spinner and fetches the title list; endLoad is called from the handler on
     * both OK and NOK, so the spinner always stops once the thread reports back.
     */
    private void reload_Content()
    {
        startLoad();
        String strAddress = getResources().getString(R.string.top_ycwritelist_asp);
        DownLoad_Link_Html_Msg(strAddress,MSG_LOAD_OK,MSG_LOAD_NOK);
    }

    //控件初始化
    private void init_UI(View view)
    {
        // Several shortcut views share each action; onClick groups them by id, so any new view
        // needs its id added there too.
        btn_best       = (Button) view.findViewById(R.id.btn_best);
        btn_sucai      = (Button) view.findViewById(R.id.btn_sucai);
        btn_qikan      = (Button) view.findViewById(R.id.btn_qikan);
        ibtn_best      = (ImageButton) view.findViewById(R.id.ibtn_best);
        ibtn_sucai     = (ImageButton) view.findViewById(R.id.ibtn_sucai);
        tv_best        = (TextView) view.findViewById(R.id.tv_best);
        tv_sucai       = (TextView) view.findViewById(R.id.tv_sucai);

        tv_fabiao      = (TextView) view.findViewById(R.id.tv_fabiao);
        tv_fabiao_tip  = (TextView) view.findViewById(R.id.tv_fabiao_tip);
        // Auto-sizes the text of tv_fabiao between 16 and 22, as the arguments suggest.
        CacheInfoMgr.setTextAutoSizeTrue(tv_fabiao,16,22);

        vpswipe_layout     = (SwipeRefreshLayout) view.findViewById(R.id.vpswipe_layout);

        btn_qikan.setOnClickListener(this);
        btn_best.setOnClickListener(this);
        btn_sucai.setOnClickListener(this);
        ibtn_best.setOnClickListener(this);
        ibtn_sucai.setOnClickListener(this);
        tv_best.setOnClickListener(this);
        tv_sucai.setOnClickListener(this);

        tv_fabiao.setOnClickListener(this);
        tv_fabiao_tip.setOnClickListener(this);

        initUnitBtn(view);     //单元按钮初始化

        // Pulling down repeats the whole chain: title list, then banner.
        vpswipe_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload_Content();
            }
        });

        ibtn_fabiao         =(ImageButton)view.findViewById(R.id.ibtn_fabiao);
        btn_selgrade        = (Button) view.findViewById(R.id.btn_selgrade);
        tv_tipinfo          = (TextView)view.findViewById(R.id.tv_tipinfo);

        // views_danyuan starts empty; the pages come from showDanyuanContent, which runs after
        // init_UI.
        viewpager_danyuan   = (ViewPager)view.findViewById(R.id.viewpager_danyuan);
        views_danyuan       = new ArrayList<Fragment>();
        pagerAdapter        = new FragPagerAdapter(getChildFragmentManager(), views_danyuan);
        viewpager_danyuan.setAdapter(pagerAdapter);
        viewpager_danyuan.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Keeps the highlighted unit button in step with swipes, just as procUnitSelect does
            // for button taps.
            @Override
            public void onPageSelected(int position) {
                //更新单元按钮的状态
                setSelUnitBtn(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        ibtn_fabiao.setOnClickListener(this);
        btn_selgrade.setOnClickListener(this);

        init_MarqueeView(view);     //初始化跑马灯
    }

    /**
     * Collects the eight unit buttons and routes their clicks to onClick, whose final branch hands
     * them to procUnitSelect.
     */
    private void initUnitBtn(View view)
    {
        if(view ==null)
            return;
        listUnitBtn = new ArrayList<>();
        for(int i=0;i<BTN_UNIT_ID.length;i++) {
            Button btnTmp = (Button) view.findViewById(BTN_UNIT_ID[i]);
            btnTmp.setOnClickListener(this);
            listUnitBtn.add(btnTmp);
        }
    }
    /**
     * Bold black for the button at nSel and gray normal text for the rest; an nSel outside 0..7
     * leaves every button gray.
     */
    private void setSelUnitBtn(int nSel)
    {
        for(int i=0;i<listUnitBtn.size();i++)
        {
            Button btnTmp = listUnitBtn.get(i);
            if(i == nSel)
            {
                if(btnTmp != null) {
                    btnTmp.setTextColor(Color.BLACK);
                    btnTmp.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
            }
            else
            {
                if(btnTmp != null) {
                    btnTmp.setTextColor(Color.GRAY);
                    btnTmp.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                }
            }
        }
    }
    /**
     * Shows the first numUnit buttons and hides the rest; for example numUnit 6 hides btn_unit7
     * and btn_unit8. A count above eight shows all eight.
     */
    private void refreshUnitBtn(int numUnit)
    {
        for(int i=0;i<listUnitBtn.size();i++)
        {
            Button btnTmp = listUnitBtn.get(i);
            if(btnTmp != null)
           {
            if(i < numUnit)
                btnTmp.setVisibility(View.VISIBLE);
            else
                btnTmp.setVisibility(View.GONE);
           }
        }
    }

    /**
     * Translates a clicked view id to its unit index. Nothing happens when that unit has no page
     * yet, or when the id is not a unit button, which is how unrelated ids reaching onClick's last
     * branch are ignored.
     */
    private void procUnitSelect(int nViewId)
    {
        for(int i=0;i<BTN_UNIT_ID.length;i++)
        {
            if(nViewId	== BTN_UNIT_ID[i])
            {
                if(i < views_danyuan.size()) {
                    viewpager_danyuan.setCurrentItem(i);
                    //更新单元按钮的状态
                    setSelUnitBtn(i);
                }

                break;
            }
        }
    }

    //显示作文列表
    private void showWriteList(String strWriteList)
    {
        // An empty reply returns before listWrite is cleared, so the marquee keeps showing its
        // last list.
        if((strWriteList == null)||(strWriteList.length() <= 0))
            return;

        //先把格式化过的xxxx\txxx\txxxx<br>xxxx\txxx\txxx<br>  都抽取出来
        if(listWrite == null)
           listWrite = new ArrayList<>();
        // The same "<br>" record parsing as the banner; for example "a<br>b" gives one record,
        // "a", because "b" has no trailing separator.
        listWrite.clear();
        int nPos      = strWriteList.indexOf(WRITE_FLIT_KEY);
        while((nPos >= 0) && (strWriteList.length() > 0) )
        {
           String  strTmpWrite =  strWriteList.substring(0,nPos);
            strWriteList  = strWriteList.substring(nPos+WRITE_FLIT_KEY.length());

            //抽取出制定数据
            String strTitle   = CacheInfoMgr.getValueByKey(strTmpWrite,"title");
            // The "subtype" field is stored under LINK; no code here reads LINK back from these
            // maps.
            String strLink    = CacheInfoMgr.getValueByKey(strTmpWrite,"subtype");

            HashMap<String, String> map = new HashMap<String, String>();
            map.put(TITLE, strTitle);
            map.put(LINK,strLink);
            listWrite.add(map);

            nPos      = strWriteList.indexOf(WRITE_FLIT_KEY);
        }
        //更新界面显示的内容
        refresh_MarqueeView();
    }

    /**
     * Creates listWrite and keeps the marquee container hidden until refresh_MarqueeView has
     * titles to show.
     */
    private void init_MarqueeView(View view)
    {
        listWrite = new ArrayList<HashMap<String, String>>();
        mv_writelist    = (MarqueeView)view.findViewById(R.id.mv_writelist);
        cv_writeview    = (ViewGroup) view.findViewById(R.id.cv_writeview);
        cv_writeview.setVisibility(View.GONE);
        mv_writelist.setOnItemClickListener(new MarqueeView.OnItemClickListener() {
            @Override
            public void onItemClick(int position, TextView textView) {
                // The tapped position is passed on, but showWriteActivity opens the same screen
                // for every title.
                showWriteActivity(position);
            }
        });
    }
    /**
     * With no titles, the marquee is emptied and its container hidden; the calls are wrapped in
     * try/catch so a failure cannot stop the hide.
     */
    private void refresh_MarqueeView()
    {
        if((listWrite == null)||(listWrite.size() <= 0))
        {
            //隐藏跑马灯的内容
            try {
                mv_writelist.removeAllViews();
                mv_writelist.clearAnimation();
            } catch (Exception e) {
                e.printStackTrace();
            }
            cv_writeview.setVisibility(View.GONE);
            return;
        }

        // Only the titles are passed to the marquee; null maps are skipped, so marquee positions
        // can drift from listWrite indices when a null entry exists.
        cv_writeview.setVisibility(View.VISIBLE);

        mv_writelist.removeAllViews();
        List<String> infoList = new ArrayList<>();
        for(int i=0;i<listWrite.size();i++) {
            HashMap<String, String> map = listWrite.get(i);
            if (map != null) {
                String strTitleInfo = map.get(TITLE);
                infoList.add(strTitleInfo);
            }
        }
        try {
            mv_writelist.startWithList(infoList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        //滚动条移动开始
        if (mv_writelist.getVisibility() == View.VISIBLE)
        {
            // Flipping is tied to the fragment being visible on screen: it starts here and is
            // paused in onStop, but only when the marquee view itself is VISIBLE.
            mv_writelist.startFlipping();
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        //滚动条移动暂停
        if (mv_writelist.getVisibility() == View.VISIBLE)
        {
            mv_writelist.stopFlipping();
        }
    }


    /**
     * Ignores nItemIndex and always opens PushArticalActivity with a fixed title extra.
     */
    private void showWriteActivity(int nItemIndex)
    {
        Intent it   = new Intent(getActivity(), PushArticalActivity.class);
        it.putExtra(TITLE,"原创");
        startActivity(it);
    }

    private void showContent()
    {
        tryshowDanyuanContent();
    }

    private void tryshowDanyuanContent()
    {
        // Sets the swipe hint before building the unit pages.
        tv_tipinfo.setText("下方左右滑动可换单元");
        showDanyuanContent();
    }
    /**
     * Rebuilds the unit pages for the saved grade; it is called both at startup and after a new
     * grade is saved in procGradeSelect.
     */
    private void showDanyuanContent()
    {
        //得到上次选择的单元
        String strSelConfigkey = getResources().getString(R.string.config_file);
        // Returns without changes when the fragment has no host activity, because preferences
        // cannot be read without a Context.
        Context  contxt = getActivity();
        if(contxt == null)
            return;
        SharedPreferences preferences = contxt.getSharedPreferences(strSelConfigkey, Context.MODE_PRIVATE);
        String strCfgSelGrade = getResources().getString(R.string.selgrade_key);
        // When no grade has been saved yet, a fixed default grade string is used, and that same
        // string is the default in procGradeSelect.
        String strGrade = preferences.getString(strCfgSelGrade,"四年级上册");    //不应该为空，出错处理
        //设置头部显示信息
        String strShowType = strGrade + getResources().getString(R.string.dnarrow);
        btn_selgrade.setText(strShowType);

        //得到本年级各单元的信息
        String strUnits = UnitHelper.getGradeUnitInfo(getActivity(),strGrade);
        // One FragDanyuanInfo per unit, each given the grade, that grade's unit info string, and
        // its own index; page i then matches unit button i.
        int    numUnit   = UnitHelper.getGradeUnitCount(strGrade);

        //加载所有单元的选项
        views_danyuan.clear();
        for(int i=0;i<numUnit;i++){
            FragDanyuanInfo fragTmp  = new FragDanyuanInfo();
            fragTmp.setGradInfo(strGrade);
            fragTmp.setGradUnitInfo(strUnits);
            fragTmp.setUnitID(i);
            views_danyuan.add(fragTmp);
        }
        // The adapter must be told after views_danyuan is refilled, otherwise the ViewPager keeps
        // showing the old pages. The button highlight then uses the pager's current item, which
        // may be a position kept from the previous grade.
        pagerAdapter.notifyDataSetChanged();

        //重新设置单元选项
        refreshUnitBtn(numUnit);
        //当前选中的单元，变为有颜色的字体
        setSelUnitBtn(viewpager_danyuan.getCurrentItem());
    }

    @Override
    public void onClick(View view) {

        int viewId = view.getId();
        // The three views in each group trigger the same action; any id not matched falls through
        // to procUnitSelect.
        if((viewId == R.id.tv_fabiao)||(viewId == R.id.ibtn_fabiao) || (viewId == R.id.tv_fabiao_tip))
        {
            if(canContribute())
                startActivity(new Intent(getActivity(), ContributeActivity.class));
        }
        else  if((viewId == R.id.btn_best)||(viewId == R.id.ibtn_best) || (viewId == R.id.tv_best))
        {
           // Opens the top-score list only when checkAndRequestPermission returns true; on the
           // first request it returns false, so the user must tap again after answering.
           if(checkAndRequestPermission())
           {
                UnitHelper.showWriteList(getActivity(),"满分","","","");
           }
        }
        else  if((viewId == R.id.btn_sucai)||(viewId == R.id.ibtn_sucai) || (viewId == R.id.tv_sucai))
        {
            Intent it   = new Intent(getActivity(), ShetuanActivity.class);
            it.putExtra(TITLE,"美文");
            startActivity(it);
        }
        else if(viewId == R.id.btn_selgrade)
        {
            //弹出框选择显示的年级
            procGradeSelect();
        }
        else if(viewId == R.id.btn_qikan) {
            // Opens the same activity as the marquee, with a different TITLE extra.
            Intent it   = new Intent(getActivity(), PushArticalActivity.class);
            it.putExtra(TITLE,"期刊");
            startActivity(it);
        }
        else            //看看是不是选单元
        {
            procUnitSelect(viewId);
        }
    }
    /**
     * Treats a saved, non-empty net-name preference as a registered user. Otherwise it shows a
     * dialog whose negative button opens RegUserActivity, and it returns false at once without
     * waiting for the answer.
     */
    private boolean canContribute()
    {
        //先判断发件人的有效性
        String strSelConfigkey = getResources().getString(R.string.config_file);
        SharedPreferences preferences    = getActivity().getSharedPreferences(strSelConfigkey,Context.MODE_PRIVATE);
        String strValue        = getResources().getString(R.string.net_name);
        String strNetName      = preferences.getString(strValue, null);
        if((strNetName == null)||(strNetName.length() <= 0))
        {
            new AlertDialog.Builder(getActivity())
                    .setTitle("温馨提示")
                    .setMessage("需要注册用户才可以发表作文！")
                    .setNegativeButton("去注册", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    //去注册页面
                    Intent it = new Intent(getActivity(), RegUserActivity.class);
                    startActivity(it);
                }
            })
                    .setPositiveButton("取消",null)
                    .show();
            return false;
        }
        return true;
    }

    //选择年级
    private void procGradeSelect(){

        // Bottom sheet of grade buttons. A click on a grade button saves its class_items entry and
        // rebuilds the pages; a click on any other view only dismisses the sheet.
        DialogPlus dialog = DialogPlus.newDialog(getContext())
                .setContentHolder(new ViewHolder(R.layout.dlg_gradeselect))
                .setGravity(Gravity.BOTTOM)
                .setContentBackgroundResource(R.drawable.bg_round_top)
                .setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(DialogPlus dialog,View view)
                    {
                        int viewId = view.getId();
                        int nGrad  = -1;
                        for(int i=0; i<BTN_GRAD_ID.length; i++){
                            if(viewId == BTN_GRAD_ID[i]){
                                nGrad = i;
                                break;
                            }
                        }
                        //得到对应的年级字符串
                        if((nGrad < 0)||(nGrad >= BTN_GRAD_ID.length))
                            ;
                        else
                        {
                            // nGrad indexes class_items directly, so that array must list grades
                            // in BTN_GRAD_ID order; for example a tap on btn_grand41 gives index 2
                            // and stores the third entry.
                            String strGrad = getContext().getResources().getStringArray(R.array.class_items)[nGrad];

                            //保存到配置文件中去,更新显示页面
                            String strSelConfigkey = getResources().getString(R.string.config_file);
                            SharedPreferences  preferences    = getActivity().getSharedPreferences(strSelConfigkey,Context.MODE_PRIVATE);
                            //保存名称
                            String strGradKey = getResources().getString(R.string.selgrade_key);
                            SharedPreferences.Editor editor= preferences.edit();
                            editor.putString(strGradKey, strGrad);
                            // apply() writes in the background, but the in-memory preferences
                            // already hold the new value, so showDanyuanContent reads the new
                            // grade right away.
                            editor.apply();

                            //显示更新后的内容
                            showDanyuanContent();
                        }
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();

        //设置初始化状态
        View allview = dialog.getHolderView();
        //得到当前选择的年级信息
        String[] items = getContext().getResources().getStringArray(R.array.class_items);
        // After the sheet is shown, the button of the saved grade gets the selected background.
        // items[i] is read for i up to 13, so class_items needs at least fourteen entries.
        String strSelConfigkey = getResources().getString(R.string.config_file);
        SharedPreferences  preferences    = getActivity().getSharedPreferences(strSelConfigkey,Context.MODE_PRIVATE);
        String strCfgSelGrade = getResources().getString(R.string.selgrade_key);

        String nOldGrade      = preferences.getString(strCfgSelGrade,"四年级上册");
        for(int i=0;i<BTN_GRAD_ID.length;i++)
        {
            if(items[i].equals(nOldGrade))
            {
                allview.findViewById(BTN_GRAD_ID[i]).setBackgroundResource(R.drawable.buttonstyle_sel);
                break;
            }
        }
    }

    /**
     * Clearing the flag first makes any download that completes after the view is gone a no-op in
     * the handler.
     */
    @Override
    public void onDestroyView() {
        mb_isActivityRun =  false;
        super.onDestroyView();
    }

    /**
     * Fetches strUrl with GET on a new thread, using a fresh client with 15 s connect and read
     * timeouts. A successful reply is posted as nOKState with the trimmed body in obj; an HTTP
     * error or IOException posts an empty nFailState, so the UI always receives exactly one
     * message.
     */
    private void DownLoad_Link_Html_Msg(final String strUrl,final int nOKState,final int nFailState)
    {
        new Thread()
        {
            @Override
            public void run()
            {
               OkHttpClient.Builder  builder = new OkHttpClient.Builder();
               builder.connectTimeout(15, TimeUnit.SECONDS);
               builder.readTimeout(15, TimeUnit.SECONDS);

               OkHttpClient okHttpClient = builder.build();
               final Call call = okHttpClient.newCall(
                        new Request.Builder()
                        .get()
                        .url(strUrl)
                        .build());

               try {
                    Response  response = call.execute();
                    if( response.isSuccessful()) {
                        String strResult = response.body().string().trim();
                        //发送给activity消息
                        if(msgHandler != null) {
                            Message msg = msgHandler.obtainMessage();
                            msg.what    = nOKState;
                            msg.obj     = strResult;
                            msgHandler.sendMessage(msg);
                        }
                    }
                    else
                    {
                        if(msgHandler != null)
                            msgHandler.sendEmptyMessage(nFailState);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    //发送消息到UI线程，使UI不在等待
                    if(msgHandler != null)
                            msgHandler.sendEmptyMessage(nFailState);
                }
            }
        }.start();
    }

    /**
     * 保存申请权限的记录，避免重复申请
     **/
    private void saveRequestPrivstate(int nAddPriv)
    {
        // Adds nAddPriv to the stored request counter; starting from zero, one call with
        // MAX_PRIV_TIME makes the count 1.
        String strKey = getResources().getString(R.string.config_file);
        SharedPreferences preferences    = getContext().getSharedPreferences(strKey, Context.MODE_PRIVATE);

        strKey    = getResources().getString(R.string.done_request_priv);
        int nOldTime = preferences.getInt(strKey,0);
        nOldTime += nAddPriv;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(strKey,nOldTime);
        editor.apply();
    }
    /**
     * True once the stored counter is at least MAX_PRIV_TIME, meaning the permission dialog has
     * already been requested once.
     */
    private boolean  haveRequestPriv()
    {
        String strKey = getResources().getString(R.string.config_file);
        SharedPreferences preferences    = getContext().getSharedPreferences(strKey, Context.MODE_PRIVATE);

        strKey    = getResources().getString(R.string.done_request_priv);
        int nOldTime = preferences.getInt(strKey,0);
        if(nOldTime >= MAX_PRIV_TIME)
            return true;
        return false;
    }

    //检查存储权限，缺少权限且未申请过时进行申请
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkAndRequestPermission()
    {
        // 检查相应权限，对每一个权限进行必要的检查
        List<String> permissions = new ArrayList<String>();
        // Context.checkSelfPermission exists from API 23, hence the @TargetApi annotation; each
        // missing storage permission is collected for one combined request.
        if (getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        //已经拥有所有权限，则进行正常的程序流程
        if (permissions.size() == 0)
        {
            // With every permission granted the caller may go ahead immediately.
            return true;
        }

        // First call with something missing: the counter is 0, so the request is made with code
        // 1024, the counter becomes 1, and false is returned. Later calls skip the request and
        // return true even though permissions are still missing.
        if(!haveRequestPriv())
        {
            String[] tempPermission = new String[permissions.size()];
            permissions.toArray(tempPermission);
            requestPermissions(tempPermission,1024);
            saveRequestPrivstate(MAX_PRIV_TIME);
            return false;
        }

        return true;
    }

    //判断是否拥有所有的权限
    private boolean  hasAllPermissionsGranted(int[] grantResults)
    {
        // Any denied entry fails the check; an empty array yields true.
        for(int grantresult:grantResults)
        {
            if(grantresult == PackageManager.PERMISSION_DENIED)
                return false;
        }
        return true;
    }
    //权限申请的结果返回
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request 1024 with every permission granted starts the local database service; any
        // other code or any denial shows the settings hint dialog instead.
        if ((requestCode == 1024)
                && hasAllPermissionsGranted(grantResults))
        {
            //已经得到了所有的权限
            procLocalDatabase();
        }
        else
        {
            //没有权限，利用对话框提醒
            android.app.AlertDialog.Builder  builder = new android.app.AlertDialog.Builder(getContext());
            builder.setTitle("温馨提示").setMessage("关闭存储权限会影响APP全量作文的查阅，如需再次打开可进入手机系统[设置]-[应用]-[权限管理]中进行设置")
                    .setCancelable(true).setNegativeButton("OK", null).show();
        }
    }
    /**
     * Starts InitLocalDbService with the fragment's Context once storage access is granted.
     */
    private void procLocalDatabase()
    {
        final Intent intentAccess = new Intent(getContext(), InitLocalDbService.class);
        getContext().startService(intentAccess);
    }


    //处理下载结果消息
    private static class FragTuijianHandler extends Handler
    {
        /**
         * A weak reference so that queued download messages do not keep the fragment in memory; a
         * message that arrives after it has been collected is dropped.
         */
        private final WeakReference<FragTuijianWrite>  mActivity;
        public FragTuijianHandler(FragTuijianWrite  inActivity)
        {
            mActivity    = new WeakReference<FragTuijianWrite>(inActivity);
        }

        /**
         * Handles all four download codes. A list result, OK or failed, stops the spinner and then
         * starts the banner request; banner results only update the banner or show a toast.
         */
        @Override
        public void handleMessage(Message msg) {
            if(msg == null)
                return;

            final  FragTuijianWrite  theActivity  = mActivity.get();
            if(theActivity == null)
                return;

            if(theActivity.mb_isActivityRun)
            {
                String strMsg = null;
                switch(msg.what) {
                    case MSG_LOAD_NOK:
                        theActivity.endLoad();
                        Toast.makeText(theActivity.getActivity(), "数据读取失败！", Toast.LENGTH_SHORT).show();
                        //读取轮播广告
                        theActivity.loadTopBanner();
                        break;
                    case MSG_LOAD_OK:           //读取作文列表
                        strMsg = (String) msg.obj;
                        theActivity.showWriteList(strMsg);
                        theActivity.endLoad();
                        //读取轮播广告
                        theActivity.loadTopBanner();
                        break;
                    case MSG_BLOAD_OK:
                        strMsg = (String) msg.obj;
                        theActivity.show_TopBanner(strMsg);
                        break;
                    case MSG_BLOAD_NOK:
                        Toast.makeText(theActivity.getActivity(), "信息读取失败!", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

    /**
     * 显示网络图片的类
     */
    public static class NetworkImageHolderView extends Holder<String> {
        /**
         * Banner page holder that loads one image URL into ivPost, stretched with FIT_XY. Each
         * step is wrapped in try/catch, so a failed lookup or load only prints a stack trace.
         */
        private ImageView imageview;
        private Context   context;
        public NetworkImageHolderView(View itemView) {
            super(itemView);
            try
            {
                context     = itemView.getContext();
            }
           catch (Exception e)
           {
               e.printStackTrace();
           }
        }

        @Override
        protected void initView(View itemView) {
            try
            {
                imageview = (ImageView) itemView.findViewById(R.id.ivPost);
                imageview.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void updateUI(String data) {
            try
            {
            // Uses the item view's Context saved in the constructor; data is the absolute URL
            // built in show_TopBanner.
            Glide.with(context).load(data).into(imageview);
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
        }
    }
}
