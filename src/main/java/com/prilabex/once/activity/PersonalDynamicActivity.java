/*
 * Shows one user's posts, passed in as JSON, in a list where the viewer can like, share, and
 * either delete (their own posts) or report (anyone else's) each one. Every row action goes
 * through DynamicOnClickListener, which reads and updates the shared infos list and refreshes the
 * single adapter. Sharing stores the chosen row both in shareItem and in persionalShareIUiListener
 * before the share popup opens. Results come back three ways: an "action.weixin.share" broadcast,
 * a Weibo response through onNewIntent, or a Tencent result through onActivityResult. A confirmed
 * delete removes the post locally and rebroadcasts the remaining list as "action.timeline.delete".
 */
package com.prilabex.once.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prilabex.once.R;
import com.prilabex.once.activity.me.OnceBaseActivity;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.NearbyItemInfo;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;
import com.prilabex.once.common.ViewClickAnimation;
import com.prilabex.once.view.SharePopupWindow;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.List;

/**
 * 个人动态
 *
 */
public class PersonalDynamicActivity extends OnceBaseActivity implements View.OnClickListener{
    private ImageView backViewIV;
    private TextView nickNameTV;
    private ListView personalDynamicLV;
    List<NearbyItemInfo> infos;
    DynamicAdapter adapter;
    private UserInfo userInfo;
    private SharePopupWindow popupWindow;
    /**
     * Row index of the post being shared, read later by the broadcast receiver; it holds only the
     * most recent share tap.
     */
    private int shareItem;
    private DataService dataService;
    /**
     * True when the list belongs to the signed-in user; it makes each row show delete instead of
     * report and picks the branch in operate.
     */
    private boolean isMyself;
    private IWeiboShareAPI iWeiboShareAPI;
    /**
     * One listener is reused for every Qzone share, so its index is overwritten on each share tap.
     */
    PersionalShareIUiListener persionalShareIUiListener;
    /**
     * Row to scroll to on open; it defaults to 0, the top of the list.
     */
    int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras must be present: the adapter, init and every action dereference infos and
        // userInfo without a null check.
        infos = new Gson().fromJson(getIntent().getStringExtra("info"), new TypeToken<List<NearbyItemInfo>>() {
        }.getType());
        userInfo = new Gson().fromJson(getIntent().getStringExtra("user"), UserInfo.class);
        position = getIntent().getIntExtra("position", 0);
        setContentView(R.layout.activity_persional_dynamic);
        init();
        // The Weibo API is created after init, but it is only used later, by weiboShare and
        // onNewIntent.
        iWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        iWeiboShareAPI.registerApp();
    }

    private void init() {
        // Registers the share receiver, builds the header and binds the list; it must run after
        // the intent extras are parsed.
        logTd("init", "init");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.weixin.share");
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(shareReceiver, intentFilter);
        dataService = new DataService(this);
        isMyself=Util.getUserId(this)==userInfo.getUserId();
        persionalShareIUiListener = new PersionalShareIUiListener();
        backViewIV = (ImageView) findViewById(R.id.back_view_iv);
        backViewIV.setOnClickListener(this);
        nickNameTV = (TextView) findViewById(R.id.nick_name_tv);
        nickNameTV.setText(userInfo.getNickName());
        personalDynamicLV = (ListView) findViewById(R.id.personal_dynamic_lv);
        // A cache colour hint of 0 makes the list draw its scroll cache transparently over the
        // background.
        personalDynamicLV.setCacheColorHint(0);
        adapter = new DynamicAdapter(this, infos);
        personalDynamicLV.setAdapter(adapter);
        // Jumps to the post the user tapped on the previous screen.
        personalDynamicLV.setSelection(position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_view_iv:
                PersonalDynamicActivity.this.finish();
                break;
        }
    }

    /**
     * Caches one row's child views; it is stored as the row's tag so a recycled row skips the
     * findViewById calls.
     */
    public class DynamicViewHolder {
        SimpleDraweeView persionalDynamicSDV;
        TextView dynamicTV;
        SimpleDraweeView iconSDV;
        TextView nickNameTV;
        TextView dynamicTimeTV;
        LinearLayout praiseLL;
        TextView praiseNumTV;
        LinearLayout dynamicOperatingLL;
        TextView dynamicOperatingTV;
        LinearLayout shareLL;

        public DynamicViewHolder(View view) {
            persionalDynamicSDV = (SimpleDraweeView) view.findViewById(R.id.persional_dynamic_sdv);
            dynamicTV = (TextView) view.findViewById(R.id.persional_dynamic_tv);
            iconSDV = (SimpleDraweeView) view.findViewById(R.id.icon_sdv);
            nickNameTV = (TextView) view.findViewById(R.id.nick_name_tv);
            dynamicTimeTV = (TextView) view.findViewById(R.id.dynamic_time_tv);
            praiseLL = (LinearLayout) view.findViewById(R.id.praise_ll);
            praiseNumTV = (TextView) view.findViewById(R.id.praise_num_tv);
            dynamicOperatingLL = (LinearLayout) view.findViewById(R.id.dynamic_operating_ll);
            dynamicOperatingTV = (TextView) view.findViewById(R.id.dynamic_operating_tv);
            shareLL = (LinearLayout) view.findViewById(R.id.share_ll);
        }
    }

    /**
     * Binds each post to a row; every row shows the same avatar and nickname, because all posts
     * belong to userInfo.
     */
    public class DynamicAdapter extends BaseAdapter {
        List<NearbyItemInfo> list;
        LayoutInflater inflater;
        String report;
        String delete;
        private int img_w = 0;
        private int width = 0;

        public DynamicAdapter(Context context, List<NearbyItemInfo> list) {
            this.list = list;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            report = context.getResources().getString(R.string.once_nearby_persional_dynamic_report_text);
            delete = context.getResources().getString(R.string.once_nearby_persional_dynamic_delete_text);
            // If the dimension lookup or the display metrics fail, width is reset to 0, which
            // turns off the width suffix in getView; img_w may already be set by then.
            try {
                // getDimension returns pixels as a float, and the cast truncates them.
                img_w = (int) context.getResources().getDimension(R.dimen.x31);
                DisplayMetrics dm = new DisplayMetrics();
                // Uses the outer activity's window, not the passed context, to read the screen
                // width.
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                width = dm.widthPixels;
            } catch (Exception e) {
                width = 0;
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DynamicViewHolder holder;
            // Inflates and tags a holder only for new rows; recycled rows reuse the holder from
            // their tag.
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.dynamic_pesional_view_item, null);
                holder = new DynamicViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (DynamicViewHolder) convertView.getTag();
            }
            String path=list.get(position).getImageUrl();
            // Adds a width-resize query unless the URL already has one: with width 1080, "a.jpg"
            // becomes "a.jpg?imageView2/2/w/1080".
            if(width>0&&path.indexOf("imageView2")<0){
                path=path+"?imageView2/2/w/"+width;
            }
            holder.persionalDynamicSDV.setImageURI(Uri.parse(path));
            holder.dynamicTV.setText(list.get(position).getTalk());
            holder.dynamicTimeTV.setText(list.get(position).getCreateTime());
            // Fresh listeners are made on each bind so that a recycled row acts on its current
            // position, not the one it was first built for.
            holder.praiseLL.setOnClickListener(new DynamicOnClickListener(position));
            holder.praiseNumTV.setText(list.get(position).getFavorable());
            holder.dynamicOperatingLL.setOnClickListener(new DynamicOnClickListener(position));
            holder.dynamicOperatingTV.setText(isMyself?delete:report);
            holder.shareLL.setOnClickListener(new DynamicOnClickListener(position));
            // The avatar URL is the CDN prefix plus the user's head image key, resized to img_w
            // pixels wide.
            holder.iconSDV.setImageURI(Uri.parse("http://cdn.app.example/"+userInfo.getHeadImgKey()+"?imageView2/2/w/"+img_w));
            holder.nickNameTV.setText(userInfo.getNickName());
            return convertView;
        }
    }

    /**
     * Holds the row position captured at bind time and routes a click to like, delete/report or
     * share by the clicked view's id.
     */
    public class DynamicOnClickListener implements View.OnClickListener {
        int position = -1;

        public DynamicOnClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.praise_ll:
                    ViewClickAnimation.playClickAnimation(v);
                    praise(position);
                    break;
                case R.id.dynamic_operating_ll:
                    operate(position);
                    break;
                case R.id.share_ll:
                    share(position);
                    break;
            }
        }

        // 分享面板，分享结果按此行计数
        private void share(int position) {
            // Both stores are needed: the broadcast path reads shareItem, and the Qzone path reads
            // the listener's index.
            setShareItem(position);
            persionalShareIUiListener.setIndex(position);
            // A new popup is built for each tap and given the post's id and image URL.
            popupWindow = new SharePopupWindow(PersonalDynamicActivity.this, persionalShareIUiListener,
                    infos.get(position).getStatusesId(), infos.get(position).getImageUrl());
            popupWindow.showAtLocation(personalDynamicLV, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }

        /**
         * Own posts ask for confirmation and then delete; for anyone else's post it opens the
         * report screen with the post id.
         */
        private void operate(final int position) {
            if (isMyself) {
                // The row's item is kept: another delete may shift the list before this one is
                // confirmed or answered.
                final NearbyItemInfo item = infos.get(position);
                Resources resources=getResources();
                AlertDialog.Builder builder=new AlertDialog.Builder(PersonalDynamicActivity.this);
                builder.setTitle(resources.getString(R.string.once_dynamic_delete_title_text));
                builder.setMessage(resources.getString(R.string.once_dynamic_delete_text));
                // The cancel handler is empty; the dialog simply closes and nothing changes.
                builder.setNegativeButton(resources.getText(R.string.once_share_cancle_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton(resources.getString(R.string.once_sure_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The local list changes only after the server returns error code 0; on
                        // any other code the post stays.
                        dataService.delete(item.getStatusesId(), dataService.new ServiceCallback<DataService.ResponseError>(){
                            @Override
                            public void onFinished(DataService.ResponseError responseError) {
                                super.onFinished(responseError);
                                if (responseError.getErrCode() == 0) {
                                    // Removes the post by object, not by index, so it still finds
                                    // the right entry if the list has shifted.
                                    infos.remove(item);
                                    adapter.notifyDataSetChanged();
                                    Intent intent=new Intent();
                                    intent.setAction("action.timeline.delete");
                                    // The broadcast carries the whole remaining list as JSON, not
                                    // just the deleted id.
                                    intent.putExtra("dynamic", new Gson().toJson(infos));
                                    sendBroadcast(intent);
                                }
                            }
                        });
                    }
                });
                builder.create().show();
            } else {
                Intent intent = new Intent(PersonalDynamicActivity.this, DynamicReportActivity.class);
                intent.putExtra("statusesId", infos.get(position).getStatusesId());
                startActivity(intent);
            }
        }

        /**
         * Sends the like toggle to the server and flips the local state straight away. A server
         * error is only ignored, not rolled back.
         */
        private void praise(int position) {
            logTd("praise", "praise");
            dataService.praise(infos.get(position).getStatusesId(), dataService.new ServiceCallback<DataService.ResponseError>() {
                @Override
                public void onFinished(DataService.ResponseError responseError) {
                    super.onFinished(responseError);
                    if (responseError.getErrCode() == 0) {
                        Log.i("once", "setting success");
                        logTd("praise", "setting success");
                    }
                }
            });
            // Toggles locally, for example an unliked post with favorable "5" becomes liked with
            // "6". A non-numeric count makes Integer.parseInt throw.
            if (infos.get(position).isPraise()) {
                infos.get(position).setIsPraise(false);
                infos.get(position).setFavorable(String.valueOf(Integer.parseInt(infos.get(position).getFavorable()) - 1));
            } else {
                infos.get(position).setIsPraise(true);
                infos.get(position).setFavorable(String.valueOf(Integer.parseInt(infos.get(position).getFavorable()) + 1));
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles share results sent as broadcasts. The "weibo_share" extra starts a Weibo post; any
     * other result counts a share for the stored shareItem row.
     */
    private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action.weixin.share".equals(intent.getAction())) {
                int item = getShareItem();
                if ("weibo_share".equals(intent.getStringExtra("share"))) {
                    // The Weibo branch does not increment the share count here.
                    weiboShare();
                } else {
                    shared(item);
                }
            }
        }
    };

    /**
     * Posts only the app's bundled icon image, not the post's photo, and only if the Weibo app is
     * installed; otherwise it shows a toast.
     */
    private void weiboShare() {
        logTd("weiboShare", "weiboShare");
        if (iWeiboShareAPI.isWeiboAppInstalled()) {
            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            ImageObject mImageObject = new ImageObject();
            mImageObject.setImageObject(BitmapFactory.decodeResource(getResources(), R.drawable.q_icon));
            weiboMessage.imageObject = mImageObject;
            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            // The current time in milliseconds serves as the request's transaction id.
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.multiMessage = weiboMessage;
            iWeiboShareAPI.sendRequest(this, request);
        } else {
            Toast.makeText(PersonalDynamicActivity.this, getResources().getString(R.string.once_share_weibo_not_install_text), Toast.LENGTH_SHORT).show();
            logTd("weiboShare", "weibo not install");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Weibo returns its share result through a new intent; this handler logs success whatever
        // the response holds.
        iWeiboShareAPI.handleWeiboResponse(intent, new IWeiboHandler.Response() {
            @Override
            public void onResponse(BaseResponse baseResponse) {
                Log.i("once", "setting success");
                logTd("onNewIntent", "setting success");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(shareReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Qzone share request code
        if (requestCode == 10104) {
            // Passes the result to the Tencent SDK, which reports it through
            // persionalShareIUiListener's callbacks.
            Tencent.onActivityResultData(requestCode, resultCode, data, persionalShareIUiListener);
        }
    }

    public int getShareItem() {
        return shareItem;
    }

    public void setShareItem(int shareItem) {
        this.shareItem = shareItem;
    }

    /**
     * Adds one to the post's share count locally (for example "3" becomes "4"), then tells the
     * server; the local count is kept whatever the server answers.
     */
    public void shared(final int index) {
        logTd("shared", "shared");
        infos.get(index).setShareCount(String.valueOf(Integer.parseInt(infos.get(index).getShareCount()) + 1));
        dataService.share(infos.get(index).getStatusesId(), dataService.new ServiceCallback<DataService.ResponseError>(){
            @Override
            public void onFinished(DataService.ResponseError responseError) {
                super.onFinished(responseError);
                if (responseError.getErrCode() == 0) {
                    Log.i("once", "setting success");
                    logTd("shared", "shared success");
                }
            }
        });
        adapter.notifyDataSetChanged();
    }

    /**
     * Receives Qzone share outcomes; only onComplete counts a share, and it uses the index set by
     * share().
     */
    public class PersionalShareIUiListener implements IUiListener {
        /**
         * It stays -1 until share() sets it; a completion arriving before that would call
         * infos.get(-1) and throw.
         */
        private int index = -1;

        public void setIndex(int index) {
            this.index = index;
        }

        @Override
        public void onComplete(Object o) {
            shared(index);
        }

        @Override
        public void onError(UiError uiError) {
            Log.e("once", "Qzone share failed");
            logTd("PersionalShareIUiListener", "Qzone share failed");
        }

        @Override
        public void onCancel() {
            Log.d("once", "Qzone share cancle");
            logTd("PersionalShareIUiListener", "Qzone share cancle");
        }
    }
    // ---------------------TD统计----------------------------------
    @Override
    protected void onStart() {
        // Any exception from the lifecycle call or from page tracking is discarded, so tracking
        // failures cannot stop the activity.
        try {
            super.onStart();
            startTDPage();
        } catch (Exception e) {
        }
    }
    @Override
    protected void onStop() {
        try {
            super.onStop();
            stopTDPage();
        } catch (Exception e) {
        }
    }
    private void startTDPage() {
        try {
            super.startTDPage(this, "PersonalDynamicActivity");
        } catch (Exception e) {
        }
    }
    private void stopTDPage() {
        try {
            super.stopTDPage(this, "PersonalDynamicActivity");
        } catch (Exception e) {
        }
    }
    /**
     * Sends an analytics event; on failure it logs the exception message only when the message is
     * not null.
     */
    private void logTd(String eventid, String label) {
        try {
            super.logTd(this, eventid, label);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.d("tdLog", e.getMessage());
            }
        }
    }
}
