/*
 * Lets the user write a mood text, attach one picture, publish both as a post and optionally share
 * that post to the WeChat timeline. A publish tap checks both inputs, fetches an upload token over
 * HTTP, uploads a resized JPEG of the picked bitmap under a random UUID key, reads the device
 * location, and then sends the key, text and coordinates through DataService. If sharing is on,
 * the returned status id is kept in sid and a WeChat request is sent; the result comes back as a
 * broadcast that either reports the share through shared() or simply closes the screen. Each
 * successful ending broadcasts a refresh action, sets RESULT_OK and finishes. The picture comes
 * back from IssuePhotoActivity and is decoded with downsampling to fit the preview view.
 */
package com.prilabex.once.activity.issue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.prilabex.once.R;
import com.prilabex.once.activity.me.OnceBaseActivity;
import com.prilabex.once.common.BaseHttpClient;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.IssueInfoResult;
import com.prilabex.once.common.LocationCallback;
import com.prilabex.once.common.OnceBDLocation;
import com.prilabex.once.common.Util;
import com.prilabex.once.view.ViewLoadingDialog;
import com.qiniu.android.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class IssueActivity extends OnceBaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private LinearLayout backLL;
    private LinearLayout okLL;
    private TextView imageChooseTV;
    private ImageView choosedImageIV;
    private UploadManager uploadManager;
    /**
     * Path of the last gallery pick, taken from the "data" extra in onActivityResult.
     */
    private String url = "";
    private EditText moodED;
    private Dialog dialog;
    /**
     * JPEG bytes that resizeImage produces inside the token callback, just before the upload
     * starts.
     */
    private byte[] bytes;
    private CheckBox weixinShareCB;
    /**
     * Starts true and changes only in onCheckedChanged. After a successful post it decides between
     * sharing to WeChat and finishing at once.
     */
    private boolean share = true;
    /**
     * Null until a picture is picked. issue() refuses to publish while it is null. It is the
     * source for the upload bytes and for the WeChat thumbnail.
     */
    private Bitmap uploadBitmap;
    /**
     * Upper bounds used by resizeImage: tall images are capped at IMG_H and wide images at IMG_W.
     */
    private final float IMG_H = 1280.0f;
    private final float IMG_W = 720.0f;
    private IWXAPI iwxapi;
    /**
     * Status id of the new post, saved before the WeChat request so shared() can report it when
     * the broadcast arrives later.
     */
    private int sid;
    /**
     * Handles the result of a WeChat share sent back as "action.weixin.share". Both branches end
     * by closing the screen: a true "shared" extra goes through shared(), which finishes once the
     * server call returns, and anything else finishes here.
     */
    private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action.weixin.share".equals(intent.getAction())) {
                boolean shared = intent.getBooleanExtra("shared", false);
                if (shared) {
                    shared();
                } else {
                    refreshUserCenter();
                    IssueActivity.this.setResult(RESULT_OK);
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue);
        init();
    }

    private void init() {
        logTd("init", "init");
        /** 注册当分享给微信时返回app的广播接收器 */
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.weixin.share");
        registerReceiver(shareReceiver, intentFilter);

        backLL = (LinearLayout) findViewById(R.id.back_issue_ll);
        okLL = (LinearLayout) findViewById(R.id.issue_ll);
        backLL.setOnClickListener(this);
        okLL.setOnClickListener(this);
        imageChooseTV = (TextView) findViewById(R.id.image_choose_tv);
        imageChooseTV.setOnClickListener(this);
        choosedImageIV = (ImageView) findViewById(R.id.choosed_image_iv);
        choosedImageIV.setOnClickListener(this);
        moodED = (EditText) findViewById(R.id.mood_et);
        weixinShareCB = (CheckBox) findViewById(R.id.weixin_share_cb);
        weixinShareCB.setOnCheckedChangeListener(this);

        // 初始化七牛云图片服务器参数
        initQiniu();
    }

    private void initQiniu() {
        logTd("initQiniu", "initQiniu");
        // Upload settings: a chunk size of 512 KB, a put threshold of 1 MB, connect and response
        // timeouts of 15 and 90, and zone0.
        Configuration config = new Configuration.Builder().chunkSize(512 * 1024)
                .putThreshhold(1024 * 1024).connectTimeout(15).responseTimeout(90)
                .zone(Zone.zone0).build();
        uploadManager = new UploadManager(config);
    }

    // 处理返回、发表和选图的点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_issue_ll:
                finish();
                break;
            case R.id.issue_ll:
                issue();
                break;
            case R.id.image_choose_tv:
                photoChoose();
                break;
            // Tapping the preview opens the same chooser, so a new pick replaces the current
            // picture.
            case R.id.choosed_image_iv:
                photoChoose();
                break;
        }
    }

    private void issue() {
        logTd("issue", "issue");
        // Only an exactly empty text is rejected. Whitespace-only text passes this check.
        if ("".equals(moodED.getText().toString())) {
            Toast.makeText(IssueActivity.this,
                    getResources().getString(R.string.issue_mood_no_text), Toast.LENGTH_SHORT).show();
        } else if (uploadBitmap == null) {
            Toast.makeText(IssueActivity.this,
                    getResources().getString(R.string.issue_mood_no_picture_text), Toast.LENGTH_SHORT)
                    .show();
        } else {
            // The loading dialog opened here is closed by issueFailed, by the final DataService
            // callback, or by onStop.
            hideSoftKeyBoard(okLL);
            dialog = new ViewLoadingDialog(IssueActivity.this);
            dialog.show();
            // 请求七牛云上传发表动态图片所需的token
            BaseHttpClient client = new BaseHttpClient(new BaseHttpClient.HttpCallBack() {

                @Override
                public void callBack(String result) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        // errCode 0 means a token was issued. Any other code goes to issueFailed,
                        // and no upload is attempted.
                        if (jo.getInt("errCode") == 0) {
                            Map<String, String> params = new HashMap<String, String>();
                            // Custom parameter sent along with the upload through UploadOptions.
                            params.put("x:imageType", "1");
                            // 获得图片随机名
                            String issueName = UUID.randomUUID().toString();
                            // 上传图片
                            bytes = resizeImage(uploadBitmap);
                            uploadManager.put(bytes, issueName, jo.getString("token"),
                                    new UpCompletionHandler() {

                                        @Override
                                        public void complete(final String key, ResponseInfo info,
                                                             JSONObject response) {
                                            // Location is requested only after a successful
                                            // upload. The key parameter is final so the nested
                                            // callbacks can use it.
                                            if (info.isOK()) {
                                                OnceBDLocation locate = new OnceBDLocation(
                                                        getApplicationContext());
                                                locate.startLocation(0, new LocationCallback() {
                                                    public void location(BDLocation location) {
                                                        DataService service = new DataService(IssueActivity.this);
                                                        // The mood text is read at this point, not when
                                                        // publish was tapped, so edits made during the
                                                        // upload are what gets posted.
                                                        service.issue(key, moodED.getText().toString(),
                                                                location.getLatitude(), location.getLongitude(),
                                                                service.new ServiceCallback<IssueInfoResult>() {
                                                                    @Override
                                                                    public void onFinished(
                                                                            IssueInfoResult result) {
                                                                        super.onFinished(result);
                                                                        // The dialog is closed before branching, so it is
                                                                        // gone in the share, finish and error cases alike.
                                                                        if (dialog != null && dialog.isShowing()) {
                                                                            dialog.dismiss();
                                                                        }
                                                                        if (result.getErrCode() == 0) {
                                                                            if(share){
                                                                                // sid must be set before the share request because
                                                                                // the broadcast handler later calls shared(), which
                                                                                // reads it.
                                                                                sid = result.getStatusedInfo().getStatusesId();
                                                                                // 通过WXAPIFactory工厂，获取IWXAPI的实例
                                                                                regToWx();
                                                                                wxShare(result.getStatusedInfo().getStatusesId());
                                                                            } else {
                                                                                refreshUserCenter();
                                                                                setResult(RESULT_OK);
                                                                                finish();
                                                                            }
                                                                        } else {
                                                                            // A server error keeps the screen open with the text
                                                                            // and picture intact, so the user can publish again.
                                                                            Toast.makeText(
                                                                                    IssueActivity.this,
                                                                                    getResources().getString(
                                                                                            R.string.once_error_happen),
                                                                                    Toast.LENGTH_SHORT).show();
                                                                            logTd("issue","failure:" + result.getErrMsg());
                                                                        }
                                                                    }
                                                                });
                                                    }
                                                });

                                            } else {
                                                Log.e("once", "issue iamge upload failed");
                                                logTd("issue", "failure:issue iamge upload failed");
                                                issueFailed();
                                            }
                                        }
                                    }, new UploadOptions(params, null, false, null, null));
                        } else {
                            Log.e("once", "token get failed");
                            logTd("issue", "failure:token get failed");
                            issueFailed();
                        }
                    } catch (Exception e) {
                        if(e.getMessage() != null){
                            logTd("issue", "exception:" + e.getMessage());
                        }
                        issueFailed();
                    }

                }
            });
            // The current access token is passed as a query parameter of the token request.
            client.exec("https://api.sample-app.example/v12/common/qiniu_token"
                    + "?access-token=" + Util.getAccessToken(this));
        }

    }

    // 发表失败：关闭loading并提示
    private void issueFailed() {
        // The dialog may already be gone, for example after onStop, so it is dismissed only while
        // it is showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        Toast.makeText(IssueActivity.this, getResources().getString(R.string.once_error_happen),
                Toast.LENGTH_SHORT).show();
    }

    // 将appId注册到微信
    private void regToWx() {
        // A new API instance is created and registered for every share. wxShare uses the instance
        // held in iwxapi.
        iwxapi = WXAPIFactory.createWXAPI(this,
                "YOUR_WECHAT_APP_ID", true);
        iwxapi.registerApp("YOUR_WECHAT_APP_ID");
    }

    // 调用微信分享
    private void wxShare(int statusesId) {
        try {
            WXWebpageObject webpage = new WXWebpageObject();
            // The shared link carries the status id, so it points at this specific post.
            webpage.webpageUrl = "http://sample-app.example/share.html?sid=" + statusesId;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = "ONCE";
            msg.description = getResources().getString(R.string.once_share_wx_title);
            // The thumbnail is always 120x120, so a non-square picture is stretched to fit.
            Bitmap thumb = Bitmap.createScaledBitmap(uploadBitmap, 120, 120, true);
            msg.setThumbImage(thumb);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Transaction tag on the request. WXSceneTimeline sends the post to the timeline
            // rather than to a single chat.
            req.transaction = "weixin_share";
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            iwxapi.sendReq(req);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                logTd("issue", "exception:" + e.getMessage());
            }
        }

    }

    // 调用微信分享成功的回调函数
    public void shared() {
        logTd("shared","shared");
        // Reports the share for sid. The screen refreshes and finishes whatever errCode the server
        // returns; only success is logged.
        DataService service = new DataService(this);
        service.share(sid,
                service.new ServiceCallback<DataService.ResponseError>() {
                    @Override
                    public void onFinished(DataService.ResponseError result) {
                        super.onFinished(result);
                        if (result.getErrCode() == 0) {
                            Log.i("once", "shared success");
                            logTd("shared","shared success");
                        }
                        refreshUserCenter();
                        setResult(RESULT_OK);
                        finish();
                    }
                });
    }

    // 当发表动态成功后，刷新用户中心界面的广播发送器
    private void refreshUserCenter() {
        // Broadcast that tells the user-center screen to reload, sent before every successful
        // finish.
        Intent intent = new Intent();
        intent.setAction("action.info.edit");
        sendBroadcast(intent);
    }

    // 拍照或选取相册图片前的准备，依表选择相应操作
    private void photoChoose() {
        logTd("photoChoose","photoChoose");
        Intent intent = new Intent(this, IssuePhotoActivity.class);
        // Request code 402 is the one onActivityResult checks for.
        startActivityForResult(intent, 402);
    }

    /**
     * 如果是宽图，将其宽边等比缩放成720px, 如果是长图，将其高边等比缩放至1280px
     */
    public byte[] resizeImage(Bitmap bitmap) throws Exception {
        logTd("resizeImage", "resizeImage");
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float scale = 1;
        Bitmap result = bitmap;
        if (w > h) {
            if (w > IMG_W) {
                scale = IMG_W / w;
            }
        } else if (h > w) {
            if (h > IMG_H) {
                scale = IMG_H / h;
            }
        }
        Log.e("resizeImage scale:", String.valueOf(scale));
        if (scale != 1) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            // Makes a new scaled bitmap. The original stays unchanged and is still used for the
            // preview and the thumbnail.
            result = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        result.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * 质量压缩图片
     */
    public byte[] compressImage(Bitmap image, int tagsize) throws Exception {
        logTd("compressImage", "compressImage");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 100;
        while (baos.toByteArray().length / 1024 > tagsize) {
            // 重置baos即清空baos
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            // 每次都减少10
            options -= 10;
        }
        return baos.toByteArray();
    }

    /**
     * 隐藏软键盘方法
     */
    private void hideSoftKeyBoard(View v) {
        logTd("hideSoftKeyBoard", "hideSoftKeyBoard");
        // The keyboard is closed for the window that holds the given view.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the loading dialog when the screen stops. Callbacks that are still running can
        // arrive after this.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        stopTDPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in init.
        unregisterReceiver(shareReceiver);
        // Recycles the preview bitmap. When set from onActivityResult this is the same object as
        // uploadBitmap.
        releaseImageViewResouce(choosedImageIV);
        choosedImageIV = null;
        setContentView(R.layout.activity_empty);
    }

    public void releaseImageViewResouce(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            // Only bitmaps backed by a BitmapDrawable are recycled. Other drawables are left
            // alone.
            if (drawable != null && drawable instanceof BitmapDrawable) {
                BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
                Bitmap bitmap = bmpDrawable.getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    // 图片选择页面目的处理方法
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 402 that carries data is used. A cancelled pick
        // keeps the current picture.
        if (resultCode == RESULT_OK && requestCode == 402) {
            if (data != null) {
                int reqWidth;
                int reqHeight;
                // The decode target is the preview view's size, so the decoded bitmap is not much
                // larger than what is shown.
                ImageSize imageSize = getImageViewWidth(choosedImageIV);
                reqWidth = imageSize.width;
                reqHeight = imageSize.height;
                String fromWhere = data.getStringExtra("local");
                // A camera shot sends its path in "picname". Any other source sends it in "data".
                if ("photo_take".equals(fromWhere)) {
                    String name = data.getStringExtra("picname");
                    uploadBitmap = decodeSampledBitmapFromResource(name, reqWidth, reqHeight);
                } else {
                    try {
                        url = data.getStringExtra("data");
                        uploadBitmap = decodeSampledBitmapFromResource(url, reqWidth, reqHeight);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // If decoding fails, uploadBitmap is null and the preview is empty, and issue()
                // then asks for a picture again.
                choosedImageIV.setImageBitmap(uploadBitmap);
                choosedImageIV.setVisibility(View.VISIBLE);
                imageChooseTV.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 图像压缩相关方法，可有效压缩显示的图片的内存使用
     */
    private Bitmap decodeSampledBitmapFromResource(String pathName, int reqWidth, int reqHeight) {
        // Two-pass decode: the first pass reads only the dimensions, and the second decodes pixels
        // with the computed sample size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
    }

    /**
     * Sampling applies only when both sides exceed the target; otherwise the result is 1. Example:
     * a 3000x4000 image with a 1080x1920 target gives round(2.78)=3 and round(2.08)=2, so the
     * larger value, 3, is used and the image decodes at about 1000x1333.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 1;
        if (width > reqWidth && height > reqHeight) {
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            inSampleSize = (widthRatio > heightRatio) ? widthRatio : heightRatio;
        }
        return inSampleSize;
    }

    /**
     * Each dimension tries four sources in order and falls back when the value is 0 or less: the
     * measured size (skipped for WRAP_CONTENT), the layout parameter, the private max field read
     * by reflection, and finally the screen size. MATCH_PARENT is negative, so it also falls
     * through.
     */
    private ImageSize getImageViewWidth(ImageView imageView) {
        ImageSize imageSize = new ImageSize();
        final DisplayMetrics displayMetrics = imageView.getContext().getResources().getDisplayMetrics();
        final ViewGroup.LayoutParams params = imageView.getLayoutParams();
        int width = params.width == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : imageView.getWidth();
        if (width <= 0)
            width = params.width;
        if (width <= 0)
            width = getImageViewFieldValue(imageView, "mMaxWidth");
        if (width <= 0)
            width = displayMetrics.widthPixels;

        int height = params.height == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : imageView.getHeight();
        if (height <= 0)
            height = params.height;
        if (height <= 0)
            height = getImageViewFieldValue(imageView, "mMaxHeight");
        if (height <= 0)
            height = displayMetrics.heightPixels;
        imageSize.width = width;
        imageSize.height = height;
        return imageSize;

    }

    /**
     * Reads a private ImageView int field by reflection. It returns 0 when the field cannot be
     * read or its value is not between 0 and Integer.MAX_VALUE exclusive, which sends the caller
     * on to the screen size.
     */
    private static int getImageViewFieldValue(Object object, String fieldName) {
        int value = 0;
        try {
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int fieldValue = (Integer) field.get(object);
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
                value = fieldValue;
                Log.e("TAG", value + "");
            }
        } catch (Exception e) {
           if(e.getMessage() != null){
               Log.e("getImageViewFieldValue", e.getMessage());
           }
        }
        return value;
    }

    /**
     * Width and height pair returned by getImageViewWidth.
     */
    private class ImageSize {
        int width;
        int height;
    }

    @Override
    protected void onStart() {
        try{
            super.onStart();
            startTDPage();
        }catch (Exception e){

        }
    }

    /**
     * The page tracking and event logging wrappers catch everything the base class throws, so
     * tracking errors never interrupt the lifecycle or the publish flow.
     */
    private void startTDPage(){
        try{
            super.startTDPage(this, "IssueActivity");
        }catch (Exception e){

        }
    }

    private void stopTDPage(){
        try{
            super.stopTDPage(this, "IssueActivity");
        }catch (Exception e){
        }
    }

    private void logTd(String eventid, String label) {
        try{
            super.logTd(this, eventid, label);
        }catch (Exception e){
            if (e.getMessage() != null) {
                Log.d("tdLog", e.getMessage());
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Keeps share in step with the checkbox, and hides the keyboard when the user toggles it.
        share = isChecked;
        hideSoftKeyBoard(moodED);
    }
}
