/*
 * Lets the signed-in user edit a profile: up to five wall photos plus nickname, birthday,
 * signature, work tag and address, starting from a UserInfo and PhotoWall passed as JSON intent
 * extras. Photo slots and text fields open pickers or sub-screens through startActivityForResult,
 * and onActivityResult writes the chosen values back into the views and into the shared photos
 * list, workTagId and addressCode. Saving runs commit as a chain of callbacks: each selected photo
 * in turn gets an upload token, is resized and compressed, is uploaded and is then registered on
 * the photo wall. After the last photo, the text fields are sent in one update, the local user row
 * is rewritten and the screen closes with the edited UserInfo as its result. Any failure along the
 * chain stops it through commitFailed, which leaves the screen open.
 */
package com.prilabex.once.activity.data;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.prilabex.once.R;
import com.prilabex.once.activity.me.OnceBaseActivity;
import com.prilabex.once.common.BaseHttpClient;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.IconPhoto;
import com.prilabex.once.common.LoadingDialog;
import com.prilabex.once.common.PhotoWall;
import com.prilabex.once.common.UpdateInfoResult;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;
import com.prilabex.once.view.ViewLoadingDialog;
import com.qiniu.android.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 概述：资料编辑
 */
public class DataEditActivity extends OnceBaseActivity implements View.OnClickListener {

    private LinearLayout backDataEditLL;
    private ImageView addPhotoOneIV, addPhotoTwoIV, addPhotoThreeIV, addPhotoFourIV, addPhotoFiveIV;
    private SimpleDraweeView photoOneIV, photoTwoIV, photoThreeIV, photoFourIV, photoFiveIV;
    private EditText userNickNameET, userBirthdayET, userSignatureET, userJobET, userAppearET;
    private TextView infoSaveIV;

    private Dialog dialog, coinDialog;
    /**
     * Always holds five entries, where index i is photo slot i+1; each starts as an empty
     * IconPhoto with no data. onActivityResult swaps in a picked photo at the same index, and
     * commit skips any entry whose data is still null.
     */
    private List<IconPhoto> photos = new ArrayList<>(Arrays.asList(new IconPhoto(), new IconPhoto(),
            new IconPhoto(), new IconPhoto(), new IconPhoto()));
    DataService dataService;
    private UserInfo userInfo;
    private PhotoWall photoWall;
    private UploadManager uploadManager;
    /**
     * Index into photos of the entry commit is handling; it is reset to 0 on each save and only
     * moves forward after a photo succeeds or is skipped.
     */
    private int submitCount;
    /**
     * Read later by the async upload callbacks to get the slot's sort value, which works because
     * uploads run one at a time and this field is not reassigned until the current one finishes.
     */
    private IconPhoto submitPhoto;
    /**
     * Filled with the same changes sent to the server, plus the coin total when coins are given,
     * and written to the local user row once the update succeeds.
     */
    ContentValues values;
    /**
     * The full-size bitmap decoded for the upload in progress; it is replaced by each upload and
     * recycled in onDestroy.
     */
    private Bitmap uploadBitmap;
    /**
     * Screen width in pixels, used as the requested size for slot one; 0 means it could not be
     * read, and then no size suffix is added to the URL.
     */
    private int width = 0;
    /**
     * Pixel size of the y45 dimension, used as the requested size for slots two to five; it is
     * also 0 when it could not be read.
     */
    private int img_w = 0;
    /**
     * Work tag id sent on save; it keeps its default of 0 unless the user info or the job screen
     * supplies one.
     */
    private int workTagId;
    /**
     * Last segment of the user's dash-separated address code, or the code returned by the address
     * screen; it stays null if neither provides one.
     */
    private String addressCode;

    /**
     * The user info and photo wall are parsed before the layout is set, so init and fillingContent
     * can read them at once; userInfo is used without a null check, so the "userinfo" extra must
     * be present.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userInfo = new Gson().fromJson(getIntent().getStringExtra("userinfo"), UserInfo.class);
        photoWall = new Gson().fromJson(getIntent().getStringExtra("wall"), PhotoWall.class);

        setContentView(R.layout.activity_data_edit);
        init();
    }

    /**
     * Reads the two image sizes, binds every view and click listener, then fills them from the
     * parsed data; fillingContent must run last because it touches the bound views.
     */
    private void init() {
        logTd("init","init");
        try {
            // Any failure here leaves width at 0, which only drops the size suffix from slot one's
            // image URL.
            DisplayMetrics displaymetrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            width = displaymetrics.widthPixels;
        } catch (Exception e) {
            width = 0;
        }

        // Converts the y45 dimension to whole pixels; a missing resource or any other error leaves
        // img_w at 0.
        try {
            Resources rs = getResources();
            if (rs != null) {
                img_w = (int) rs.getDimension(R.dimen.y45);
            }

        } catch (Exception e) {
            img_w = 0;
        }

        // Bound to this activity; it handles the photo-wall add and the profile update made during
        // saving.
        dataService = new DataService(this);

        backDataEditLL = (LinearLayout) findViewById(R.id.back_nearby_ll);
        backDataEditLL.setOnClickListener(this);

        addPhotoOneIV = (ImageView) findViewById(R.id.add_photo_one_iv);
        photoOneIV = (SimpleDraweeView) findViewById(R.id.photo_one_iv);
        addPhotoOneIV.setOnClickListener(this);
        photoOneIV.setOnClickListener(this);

        addPhotoTwoIV = (ImageView) findViewById(R.id.add_photo_two_iv);
        photoTwoIV = (SimpleDraweeView) findViewById(R.id.photo_two_iv);
        addPhotoTwoIV.setOnClickListener(this);
        photoTwoIV.setOnClickListener(this);

        addPhotoThreeIV = (ImageView) findViewById(R.id.add_photo_three_iv);
        photoThreeIV = (SimpleDraweeView) findViewById(R.id.photo_three_iv);
        addPhotoThreeIV.setOnClickListener(this);
        photoThreeIV.setOnClickListener(this);

        addPhotoFourIV = (ImageView) findViewById(R.id.add_photo_four_iv);
        photoFourIV = (SimpleDraweeView) findViewById(R.id.photo_four_iv);
        addPhotoFourIV.setOnClickListener(this);
        photoFourIV.setOnClickListener(this);

        addPhotoFiveIV = (ImageView) findViewById(R.id.add_photo_five_iv);
        photoFiveIV = (SimpleDraweeView) findViewById(R.id.photo_five_iv);
        addPhotoFiveIV.setOnClickListener(this);
        photoFiveIV.setOnClickListener(this);

        userNickNameET = (EditText) findViewById(R.id.user_nickname_et);
        userBirthdayET = (EditText) findViewById(R.id.user_birthday_et);
        userSignatureET = (EditText) findViewById(R.id.user_signature_et);
        userJobET = (EditText) findViewById(R.id.user_job_et);
        userAppearET = (EditText) findViewById(R.id.user_appear_et);

        infoSaveIV = (TextView) findViewById(R.id.info_save_tv);
        infoSaveIV.setOnClickListener(this);

        fillingContent();
    }

    //控件内容填充
    private void fillingContent() {
        // When the wall is null or empty, slot one shows the user's head image and the other four
        // keep their add buttons.
        logTd("fillingContent","fillingContent");
        int wallSize;
        if(photoWall == null){
            wallSize = 0;
        }else {
            wallSize = photoWall.getImgList().size();
        }
        // Each wall photo goes to the slot named by its sort value, 1 to 5; any other sort value
        // matches no case, and that photo is not shown.
        if(wallSize == 0){
            addPhotoOneIV.setVisibility(View.GONE);
            photoOneIV.setVisibility(View.VISIBLE);
            photoOneIV.setImageURI(Uri.parse("http://cdn.app.example/" + userInfo.getHeadImgKey()));
        }else {
            // Slot one asks for an image the width of the screen and the smaller slots ask for
            // img_w; for example, a 1080-pixel-wide screen adds a width of 1080 to slot one's URL.
            String firstwd = "";
            if(width > 0) {
                firstwd = "?imageView2/2/w/" + width;
            }
            String otherwd = "";
            if(img_w > 0) {
                otherwd = "?imageView2/2/w/" + img_w;
            }
            for(int i=0;i<wallSize;i++){
                IconPhoto photo = photoWall.getImgList().get(i);
                switch (photo.getSort()){
                    case 1:
                        addPhotoOneIV.setVisibility(View.GONE);
                        photoOneIV.setVisibility(View.VISIBLE);
                        photoOneIV.setImageURI(Uri.parse("http://cdn.app.example/" + photo.getImgKey() + firstwd));
                        break;
                    case 2:
                        addPhotoTwoIV.setVisibility(View.GONE);
                        photoTwoIV.setVisibility(View.VISIBLE);
                        photoTwoIV.setImageURI(Uri.parse("http://cdn.app.example/" + photo.getImgKey() + otherwd));
                        break;
                    case 3:
                        addPhotoThreeIV.setVisibility(View.GONE);
                        photoThreeIV.setVisibility(View.VISIBLE);
                        photoThreeIV.setImageURI(Uri.parse("http://cdn.app.example/" + photo.getImgKey() + otherwd));
                        break;
                    case 4:
                        addPhotoFourIV.setVisibility(View.GONE);
                        photoFourIV.setVisibility(View.VISIBLE);
                        photoFourIV.setImageURI(Uri.parse("http://cdn.app.example/" + photo.getImgKey() + otherwd));
                        break;
                    case 5:
                        addPhotoFiveIV.setVisibility(View.GONE);
                        photoFiveIV.setVisibility(View.VISIBLE);
                        photoFiveIV.setImageURI(Uri.parse("http://cdn.app.example/" + photo.getImgKey() + otherwd));
                        break;
                }
            }
        }
        // Each field is filled only when its value is not the empty string, so an empty value
        // leaves the EditText blank.
        if(!"".equals(userInfo.getNickName())) {
            userNickNameET.setText(userInfo.getNickName());
        }
        if(!"".equals(userInfo.getBirthday())) {
            userBirthdayET.setText(userInfo.getBirthday());
        }
        if(!"".equals(userInfo.getSignature())) {
            userSignatureET.setText(userInfo.getSignature());
        }
        // The id is copied only together with a non-empty work tag name, so an empty tag leaves
        // workTagId at 0.
        if(!"".equals(userInfo.getWorkTag())) {
            userJobET.setText(userInfo.getWorkTag());
            workTagId = userInfo.getWorkTagId();
        }
        if(!"".equals(userInfo.getAddressString())) {
            userAppearET.setText(userInfo.getAddressString());
            // Only the last dash-separated part is kept, so a code such as "x-y-z" gives
            // addressCode "z"; this is the value sent back as "address" on save.
            String[] codes = userInfo.getAddressCode().split("-");
            addressCode = codes[codes.length - 1];
        }
    }

    /**
     * 点击事件监听
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Slot views and their add buttons share a case, so tapping either one picks a new photo,
        // and the request code 601 to 605 carries the slot number to onActivityResult.
        switch (v.getId()) {
            //返回
            case R.id.back_nearby_ll:
                finish();
                break;
            //保存
            case R.id.info_save_tv:
                // A network state of 700 is the case that shows the no-network toast instead of
                // saving.
                if (Util.getNetWorkState(this) == 700) {
                    Toast.makeText(this, getResources().getString(R.string.once_no_network), Toast.LENGTH_SHORT).show();
                } else {
                    // A new upload manager, counter and loading dialog are made on every save, so
                    // a save that failed part way starts over from the first slot and uploads
                    // every selected photo again.
                    initQiniu();
                    submitCount = 0;
                    dialog = new ViewLoadingDialog(this);
                    dialog.show();
                    commit();
                }

                break;
            //编辑头像
            case R.id.add_photo_one_iv:
            case R.id.photo_one_iv:
                addPhoto(601);
                break;
            case R.id.add_photo_two_iv:
            case R.id.photo_two_iv:
                addPhoto(602);
                break;
            case R.id.add_photo_three_iv:
            case R.id.photo_three_iv:
                addPhoto(603);
                break;
            case R.id.add_photo_four_iv:
            case R.id.photo_four_iv:
                addPhoto(604);
                break;
            case R.id.add_photo_five_iv:
            case R.id.photo_five_iv:
                addPhoto(605);
                break;
        }
    }

    private void initQiniu() {
        logTd("initQiniu","initQiniu");
        // Uploads of more than 524288 bytes (512 KiB) are sent in chunks of 262144 bytes (256
        // KiB); the connect and response timeouts are 10 and 60.
        Configuration configuration = new Configuration.Builder()
                .chunkSize(262144)
                .putThreshhold(524288)
                .connectTimeout(10)
                .responseTimeout(60)
                .zone(Zone.zone0)
                .build();
        uploadManager = new UploadManager(configuration);
    }

    /**
     * Runs once per photos entry and then once more for the profile fields; each successful photo
     * step calls commit again from its callback, so only one network step runs at a time.
     */
    private void commit() {
        logTd("commit","commit");
        // Entries with no picked photo are skipped by recursing at once; with at most five
        // entries, the recursion depth stays small.
        if(submitCount < photos.size()){
            submitPhoto = photos.get(submitCount);
            if(submitPhoto.getData() == null){
                submitCount++;
                commit();
            }else {
                try {
                    ContentResolver cr = getContentResolver();
                    // Decodes the picked image at full size, not the sampled preview, because
                    // resizeImage does its own scaling before upload.
                    InputStream inputStream = cr.openInputStream(submitPhoto.getData());
                    uploadBitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();

                    // The token request runs first; its callback does the upload, and the upload's
                    // callback registers the photo, which gives a three-step chain for each photo.
                    BaseHttpClient client = new BaseHttpClient(new BaseHttpClient.HttpCallBack() {
                        @Override
                        public void callBack(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Only errCode 0 goes on to upload; any other code, a response
                                // that is not JSON, or a missing token field ends in commitFailed.
                                if (jsonObject.getInt("errCode") == 0) {
                                    Map<String, String> map = new HashMap<>();
                                    map.put("x:imageType", "2");
                                    // A random UUID is the storage key, so each upload gets a new
                                    // key even when the same picture is chosen twice.
                                    String issueName = UUID.randomUUID().toString();
                                    // The image type "2" is sent as a custom upload parameter, and
                                    // the bytes are the resized, compressed JPEG rather than the
                                    // original file.
                                    uploadManager.put(resizeImage(uploadBitmap), issueName, jsonObject.getString("token"),
                                            new UpCompletionHandler() {
                                                @Override
                                                public void complete(String key, ResponseInfo respInfo, JSONObject jsonData) {
                                                    if (respInfo.isOK()) {
                                                        // The returned key is added to the wall under the
                                                        // photo's slot number, and only then does the
                                                        // counter move on.
                                                        dataService.addPhotoWall(key, submitPhoto.getSort(),
                                                                dataService.new ServiceCallback<DataService.ResponseError>() {
                                                                    @Override
                                                                    public void onFinished(DataService.ResponseError response) {
                                                                        super.onFinished(response);
                                                                        // Any non-zero error code stops the chain here, so
                                                                        // later photos and the profile fields are not sent.
                                                                        if (response.getErrCode() != 0) {
                                                                            commitFailed();
                                                                        } else {
                                                                            submitCount ++;
                                                                            commit();
                                                                        }
                                                                    }
                                                                });
                                                    } else {
                                                        Log.e("once", "issue iamge upload failed");
                                                        commitFailed();
                                                    }
                                                }
                                            }, new UploadOptions(map, null, false, null, null));
                                } else {
                                    commitFailed();
                                }
                            } catch (Exception e) {
                                if(e.getMessage() != null) logTd("commit", "exception:" + e.getMessage());
                                commitFailed();
                            }
                        }
                    });
                    client.exec("https://api.app.example/v12/common/qiniu_token?access-token=" + Util.getAccessToken(this));
                } catch (Exception e) {
                    if(e.getMessage() != null) logTd("commit", "exception:" + e.getMessage());
                    commitFailed();
                }
            }
        }else {
            // Reached once every photos entry has been uploaded or skipped; the same non-empty
            // checks decide what goes into the JSON body, the local ContentValues and userInfo.
            try {
                JSONObject jsonObject = new JSONObject();
                values = new ContentValues();
                if (!"".equals(userNickNameET.getText().toString())) {
                    jsonObject.put("nickName", userNickNameET.getText().toString());
                    values.put("nickName", userNickNameET.getText().toString());
                    userInfo.setNickName(userNickNameET.getText().toString());
                }
                if (!"".equals(userBirthdayET.getText().toString())) {
                    jsonObject.put("birthday", userBirthdayET.getText().toString());
                    values.put("birthday", userBirthdayET.getText().toString());
                    userInfo.setBirthday(userBirthdayET.getText().toString());
                }
                if (!"".equals(userSignatureET.getText().toString())) {
                    jsonObject.put("signature", userSignatureET.getText().toString());
                    values.put("signature", userSignatureET.getText().toString());
                    userInfo.setSignature(userSignatureET.getText().toString());
                }
                // The server gets only the work tag id, while the local row and userInfo also keep
                // the displayed tag name.
                if (!"".equals(userJobET.getText().toString())) {
                    jsonObject.put("workTagId", workTagId);
                    values.put("workTagId", workTagId);
                    values.put("workTag", userJobET.getText().toString());
                    userInfo.setWorkTagId(workTagId);
                    userInfo.setWorkTag(userJobET.getText().toString());
                }
                // The server gets only the address code as "address", while the local row stores
                // both the code and the readable place text.
                if (!"".equals(userAppearET.getText().toString())) {
                    jsonObject.put("address", addressCode);
                    values.put("addressCode", addressCode);
                    values.put("addressString", userAppearET.getText().toString());
                    userInfo.setAddressCode(addressCode);
                    userInfo.setAddressString(userAppearET.getText().toString());
                }
                // The server call takes the JSON text; on success the local database is changed
                // only after the server has accepted the update.
                dataService.updateMutilInfo(jsonObject.toString(),
                        dataService.new ServiceCallback<UpdateInfoResult>() {
                            @Override
                            public void onFinished(UpdateInfoResult result) {
                                super.onFinished(result);
                                if (result.getErrCode() != 0) {
                                    commitFailed();
                                } else {
                                    // Coins are added to the local total; for example, a stored
                                    // total of 10 and givingCoin of 5 stores "15" as a string.
                                    int givingCoin = result.getGivingCoin();
                                    if(givingCoin > 0) {
                                        int total = userInfo.getCoinTotal() + givingCoin;
                                        values.put("coinTotal", "" + total);
                                    }

                                    // The local row for the current user id is rewritten with the
                                    // collected values before the screen closes.
                                    DatabaseUtil.updateInfoOfUser(DataEditActivity.this, values, Util.getUserId(DataEditActivity.this));
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    // When coins were given, the coin dialog stays up for 2000 ms
                                    // and then the screen exits; otherwise the screen exits at
                                    // once.
                                    if(givingCoin > 0) {
                                        coinDialog = LoadingDialog.createCoinDialog(DataEditActivity.this);
                                        coinDialog.show();
                                        // The delayed task runs on the main thread; it dismisses
                                        // the coin dialog only if it is still showing and then
                                        // exits.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (coinDialog.isShowing()) {
                                                    coinDialog.dismiss();
                                                }
                                                exitThisActivity();
                                            }
                                        }, 2000);
                                    }else {
                                        exitThisActivity();
                                    }
                                }
                            }
                        });
            } catch (Exception e) {
                if(e.getMessage() != null) logTd("commit", "exception:" + e.getMessage());
            }
        }
    }

    //保存失败：关闭loading并提示
    private void commitFailed() {
        // The dialog set in onClick is dismissed without a null check, so this must only be
        // reached during a save started there.
        dialog.dismiss();
        Toast.makeText(DataEditActivity.this, getResources().getString(R.string.once_error_happen), Toast.LENGTH_SHORT).show();
    }

    //退出当前页面
    private void exitThisActivity() {
        // The broadcast tells other screens listening for "action.info.edit" that the profile
        // changed, and the result carries the updated userInfo as JSON to the caller.
        Intent broadIntent = new Intent();
        broadIntent.setAction("action.info.edit");
        sendBroadcast(broadIntent);

        // The caller receives RESULT_OK with the edited UserInfo serialized by Gson under "info".
        Intent resultIntent = new Intent();
        resultIntent.putExtra("info", new Gson().toJson(userInfo));
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    //昵称编辑
    public void nickNameEdit(View view) {
        logTd("nickNameEdit","nickNameEdit");
        Intent intent = new Intent(this, DataNickNameActivity.class);
        // The current nickname is passed only when it is not empty; the reply comes back in
        // onActivityResult under request code 121, and the same pattern serves birthday (122) and
        // signature (123).
        if (!"".equals(userNickNameET.getText().toString())) {
            intent.putExtra("nickname", userNickNameET.getText().toString());
        }
        startActivityForResult(intent, 121);
    }

    //生日编辑
    public void birthdayEdit(View view) {
        logTd("birthdayEdit","birthdayEdit");
        Intent intent = new Intent(this, DataBirthdayActivity.class);
        if (!"".equals(userBirthdayET.getText().toString())) {
            intent.putExtra("birthday", userBirthdayET.getText().toString());
        }
        startActivityForResult(intent, 122);
    }

    //签名编辑
    public void signatureEdit(View view) {
        logTd("signatureEdit","signatureEdit");
        Intent intent = new Intent(this, DataSignatureActivity.class);
        if (!"".equals(userSignatureET.getText().toString())) {
            intent.putExtra("signature", userSignatureET.getText().toString());
        }
        startActivityForResult(intent, 123);
    }

    //工作编辑
    public void jobEdit(View view) {
        logTd("jobEdit","jobEdit");
        // No current value is passed here; the reply arrives under code 124 with the work name and
        // id, and appearEdit does the same with code 125 for the place and its code.
        Intent intent = new Intent(this, DataJobActivity.class);
        startActivityForResult(intent, 124);
    }

    //出现地编辑
    public void appearEdit(View view) {
        logTd("appearEdit","appearEdit");
        Intent intent = new Intent(this, DataAppearActivity.class);
        startActivityForResult(intent, 125);
    }

    //选择图片
    private void addPhoto(int code) {
        logTd("addPhoto","addPhoto");
        // Opens any app that returns an image of any type; the request code is the slot number
        // plus 600, and the reply is handled in onActivityResult.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, code);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the last full-size upload bitmap, which is only set once a save has decoded a
        // photo.
        if(uploadBitmap != null) uploadBitmap.recycle();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and sub-screens are ignored, so the existing photos and fields stay as
        // they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == 601) {
                //头像添加
                photos.remove(0);
                addPhotoOneIV.setVisibility(View.GONE);
                photoOneIV.setVisibility(View.VISIBLE);
                Uri uri = data.getData();
                // The preview is decoded at about the slot view's size to limit memory, while the
                // picked uri is kept for the full decode during upload.
                ImageSize imageSize = getImageViewWidth(photoOneIV);
                int reqWidth = imageSize.width;
                int reqHeight = imageSize.height;
                photoOneIV.setImageBitmap(decodeSampledBitmapFromResource(uri, reqWidth, reqHeight));
                IconPhoto photo = new IconPhoto();
                photo.setData(uri);
                photo.setSort(1);
                // The slot number set as sort is what addPhotoWall later receives during save.
                photos.add(0,photo);
            } else if (requestCode == 602) {
                photos.remove(1);
                addPhotoTwoIV.setVisibility(View.GONE);
                photoTwoIV.setVisibility(View.VISIBLE);
                Uri uri = data.getData();
                ImageSize imageSize = getImageViewWidth(photoTwoIV);
                int reqWidth = imageSize.width;
                int reqHeight = imageSize.height;
                photoTwoIV.setImageBitmap(decodeSampledBitmapFromResource(uri, reqWidth, reqHeight));
                IconPhoto photo = new IconPhoto();
                photo.setData(uri);
                photo.setSort(2);
                photos.add(1,photo);
            } else if (requestCode == 603) {
                photos.remove(2);
                addPhotoThreeIV.setVisibility(View.GONE);
                photoThreeIV.setVisibility(View.VISIBLE);
                Uri uri = data.getData();
                ImageSize imageSize = getImageViewWidth(photoThreeIV);
                int reqWidth = imageSize.width;
                int reqHeight = imageSize.height;
                photoThreeIV.setImageBitmap(decodeSampledBitmapFromResource(uri, reqWidth, reqHeight));
                IconPhoto photo = new IconPhoto();
                photo.setData(uri);
                photo.setSort(3);
                photos.add(2,photo);
            } else if (requestCode == 604) {
                photos.remove(3);
                addPhotoFourIV.setVisibility(View.GONE);
                photoFourIV.setVisibility(View.VISIBLE);
                Uri uri = data.getData();
                ImageSize imageSize = getImageViewWidth(photoFourIV);
                int reqWidth = imageSize.width;
                int reqHeight = imageSize.height;
                photoFourIV.setImageBitmap(decodeSampledBitmapFromResource(uri, reqWidth, reqHeight));
                IconPhoto photo = new IconPhoto();
                photo.setData(uri);
                photo.setSort(4);
                photos.add(3,photo);
            } else if (requestCode == 605) {
                photos.remove(4);
                addPhotoFiveIV.setVisibility(View.GONE);
                photoFiveIV.setVisibility(View.VISIBLE);
                Uri uri = data.getData();
                ImageSize imageSize = getImageViewWidth(photoFiveIV);
                int reqWidth = imageSize.width;
                int reqHeight = imageSize.height;
                photoFiveIV.setImageBitmap(decodeSampledBitmapFromResource(uri, reqWidth, reqHeight));
                IconPhoto photo = new IconPhoto();
                photo.setData(uri);
                photo.setSort(5);
                photos.add(4,photo);
            }
            //昵称编辑
            else if (requestCode == 121) {
                if (data != null) {
                    userNickNameET.setText(data.getStringExtra("nickname"));
                }
            }
            //生日编辑
            else if (requestCode == 122) {
                if (data != null) {
                    userBirthdayET.setText(data.getStringExtra("birthday"));
                }
            }
            //签名编辑
            else if (requestCode == 123) {
                if (data != null) {
                    userSignatureET.setText(data.getStringExtra("signature"));
                }
            }
            //工作编辑
            else if (requestCode == 124) {
                if (data != null) {
                    userJobET.setText(data.getStringExtra("workname"));
                    // If the job screen sends no "workid", the old workTagId is kept while the
                    // displayed name is replaced.
                    workTagId = data.getIntExtra("workid", workTagId);
                }
            }
            //出现地编辑
            else if (requestCode == 125) {
                if (data != null) {
                    userAppearET.setText(data.getStringExtra("place"));
                    // The code replaces addressCode directly, without the dash split that
                    // fillingContent does.
                    addressCode = data.getStringExtra("code");
                }
            }
        }
    }

    //图片缩放
    private Bitmap decodeSampledBitmapFromResource(Uri uri,int reqWidth, int reqHeight){
        Bitmap bitmap = null;
        try{
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image bounds, so no pixels are loaded; the stream is
            // then closed and reopened, because decoding the bounds uses it up.
            options.inJustDecodeBounds = true;
            ContentResolver cr = getContentResolver();
            InputStream in = cr.openInputStream(uri);
            BitmapFactory.decodeStream(in, new Rect(), options);
            if (in != null) in.close();
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            // The second pass decodes pixels at the chosen sample size; an IOException is logged
            // and leaves the result null.
            options.inJustDecodeBounds = false;
            in = cr.openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in, new Rect(), options);
            if (in != null) in.close();
        }catch (IOException e){
            if(e.getMessage() != null) logTd("onActivityResult", "exception:" + e.getMessage());
        }

        return bitmap;
    }

    private int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight){
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize =1;

        // Scaling only happens when both sides are larger than requested, and the larger rounded
        // ratio is used; for example, 4000x3000 into 1080x1920 gives round(3.70)=4 and
        // round(1.56)=2, so the sample size is 4.
        if(width > reqWidth && height > reqHeight) {
            int widthRatio = Math.round((float)width / (float)reqWidth);
            int heightRatio = Math.round((float)height / (float)reqHeight);
            inSampleSize = Math.max(widthRatio,heightRatio);
        }
        return inSampleSize;
    }

    /**
     * Holds the target width and height used to decode a slot preview.
     */
    private class ImageSize {
        int width;
        int height;
    }

    /**
     * Each side falls back in order: the measured size unless the side is WRAP_CONTENT, then the
     * layout parameter, then the ImageView's max size, and last the screen size.
     */
    private ImageSize getImageViewWidth(ImageView imageView) {
        int width = 0,height = 0;
        ImageSize imageSize = new ImageSize();
        DisplayMetrics displayMetrics = imageView.getContext().getResources().getDisplayMetrics();

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if(params.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            width = 0;
        }else{
            width = imageView.getWidth();
        }
        // MATCH_PARENT and WRAP_CONTENT are negative, so they fail the positive check and the next
        // fallback is tried.
        if (width <= 0) width = params.width;
        if(width <= 0) width = getImageViewFieldValue(imageView, "mMaxWidth");
        if (width <= 0) width = displayMetrics.widthPixels;

        if(params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            height = 0;
        }else{
            height = imageView.getHeight();
        }
        if (height <= 0) height = params.height;
        if(height <= 0) height = getImageViewFieldValue(imageView, "mMaxHeight");
        if (height <= 0) height = displayMetrics.heightPixels;

        imageSize.width = width;
        imageSize.height = height;

        return imageSize;
    }

    /**
     * Reads an int field declared on ImageView by reflection; a missing field or any other error
     * returns 0 so the caller moves to its next fallback.
     */
    private static int getImageViewFieldValue(Object object, String fieldName) {
        int value = 0;
        try {
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int fieldValue = (int) field.get(object);
            // Only values from 1 up to less than Integer.MAX_VALUE count; zero or
            // Integer.MAX_VALUE returns 0, which the caller treats as unset.
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
                value = fieldValue;
                Log.e("TAG", value + "");
            }
        } catch (Exception e) {
            if(e.getMessage() != null) Log.e("getImageViewFieldValue", e.getMessage());
        }
        return value;
    }

    /**
     * Scales the bitmap down to the size limits and then compresses it to JPEG bytes for the
     * upload.
     */
    public byte[] resizeImage(Bitmap bitmap) throws Exception{
        logTd("resizeImage","resizeImage");
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Landscape images wider than 480 are scaled to a width of 480 and portrait images taller
        // than 800 to a height of 800; for example, 1200x900 becomes 480x360, 1000x1600 becomes
        // 500x800, and a square image is never scaled.
        float ratio = 1;
        Bitmap newBitmap;

        // 横图限宽480，竖图限高800
        if(width > height && width > 480) {
            ratio = 480f / (float) width;
        }else if(height > width && height > 800){
            ratio = 800f / (float) height;
        }

        // With a ratio of 1 the original bitmap is passed on unchanged, so no copy is made.
        if(ratio != 1) {
            Matrix matrix = new Matrix();
            matrix.postScale(ratio, ratio);
            newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }else{
            newBitmap = bitmap;
        }

        // The result of this call is what the upload manager sends as the file body.
        return compressImage(newBitmap);
    }

    public byte[] compressImage(Bitmap image) throws Exception{
        logTd("compressImage","compressImage");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // The loop keeps lowering the quality in steps of 10 while the output is at least 101 KiB,
        // because integer division ignores any remainder; for example, 150 KiB at quality 100 is
        // compressed again at 100, then 90, 80 and so on until it fits.
        int options = 100;
        // 降低质量直到不超过100KB
        while (baos.toByteArray().length / 1024 > 100) {
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;
        }

        return baos.toByteArray();
    }

    /**
     * Page tracking starts when the screen becomes visible, and any exception from super.onStart
     * or the tracking call is ignored.
     */
    @Override
    protected void onStart() {
        try {
            super.onStart();
            startTDPage();
        } catch (Exception e) {
        }
    }

    /**
     * Page tracking stops in the same way when the screen is hidden, with any exception ignored.
     */
    @Override
    protected void onStop() {
        try {
            super.onStop();
            stopTDPage();
        } catch (Exception e) {
        }
    }


    /**
     * Passes this activity and a fixed page name to the base class tracker, and any exception is
     * ignored.
     */
    private void startTDPage() {
        try {
            super.startTDPage(this, "DataEditActivity");
        } catch (Exception e) {
        }
    }

    private void stopTDPage(){
        try {
            super.stopTDPage(this, "DataEditActivity");
        } catch (Exception e) {
        }
    }
    /**
     * Every event in this screen goes through here, so a failing tracker only writes a debug log
     * and never interrupts editing or saving.
     */
    private void logTd(String eventid, String label){
        try {
            super.logTd(this, eventid, label);
        } catch (Exception e) {
            if(e.getMessage() != null) Log.d("tdLog", e.getMessage());
        }
    }
}
