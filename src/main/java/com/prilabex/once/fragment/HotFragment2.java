/*
 * Shows a swipeable stack of cards built from a timeline fetched for the device's current
 * location, and opens a user's profile screen when a card is tapped. Loading happens once:
 * fillingPage runs from init or from setUserVisibleHint, whichever first sees both an inflated
 * view and a visible page, and mHasLoadedOnce blocks the other path. getData shows a loading
 * dialog, waits for a location fix, requests the timeline and turns each status into a
 * HotCardModel in hotCardModels, which HotCardAdapter reads by position. A tap chains getUserInfo
 * and loadData and passes both results as JSON extras to DataActivity. When loading fails or the
 * last card is swiped, the pager's card rect is cleared and the background image is shown.
 */
package com.prilabex.once.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.prilabex.once.R;
import com.prilabex.once.activity.data.DataActivity;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.FriendTimeLine;
import com.prilabex.once.common.FriendUserInfo;
import com.prilabex.once.common.HotCardModel;
import com.prilabex.once.common.LocationCallback;
import com.prilabex.once.common.NearbyItemInfo;
import com.prilabex.once.common.OnceBDLocation;
import com.prilabex.once.common.TimeLineAll;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;
import com.prilabex.once.view.GifView;
import com.prilabex.once.view.OnceViewPager;
import com.prilabex.once.view.ViewLoadingDialog;
import com.prilabex.once.view.cardview2.CardAdapter;
import com.prilabex.once.view.cardview2.CardView;
import com.prilabex.once.view.cardview2.CardViewUtils;
import com.tendcloud.tenddata.TCAgent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/*
 * 热点Fragment
 */
@SuppressLint("ValidFragment")
public class HotFragment2 extends Fragment implements   CardView.OnCardClickListener,
                                                        CardView.OnCardFlingListener {

    /**
     * Set in onAttach and cleared in onDetach; the asynchronous callbacks check it for null so
     * they stop once the fragment is detached.
     */
    private Activity mActivity;
    /**
     * Keeps fillingPage, and so the network load, to at most one run per fragment instance, even
     * after the view is rebuilt.
     */
    private boolean mHasLoadedOnce;
    /**
     * Last hint given to setUserVisibleHint; lets init start loading when the page became visible
     * before its view existed.
     */
    private boolean isVisibleToUser;
    private ImageView blurBackIV;
    private OnceViewPager onceViewPager;
    private HotCardAdapter cardAdapter;
    /**
     * Inflated layout cached across onCreateView calls so init runs only while it is null;
     * onDetach clears it so a later attach inflates again.
     */
    private View view;
    private UserInfo userInfo;
    private GifView gifView;
    private Dialog dialog;
    private CardView cardView;
    /**
     * True from inflation until the first global layout pass has reported the card bounds to the
     * pager.
     */
    private boolean measureSize;
    /**
     * Captured at inflation so loadData can read a dimension without going through mActivity.
     */
    private Resources resources;

    /**
     * Cards in the order the server returned them; indexes from CardView clicks and flings are
     * looked up here, and the adapter's count is this list's size.
     */
    private List<HotCardModel> hotCardModels = new ArrayList<>();
    /**
     * Profile items collected by loadData; onCardClick replaces it so statuses from an earlier tap
     * are not sent again.
     */
    List<NearbyItemInfo> infos = new ArrayList<>();
    /**
     * Created in the location callback of getData; onLike and getUserInfo call it, so they rely on
     * that callback having run.
     */
    DataService dataService;

    public HotFragment2() {

    }

    /**
     * Takes the pager that receives the card bounds and is told when no cards remain.
     */
    @SuppressLint("ValidFragment")
    public HotFragment2(OnceViewPager onceViewPager) {
        this.onceViewPager = onceViewPager;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A page the system recreates through the no-argument constructor finds its pager here.
        if (container instanceof OnceViewPager)
            onceViewPager = (OnceViewPager) container;
        // onCreateView can run again for the same instance; reusing the cached view keeps init and
        // its layout listener from being set up twice.
        if (view == null) {
            resources = mActivity.getResources();
            measureSize = true;
            view = inflater.inflate(R.layout.content_hot2, container, false);
            init(view);
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        // Covers the page becoming visible after its view was inflated; the reverse order is
        // handled at the end of init.
        if (isVisibleToUser && view != null && !mHasLoadedOnce) {
            mHasLoadedOnce = true;
            fillingPage();
        }
    }

    /**
     * Finds the views, registers this fragment as card click and fling listener, adds a bounds
     * report for the first layout and creates the adapter before any data is loaded.
     */
    private void init(View contentView) {
        gifView = (GifView) contentView.findViewById(R.id.gif_view);
        blurBackIV = (ImageView) contentView.findViewById(R.id.blur_back_iv);
        fillblurIV();
        cardView = (CardView) contentView.findViewById(R.id.hot_cv);
        cardView.setOnCardClickListener(this);
        cardView.setFlingListener(this);
        // Gap between stacked cards: 5 dp converted to pixels for this display's density.
        cardView.setItemSpace(CardViewUtils.convertDpToPixelInt(mActivity, 5));

        // 首次布局完成后把卡片区域传给 onceViewPager
        ViewTreeObserver vto = cardView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener stays registered, so this flag limits it to the first layout after
                // inflation. A card view at x=20, y=100 measuring 300 by 400 gives Rect(20, 100,
                // 320, 500).
                if (measureSize) {
                    measureSize = false;
                    int left = (int) cardView.getX();
                    int top = (int) cardView.getY();
                    int bottom = top + cardView.getMeasuredHeight();
                    int right = left + cardView.getMeasuredWidth();
                    Rect rect = new Rect(left, top, right, bottom);
                    if (onceViewPager != null) {
                        onceViewPager.setCarRect(rect);
                    }
                }
            }
        });

        cardAdapter = new HotCardAdapter(mActivity);
        // Covers setUserVisibleHint(true) having arrived before the view existed.
        if(isVisibleToUser && !mHasLoadedOnce) {
            mHasLoadedOnce = true;
            fillingPage();
        }
    }

    /**
     * Decodes the background as RGB_565, two bytes per pixel instead of four for ARGB_8888; any
     * decoding or stream error is swallowed and leaves the ImageView unchanged.
     */
    private void fillblurIV() {
        try {
            int blurid[] = {R.drawable.icon_meng_3};
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            opt.inPurgeable = true;
            opt.inInputShareable = true;
            InputStream is = mActivity.getResources().openRawResource(blurid[0]);
            blurBackIV.setImageBitmap(BitmapFactory.decodeStream(is, null, opt));
            is.close();
        } catch (Exception e) {
        }
    }

    /**
     * 填充页面
     */
    private void fillingPage() {
        // When Util.getNetWorkState returns 700 no request is made: the pager's card rect is
        // cleared and the background image is shown in place of cards.
        if (Util.getNetWorkState(mActivity) == 700) {
            onceViewPager.setCarRect(null);
            blurBackIV.setVisibility(View.VISIBLE);
        } else {
            getData();
        }
    }

    /**
     * Shows the dialog, waits for one location fix, then requests the timeline for its longitude
     * and latitude; the dialog is dismissed only in the timeline callback.
     */
    private void getData() {
        if(dialog == null) {
            dialog = new ViewLoadingDialog(mActivity);
        }
        dialog.show();
        OnceBDLocation bdLocation = new OnceBDLocation(mActivity.getApplicationContext());
        bdLocation.startLocation(0, new LocationCallback(){

            @Override
            public void location(final BDLocation locationData) {
                // After onDetach (the page was left) mActivity is null and nothing more is done.
                if(mActivity == null)
                    return;
                // Kept in the field because later likes and card taps reuse this service.
                dataService = new DataService(mActivity);
                dataService.hot(locationData.getLongitude(), locationData.getLatitude(), dataService.new ServiceCallback<TimeLineAll>() {
                    @Override
                    public void onFinished(TimeLineAll timeLineAll) {
                        super.onFinished(timeLineAll);
                        if(mActivity == null)
                            return;
                        // Error code 0 means success; a null result or any other code shows only
                        // the background.
                        if (null != timeLineAll && timeLineAll.getErrCode() == 0) {

                            List<FriendTimeLine> hotInfo = new ArrayList<>();
                            if (timeLineAll.getStatusesList() != null && timeLineAll.getStatusesList().size() > 0)
                                hotInfo.addAll(timeLineAll.getStatusesList());

                            if (hotInfo.size() > 0) {
                                for (int i = 0; i < hotInfo.size(); i++) {
                                    // One card per status, appended in server order, so card index
                                    // i corresponds to status i.
                                    HotCardModel cardModel = new HotCardModel(mActivity, hotInfo.get(i));
                                    hotCardModels.add(cardModel);
                                }
                            }else{
                                onceViewPager.setCarRect(null);
                                blurBackIV.setVisibility(View.VISIBLE);
                            }
                            // The adapter's getCount reads hotCardModels itself, so the cards
                            // shown follow that list.
                            cardAdapter.addAll(hotCardModels);
                            cardView.setAdapter(cardAdapter);
                        } else {
                            onceViewPager.setCarRect(null);
                            blurBackIV.setVisibility(View.VISIBLE);
                        }
                        // Reached on every path of this callback, so the dialog closes whether or
                        // not cards arrived.
                        if(dialog != null && dialog.isShowing())
                            dialog.dismiss();
                    }
                });
            }
        });
    }

    @Override
    public void onCardClick(View view, int index) {
        if(gifView != null)
            gifView.setVisibility(View.GONE);
        // Fresh list for this tap; loadData fills it before DataActivity is started.
        infos = new ArrayList<>();
        if(dialog == null)
            dialog = new ViewLoadingDialog(mActivity);
        dialog.show();
        if(index < hotCardModels.size()) {
            getUserInfo(hotCardModels.get(index).getFriendTimeLine().getUserId());
        }else{
            cardView.removeAllViews();
        }
    }

    /**
     * Right-swipe handler: plays the like animation for 750 ms and sends a praise for the card's
     * status, all skipped once the fragment is detached.
     */
    @Override
    public void onLike(View view, int index) {
        if (mActivity != null) {
            if(index >= hotCardModels.size()){
                cardView.removeAllViews();
                return;
            }
            // With three cards, swiping index 2 empties the stack, so the pager's card rect is
            // cleared and the background shows.
            if(index == hotCardModels.size()-1) {
                onceViewPager.setCarRect(null);
                blurBackIV.setVisibility(View.VISIBLE);
            }
            if (gifView.getVisibility() == View.GONE)
                gifView.setVisibility(View.VISIBLE);
            gifView.setMovieResource(R.raw.like_3);
            // The Handler is created on the UI thread, so the animation is hidden there 750 ms
            // later; a runnable from an earlier swipe can hide a newer animation sooner.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    gifView.setVisibility(View.GONE);
                }
            }, 750);
            // Only success is logged; the card has already left the stack whatever the server
            // answers.
            dataService.praise(hotCardModels.get(index).getFriendTimeLine().getStatusesId(), dataService.new ServiceCallback<DataService.ResponseError>(){
                @Override
                public void onFinished(DataService.ResponseError error) {
                    super.onFinished(error);
                    if(error.getErrCode() == 0){
                        Log.i("once", "praise success");
                    }
                }
            });
        }
    }

    /**
     * Left-swipe handler: the same empty-stack and animation steps as onLike, with the dislike
     * animation and no server request.
     */
    @Override
    public void onDislike(View view, int index) {
        if(index >= hotCardModels.size()){
            cardView.removeAllViews();
            return;
        }
        if(index == hotCardModels.size()-1) {
            onceViewPager.setCarRect(null);
            blurBackIV.setVisibility(View.VISIBLE);
        }
        if (gifView.getVisibility() == View.GONE)
            gifView.setVisibility(View.VISIBLE);
        gifView.setMovieResource(R.raw.dislike_3);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                gifView.setVisibility(View.GONE);
            }
        }, 750);
    }

    /**
     * Inner class so it reads the fragment's hotCardModels directly; its count and contents follow
     * that list.
     */
    public class HotCardAdapter extends CardAdapter<HotCardModel> {

        private LayoutInflater inflater;

        public HotCardAdapter(Context context) {
            super(context);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return hotCardModels.size();
        }

        @Override
        protected View getCardView(final int position, View convertView, ViewGroup parent) {
            // A recycled card view is rebound in place; only a missing one is inflated.
            if (null == convertView)
                convertView = inflater.inflate(R.layout.view_card_inner, parent,
                        false);
            ((SimpleDraweeView) convertView.findViewById(R.id.image))
                    .setImageURI(Uri.parse(hotCardModels.get(position).getImageUrl()));
            ((SimpleDraweeView) convertView.findViewById(R.id.user_icon_sdv))
                    .setImageURI(Uri.parse(hotCardModels.get(position).getIconUrl()));

            ((TextView) convertView.findViewById(R.id.user_nickname_tv))
                    .setText(hotCardModels.get(position).getNickName());
            ((TextView) convertView.findViewById(R.id.last_active_time_tv))
                    .setText(hotCardModels.get(position).getLateActiveTime());
            ((TextView) convertView.findViewById(R.id.favorable_num_tv))
                    .setText(hotCardModels.get(position).getPraise());
            ((TextView) convertView.findViewById(R.id.hot_statuses_tv))
                    .setText("" + hotCardModels.get(position).getFriendTimeLine().getStatusesId());

            return convertView;
        }
    }

    /**
     * First step after a tap: fetches the profile for the user id, sent as a string; loadData then
     * uses the profile's id and status total.
     */
    private void getUserInfo(int userId) {
        dataService.getFriendInfo(userId + "", dataService.new ServiceCallback<FriendUserInfo>(){
            /**
             * 请求结束时最后调用此方法
             *
             * @param friendUserData
             */
            @Override
            public void onFinished(FriendUserInfo friendUserData) {
                super.onFinished(friendUserData);
                // Stored in the field because loadData and the DataActivity extra both read it.
                userInfo = friendUserData.getUserInfo();
                // Once the page is left (mActivity is null) nothing opens; a failed request only
                // dismisses the dialog.
                if(mActivity == null)
                    return;
                if(userInfo == null) {
                    dialog.dismiss();
                    return;
                }
                loadData();
            }
        });
    }

    /**
     * Requests the user's statuses with 0 and the user's status total as range arguments, converts
     * each into a NearbyItemInfo, then starts DataActivity.
     */
    private void loadData(){
        dataService.getFriendTimeLine(userInfo.getUserId(),0,userInfo.getStatusesTotal(),dataService.new ServiceCallback<TimeLineAll>(){
            @Override
            public void onFinished(TimeLineAll friendTimeLineData) {
                super.onFinished(friendTimeLineData);
                if(mActivity == null)
                    return;
                if(friendTimeLineData.getErrCode() != 0) {
                    dialog.dismiss();
                    return;
                }
                // A null list counts as zero, so DataActivity still opens, with an empty dynamic
                // list.
                int count = friendTimeLineData.getStatusesList() == null ? 0 : friendTimeLineData.getStatusesList().size();
                if(count != 0) {

                    int img_w = 0;
                    try {
                        if (resources != null) {
                            // Width requested for each image: the x284 dimension when it resolves,
                            // else set inside the loop from the first status whose width divided
                            // by three is non-zero, e.g. 900 gives 300, and kept for the statuses
                            // after it.
                            img_w = (int) resources.getDimension(R.dimen.x284);
                        }
                    } catch (Exception ex) {

                    }

                    for (int index = 0; index < count; index++) {
                        FriendTimeLine friendTimeLine = friendTimeLineData.getStatusesList().get(index);
                        NearbyItemInfo itemInfo = new NearbyItemInfo();
                        itemInfo.setUserId(friendTimeLine.getUserId());
                        if (img_w == 0) {
                            img_w = friendTimeLine.getImgWidth() / 3;
                        }
                        // A positive width adds a resize query for that width to the image key
                        // URL; otherwise the plain key URL is used.
                        if (img_w > 0) {
                            itemInfo.setImageUrl("http://cdn.imagehost.example/" + friendTimeLine.getImgKey() + "?imageView2/2/w/" + img_w);
                        } else {
                            itemInfo.setImageUrl("http://cdn.imagehost.example/" + friendTimeLine.getImgKey());
                        }

                        // No icon URL is carried over from the status.
                        itemInfo.setIconUrl("");
                        itemInfo.setTalk(friendTimeLine.getContent());
                        itemInfo.setFavorable(friendTimeLine.getPraiseCount() + "");
                        itemInfo.setCreateTime(friendTimeLine.getCreateTime());
                        itemInfo.setShareCount(friendTimeLine.getShareCount() + "");
                        itemInfo.setStatusesId(friendTimeLine.getStatusesId());
                        itemInfo.setIsPraise(friendTimeLine.isPraise());
                        infos.add(itemInfo);
                    }
                }
                if(dialog != null && dialog.isShowing())
                    dialog.dismiss();
                // The profile and the status items travel as JSON strings under the keys info and
                // dynamic.
                Intent intent = new Intent(mActivity, DataActivity.class);
                intent.putExtra("info",new Gson().toJson(userInfo));
                intent.putExtra("dynamic",new Gson().toJson(infos));
                startActivity(intent);
            }
        });
    }

    /**
     * Removes the cached view from its parent so a later onCreateView can return the same view
     * into a new container; any error is sent as an analytics event instead of being thrown.
     */
    @Override
    public void onDestroyView() {
        try{
            super.onDestroyView();
            if(view != null){
                ViewParent parent = view.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(view);
                }
            }
        }catch (Exception ex){
            if(ex.getMessage() != null)
                logTd("onDestroyView","exception:" + ex.getMessage());
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("once", "hot onAttach:" + activity.toString());
        this.mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Recycles the background bitmap and drops the cached view so a later attach inflates and
        // initializes again.
        releaseImageViewResouce(blurBackIV);
        view = null;
        mActivity = null;
    }

    /**
     * Frees a BitmapDrawable's pixel memory at once; a recycled bitmap cannot be drawn, so the
     * ImageView must not be shown again afterwards.
     */
    public void releaseImageViewResouce(ImageView imageView) {
        if (imageView == null) return;
        try {
            Drawable drawable = imageView.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sends an analytics event with a label; any failure, including getActivity() returning null,
     * is only logged.
     */
    private void logTd(String eventid, String lable){
        try{
            TCAgent.onEvent(getActivity().getApplicationContext(), eventid, lable);
        }catch (Exception e){
            if(e.getMessage() != null)
                Log.d("tdLog",e.getMessage());
        }
    }
}
