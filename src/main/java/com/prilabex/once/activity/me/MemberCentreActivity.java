/*
 * Shows the membership centre: a photo carousel at the top with dot indicators, and rows that open
 * each membership screen. onCreate reads the user info passed as JSON in the "info" extra. init
 * then binds the views and asks DataService for the photo wall. The reply fills the shared views
 * list that PrivilegePagerAdapter serves and adds one dot button per page. When there are photos
 * it also starts a Timer, whose ticks the handler turns into page changes on the main thread.
 * Timer ticks and user swipes both update currentIndex and mPreSelectedBt, so the highlighted dot
 * follows the page; onDestroy cancels the timer and unregisters the charge receiver.
 */
package com.prilabex.once.activity.me;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.prilabex.once.R;
import com.prilabex.once.activity.me.vip.ChargeActivity;
import com.prilabex.once.activity.me.vip.ChatPrivilegeActivity;
import com.prilabex.once.activity.me.vip.MemberMarkActivity;
import com.prilabex.once.activity.me.vip.MemberPrivilegeActivity;
import com.prilabex.once.activity.me.vip.MoreExposureActivity;
import com.prilabex.once.activity.me.vip.MorePhotoActivity;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.IconPhoto;
import com.prilabex.once.common.PhotoWall;
import com.prilabex.once.common.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @ClassName: <span style="color:#9900ff;">MemberCentreActivity</span> *
 * @category 会员中心 *
 */
public class MemberCentreActivity extends OnceBaseActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener {

    //用户信息
    private UserInfo userInfo;
    // 视图容器
    private List<View> views = new ArrayList<View>();

    // 返回行的线性布局
    private LinearLayout backLL;
    // 广告轮播viewpager
    private ViewPager vipVP;
    // viewpager的适配器
    private PrivilegePagerAdapter adapter;
    // 轮播点的线性布局
    private LinearLayout pointLL;
    // 成为会员的文本控件
    private TextView beVipTV;
    // 成为会员的文本控件 2
    private TextView beVipTV2;
    // 会员标识
    private RelativeLayout memberMarkRL;
    // 会员特权
    private RelativeLayout memberPrivilegeRL;
    // 更多照片
    private RelativeLayout morePhotoRL;
    // Chat特权
    private RelativeLayout chatPrivilegeRL;
    // 更多对象曝光
    private RelativeLayout moreExporeRL;
    // 屏幕宽度
    private int width = 0;

    // 轮播点的上一个被选中的button
    private Button mPreSelectedBt;
    /**
     * Number of photos in the wall reply. It becomes non-zero only in the same branch that starts
     * the timer, so the handler's modulo by it never runs with zero.
     */
    private int imageSize;

    // 当前页面位置
    private int currentIndex = 0;
    // 轮播定时器，页面销毁时取消
    private Timer timer;

    // 处理广告轮播的handler
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only the timer sends message 0, from its background thread. This Handler was created
            // during construction on the main thread, so the page and dot changes below run there.
            if (msg.what == 0) {
                // Example with 3 photos: ticks select pages 0, 1, 2, 0, and so on. The first tick
                // at 1 s re-selects page 0, so the first visible move comes at 4 s.
                vipVP.setCurrentItem(currentIndex % imageSize);

                // Turns the previously highlighted dot back to the unselected drawable before the
                // new one is marked.
                if (mPreSelectedBt != null) {
                    mPreSelectedBt.setBackgroundResource(R.drawable.slide_2);
                }

                Button currentBt = (Button) pointLL.getChildAt(currentIndex
                        % imageSize);
                currentBt.setBackgroundResource(R.drawable.slide_1);

                mPreSelectedBt = currentBt;

                // Counts on and wraps to 0 after the last page, so currentIndex stays in
                // 0..imageSize-1.
                currentIndex++;
                if (currentIndex == imageSize) {
                    currentIndex = 0;
                }
            }
        }
    };

    // 充值成功的广播
    private BroadcastReceiver chargedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any "action.charge" broadcast from a sender holding the app permission closes this
            // screen.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // userInfo is only used later, for the head image key when the photo wall is empty.
        userInfo = new Gson().fromJson(getIntent().getStringExtra("info"), UserInfo.class);
        setContentView(R.layout.activity_member_center);

        init();
    }

    //views初始化
    private void init() {
        logTd("init", "init");

        // The screen width is later appended to image URLs as a size suffix. If reading it fails,
        // 0 makes the images load without the suffix.
        try {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            width = displaymetrics.widthPixels;
        } catch (Exception e) {
            width = 0;
        }

        // 广播过滤器
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.charge");
        // Registered through the base helper, so only broadcasts from senders holding the app
        // permission arrive. It is unregistered in onDestroy.
        registerAppReceiver(chargedReceiver, intentFilter);

        backLL = (LinearLayout) findViewById(R.id.back_ll);
        backLL.setOnClickListener(this);
        vipVP = (ViewPager) findViewById(R.id.viewpager);
        pointLL = (LinearLayout) findViewById(R.id.point_ll);
        beVipTV = (TextView) findViewById(R.id.be_vip_tv);
        beVipTV.setOnClickListener(this);
        beVipTV2 = (TextView) findViewById(R.id.be_vip_tv2);
        beVipTV2.setOnClickListener(this);
        memberMarkRL = (RelativeLayout) findViewById(R.id.member_mark_rl);
        memberMarkRL.setOnClickListener(this);
        memberPrivilegeRL = (RelativeLayout) findViewById(R.id.member_privilege_rl);
        memberPrivilegeRL.setOnClickListener(this);
        morePhotoRL = (RelativeLayout) findViewById(R.id.more_photo_rl);
        morePhotoRL.setOnClickListener(this);
        chatPrivilegeRL = (RelativeLayout) findViewById(R.id.chat_privilege_rl);
        chatPrivilegeRL.setOnClickListener(this);
        moreExporeRL = (RelativeLayout) findViewById(R.id.more_exposure_rl);
        moreExporeRL.setOnClickListener(this);

        // Runs last, after vipVP and pointLL are found, because the reply callback writes into
        // both.
        fillViewPager();
    }

    //填充viewpager
    private void fillViewPager() {
        logTd("fillViewPager", "fillViewPager");
        DataService dataService = new DataService(this);
        // The reply arrives in onFinished. Pages and dots are appended there, not replaced, so
        // this request must run only once per screen.
        dataService.photoWall(0, dataService.new ServiceCallback<PhotoWall>() {
            @Override
            public void onFinished(PhotoWall photoWall) {
                super.onFinished(photoWall);
                // 页面关闭后才到的回复不再填充，轮播也不再开始
                if (isDestroyed()) {
                    return;
                }

                //设置图片显示大小
                String config = "";
                // Example: with width 1080 the suffix ends in "/w/1080". With width 0 the URL
                // keeps just the image key.
                if (width > 0)
                    config = "?imageView2/2/w/" + width;
                //图片数量
                imageSize = photoWall.getImgList().size();
                // With no photos the carousel shows one page with the user's head image and no
                // timer is started, so it never moves.
                if (imageSize == 0) {
                    SimpleDraweeView simpleDraweeView = new SimpleDraweeView(MemberCentreActivity.this);
                    simpleDraweeView.setImageURI(Uri.parse("http://cdn.photos.example/" + userInfo.getHeadImgKey() + config));
                    views.add(simpleDraweeView);
                } else {
                    for (int i = 0; i < imageSize; i++) {
                        IconPhoto iconPhoto = photoWall.getImgList().get(i);
                        SimpleDraweeView simpleDraweeView = new SimpleDraweeView(MemberCentreActivity.this);
                        simpleDraweeView.setImageURI(Uri.parse("http://cdn.photos.example/" + iconPhoto.getImgKey() + config));
                        views.add(simpleDraweeView);
                    }
                    //定时轮播
                    timer = new Timer();
                    // The first tick comes after 1000 ms, then one every 3000 ms. The task runs on
                    // the Timer's own thread, so it only posts message 0 and leaves view changes
                    // to the handler.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(0);
                        }
                    }, 1000, 3000);
                }

                // The adapter is set only after the views list is complete, because getCount reads
                // views.size().
                adapter = new PrivilegePagerAdapter();
                vipVP.setAdapter(adapter);

                //轮播点显示的view
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.slide_2);
                // The slide_2 bitmap is decoded only to size each dot to its pixel dimensions.
                // There is one dot per page, dot i matching page i, which the handler and
                // onPageSelected rely on when calling getChildAt.
                for (int i = 0; i < views.size(); i++) {
                    Button bt = new Button(MemberCentreActivity.this);
                    bt.setLayoutParams(new ViewGroup.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));

                    // The first dot starts highlighted and becomes mPreSelectedBt, matching page
                    // 0, which the ViewPager shows first.
                    if (i == 0) {
                        mPreSelectedBt = bt;
                        bt.setBackgroundResource(R.drawable.slide_1);
                    } else {
                        bt.setBackgroundResource(R.drawable.slide_2);
                    }

                    pointLL.addView(bt);
                }
                // The listener is attached last, so onPageSelected cannot run before the dots
                // exist.
                vipVP.setOnPageChangeListener(MemberCentreActivity.this);
            }
        });
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A swipe resets currentIndex to the chosen page. The next tick re-selects that same page
        // before counting on, so after a swipe to page 2 the carousel stays there for one extra
        // interval.
        currentIndex = position;
        if (mPreSelectedBt != null) {
            mPreSelectedBt.setBackgroundResource(R.drawable.slide_2);
        }
        // position indexes pointLL directly, relying on exactly one dot per page.
        Button currentBt = (Button) pointLL.getChildAt(position);
        currentBt.setBackgroundResource(R.drawable.slide_1);
        mPreSelectedBt = currentBt;
    }

    /**
     * @ClassName: <span style="color:#9900ff;">PrivilegePagerAdapter</span> *
     * @Description: viewpager适配器 *
     */
    public class PrivilegePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The page count equals the views list, which is complete before the adapter is set.
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the view itself, as returned by instantiateItem, so an
            // identity comparison matches them.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Views are reused from the list rather than created, so destroyItem only detaches
            // them. A view must be detached before it is added again, since a view with a parent
            // cannot be added.
            container.addView(views.get(position), 0);
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }
    }

    @Override
    public void onClick(View view) {
        // Each row opens its screen with a plain Intent. Both "be VIP" texts lead to
        // ChargeActivity.
        switch (view.getId()) {
            //返回
            case R.id.back_ll:
                finish();
                break;
            //成为会员
            case R.id.be_vip_tv:
            case R.id.be_vip_tv2:
                Intent intent = new Intent(this, ChargeActivity.class);
                startActivity(intent);
                break;
            case R.id.member_mark_rl:
                Intent markIntent = new Intent(this, MemberMarkActivity.class);
                startActivity(markIntent);
                break;
            case R.id.member_privilege_rl:
                Intent privilegeIntent = new Intent(this, MemberPrivilegeActivity.class);
                startActivity(privilegeIntent);
                break;
            case R.id.more_photo_rl:
                Intent photoIntent = new Intent(this, MorePhotoActivity.class);
                startActivity(photoIntent);
                break;
            case R.id.chat_privilege_rl:
                Intent chatIntent = new Intent(this, ChatPrivilegeActivity.class);
                startActivity(chatIntent);
                break;
            case R.id.more_exposure_rl:
                Intent exposureIntent = new Intent(this, MoreExposureActivity.class);
                startActivity(exposureIntent);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops further ticks reaching the handler after destruction.
        // chargedReceiver was registered in init and is released here; the base receiver is
        // released in super.onDestroy.
        super.onDestroy();

        if (timer != null) {
            timer.cancel();
        }
        unregisterReceiver(chargedReceiver);
    }

    /**
     * 开启页面统计
     */
    protected void onStart() {
        // Exceptions from super.onStart and page tracking are swallowed, so tracking cannot crash
        // the screen. An exception in super.onStart also skips startTDPage.
        try {
            super.onStart();
            startTDPage();
        } catch (Exception ex) {
        }
    }

    /**
     * 停止页面统计
     */
    protected void onStop() {
        // Same swallowing as onStart; an exception in super.onStop skips stopTDPage.
        try {
            super.onStop();
            stopTDPage();
        } catch (Exception ex) {
        }
    }

    /**
     * Uses the same page name as stopTDPage, so the start and end of the page view pair up.
     */
    private void startTDPage() {
        try {
            super.startTDPage(this, "MemberCentreActivity");
        } catch (Exception ex) {
        }
    }

    private void stopTDPage() {
        try {
            super.stopTDPage(this, "MemberCentreActivity");
        } catch (Exception ex) {
        }
    }

    /**
     * Forwards to the base logTd and writes any non-null exception message to logcat under
     * "tdLog".
     */
    private void logTd(String event, String eventText) {
        try {
            super.logTd(this, event, eventText);
        } catch (Exception ex) {
            if (ex.getMessage() != null)
                Log.d("tdLog", ex.getMessage());
        }
    }
}
