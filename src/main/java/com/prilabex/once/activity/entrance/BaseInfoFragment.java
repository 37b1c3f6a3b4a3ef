/*
 * Collects a new user's profile (portrait picture, nickname, signature and sex) and submits it as
 * the registration step of the entrance flow. Tapping the portrait or its label opens an image
 * picker, and onActivityResult keeps the returned uri and shows a preview downsampled to the
 * ImageView's size. The register button first asks the user to confirm the chosen sex. register
 * then checks the input, fetches an upload token over HTTP, and uploads a resized, recompressed
 * copy of the image through the Qiniu UploadManager under a random key. After that it sends the
 * profile as JSON through DataService; on success it writes the profile to the local database,
 * marks the user registered and calls doNext. Fields such as uri, sex, values, dialog and
 * uploadManager carry state between these callbacks, so init must run before any click is handled.
 */
package com.prilabex.once.activity.entrance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.prilabex.once.R;
import com.prilabex.once.common.BaseHttpClient;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.DatabaseUtil;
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
import com.tendcloud.tenddata.TCAgent;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * info fragment
 */

public class BaseInfoFragment extends BaseEntranceFragment implements
        EntranceActivity.LoginActivityContent,
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Filled in the upload completion callback and read later inside the DataService callback to
     * update the local user row; it is rebuilt on each successful upload.
     */
    private ContentValues values;
    private TextView iconChooseTV;
    private ImageView iconIV;
    private EditText NickNameET;
    private EditText signatureET;

    /**
     * 0 for female and 1 for male, as set by onCheckedChanged; it stays 0 until a radio button is
     * checked.
     */
    private int sex = 0;
    private RadioGroup sexRG;
    private RadioButton femaleRB;
    private RadioButton maleRB;

    private Button registerBtn;

    /**
     * Loading dialog, created on the first register call that passes validation and reused after
     * that; registerFailed and the DataService callback dismiss it.
     */
    private Dialog dialog;

    private Resources resources;

    /**
     * Set only by the image picker result. While it is null, register refuses to proceed.
     */
    private Uri uri;

    private UploadManager uploadManager;

    /**
     * Serialized with Gson as the body of the profile update, after the upload callback fills it.
     */
    private UserInfo userInfo = new UserInfo();

    private FrameLayout infoRootFL;
    private LinearLayout infoContentLL;

    @Override
    public boolean shouldDisplay(Context context) {
        // The fragment is shown only until Util.registed marks the user as registered on the
        // success path of register.
        return !Util.haveRegisted(context);
    }

    @Override
    public int getTag(String info) {
        // Returns the same tag whatever info is passed.
        return 202;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_baseinfo, container, false);
        init(view);
        return view;
    }

    /**
     * init key data
     *
     * @param view mainView
     */
    private void init(View view) {

        logTd("init", "init");


        // Cached for the toast texts and the radio button colors used later.
        resources = activity.getResources();
        iconIV = (ImageView) view.findViewById(R.id.user_icon_iv);
        iconIV.setOnClickListener(this);

        iconChooseTV = (TextView) view.findViewById(R.id.icon_upload_tv);
        iconChooseTV.setOnClickListener(this);

        sexRG = (RadioGroup) view.findViewById(R.id.sex_rg);
        femaleRB = (RadioButton) view.findViewById(R.id.sex_female);
        maleRB = (RadioButton) view.findViewById(R.id.sex_male);
        sexRG.setOnCheckedChangeListener(this);

        registerBtn = (Button) view.findViewById(R.id.info_register_btn);
        registerBtn.setOnClickListener(this);

        NickNameET = (EditText) view.findViewById(R.id.nick_name_et);
        signatureET = (EditText) view.findViewById(R.id.persional_signature_et);

        infoRootFL = (FrameLayout) view.findViewById(R.id.info_root_fl);
        infoContentLL = (LinearLayout) view.findViewById(R.id.info_content_ll);

        // Attached once here, so the content moves above the soft keyboard whenever the layout
        // changes.
        controlKeyboardLayout(infoRootFL, infoContentLL);

        // register uses uploadManager, so it has to be built before the register button can be
        // used.
        initQiniu();
    }


    private void initQiniu() {
        logTd("initQiniu", "initQiniu");

        Configuration config = new Configuration.Builder()
                .chunkSize(256 * 1024)        // 分片上传时，每片的大小
                .putThreshhold(512 * 1024)    // 启用分片上传阀值
                .connectTimeout(10)           // 链接超时（秒）
                .responseTimeout(60)          // 服务器响应超时（秒）
                .zone(Zone.zone0)             // 设置区域
                .build();

        uploadManager = new UploadManager(config);
    }

    /**
     * aimed at control virtualKey layout
     *
     * @param root         view that gets scrolled
     * @param scrollToView view that should stay visible above the keyboard
     */
    private void controlKeyboardLayout(final View root, final View scrollToView) {
        logTd("controlKeyboardLayout", "controlKeyboardLayout");

        // Runs on every global layout pass, which includes the keyboard opening and closing.
        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
            /* confirm hide or show virtualKeyBoard */
                        Rect rect = new Rect();
            /* save visible display area */
                        root.getWindowVisibleDisplayFrame(rect);
            /* if root bottom and rect bottom differ more than 100 the virtualKeyBoard is treated as shown */
                        int rootInvisibleHeight = root.getRootView().getHeight() - rect.bottom;
                        if (rootInvisibleHeight > 100) {
                            int[] location = new int[2];
                            scrollToView.getLocationInWindow(location);
                            // If the content's bottom edge sits at 1300 in the window and the
                            // visible frame ends at 1100, the root scrolls by 200 so that the
                            // content ends just above the keyboard.
                            int srollHeight = (location[1] + scrollToView.getHeight()) - rect.bottom;
                            root.scrollTo(0, srollHeight);
                        } else {
                            // With the keyboard gone, the scroll offset is cleared so the layout
                            // goes back to its resting position.
                            root.scrollTo(0, 0);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The portrait image and the upload label both open the picker, so either one works before
        // a picture has been chosen.
        switch (v.getId()) {
            case R.id.user_icon_iv:
            case R.id.icon_upload_tv:
                chooseIcon();
                break;
            case R.id.info_register_btn:
                // Both dialog buttons share this listener. Only the positive button goes on to
                // register; the negative one just lets the dialog close.
                DialogInterface.OnClickListener dialogInterFace = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                register();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                // If the SDK is below HONEYCOMB and no error is thrown, builder stays null and the
                // click shows nothing.
                AlertDialog.Builder builder = null;

                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                    }

                } catch (NoSuchMethodError e) {
                    builder = new AlertDialog.Builder(getActivity());
                }

                if (builder != null) {

                    Resources rs = getActivity().getResources();

                    // The message names male unless the female button is checked at click time.
                    String sexname = rs.getString(R.string.once_label_male);

                    if (femaleRB.isChecked()) {
                        sexname = rs.getString(R.string.once_label_female);
                    }

                    // The text is built from the sex prompt, the chosen sex name and the
                    // confirmation suffix.
                    String message = rs.getString(R.string.once_message_choose_sex) + sexname + rs.getString(R.string.once_message_info_confirm);

                    builder.setMessage(message)
                            .setPositiveButton(rs.getString(R.string.once_label_sure), dialogInterFace)
                            .setNegativeButton(rs.getString(R.string.once_label_cancel), dialogInterFace)
                            .show();

                }

                break;
        }
    }

    /**
     * upload icon portrait and user info to server
     */
    private void register() {
        logTd("register", "register");

        // The checks run in order: portrait, then nickname, then signature. The first one that
        // fails shows its toast and stops. Only an exactly empty string fails, so text made only
        // of spaces passes.
        if (uri == null) {
            Toast.makeText(activity, resources.getString(R.string.info_no_upload_text), Toast.LENGTH_SHORT).show();
        } else if ("".equals(NickNameET.getText().toString())) {
            Toast.makeText(activity, resources.getString(R.string.info_no_nick_name_text), Toast.LENGTH_SHORT).show();
        } else if ("".equals(signatureET.getText().toString())) {
            Toast.makeText(activity, resources.getString(R.string.info_no_persional_signature_text), Toast.LENGTH_SHORT).show();
        } else {
            // The keyboard is hidden before the loading dialog covers the screen.
            hideSoftKeyBoard(registerBtn);
            if (dialog == null) {
                dialog = new ViewLoadingDialog(activity);
            }
            dialog.show();

            // The steps run in a fixed chain: the token response starts the image upload, and a
            // successful upload starts the profile update. Each failure ends in registerFailed.
            BaseHttpClient baseHttpClient = new BaseHttpClient(new BaseHttpClient.HttpCallBack() {
                @Override
                public void callBack(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        // errCode 0 means the response holds a usable "token" field, and that
                        // field is passed to the upload as its upload token.
                        if (jsonObject.getInt("errCode") == 0) {
                            ContentResolver contentResolver = activity.getContentResolver();

                            Map<String, String> params = new HashMap<String, String>();
                            // Sent with the upload as a custom upload variable.
                            params.put("x:imageType", "0");


                            // Each attempt uploads under a new random key. The key returned to the
                            // completion handler is stored as headImgKey.
                            final String key = UUID.randomUUID().toString();


                            // The full-size image is decoded again from uri rather than reused
                            // from the preview. It is then scaled and compressed to JPEG bytes,
                            // and any exception from these steps reaches the catch below.
                            uploadManager.put(resizeImage(BitmapFactory.decodeStream(contentResolver.openInputStream(uri))),
                                    key, jsonObject.getString("token"),
                                    new UpCompletionHandler() {
                                        @Override
                                        public void complete(String key, ResponseInfo responseInfo, JSONObject response) {

                                            if (responseInfo.isOK()) {

                                                userInfo.setHeadImgKey(key);
                                                userInfo.setSex(sex);
                                                userInfo.setNickName(NickNameET.getText().toString());
                                                userInfo.setSignature(signatureET.getText().toString());

                                                // Mirrors userInfo with column names for
                                                // DatabaseUtil, because the nested callback needs
                                                // these values after this method returns.
                                                values = new ContentValues();
                                                values.put("headImgKey", key);
                                                values.put("sex", sex);
                                                values.put("nickName", NickNameET.getText().toString());
                                                values.put("signature", signatureET.getText().toString());

                                                DataService dataService = new DataService(activity);

                                                // Sends userInfo as JSON. The local database and the
                                                // registered flag change only when the server's
                                                // reply says it succeeded.
                                                dataService.updateMutilInfo(new Gson().toJson(userInfo), dataService.new ServiceCallback<UpdateInfoResult>() {
                                                    @Override
                                                    public void onFinished(UpdateInfoResult result) {
                                                        super.onFinished(result);

                                                        if (dialog != null && dialog.isShowing()) {
                                                            dialog.dismiss();
                                                        }

                                                        // A non-zero errCode shows an error and leaves the
                                                        // user unregistered, so the button can be pressed
                                                        // again.
                                                        if (result.getErrCode() != 0) {
                                                            Toast.makeText(activity, activity.getResources().getString(R.string.once_error_happen), Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            DatabaseUtil.updateInfoOfUser(activity, values, Util.getUserId(activity));
                                                            Util.registed(activity, "true");
                                                            doNext();
                                                        }
                                                    }
                                                });
                                            } else {
                                                // A failed upload stops the chain before the profile
                                                // is sent.
                                                Log.e("once", "head iamge upload failed");
                                                logTd("register", "head iamge upload failed");
                                                registerFailed();
                                            }
                                        }
                                    },
                                    new UploadOptions(params, null, false,
                                            null, null));
                        } else {
                            // Without a valid token the upload is never tried.
                            Log.e("once", "token get failed");
                            logTd("register", "token get failed");
                            registerFailed();
                        }
                    } catch (Exception e) {
                        // Any failure in the chain above ends here: the loading dialog is closed
                        // and an error shown. That includes JSON parsing, opening the image and
                        // resizing it.
                        if (e.getMessage() != null) {
                            logTd("register", "exception:" + e.getMessage());
                        }
                        registerFailed();
                    }
                }
            });
            // The access token goes in the query string, and the response arrives in the callback
            // above.
            baseHttpClient.exec("https://api.app.example/v12/common/qiniu_token?access-token=" + Util.getAccessToken(activity));
        }
    }

    //注册失败：关闭loading并提示
    private void registerFailed() {
        // The dialog is always created in register before any path can reach this point.
        dialog.dismiss();
        Toast.makeText(activity, resources.getString(R.string.once_error_happen), Toast.LENGTH_SHORT).show();
    }

    /**
     * chooseIcon
     */
    private void chooseIcon() {
        logTd("chooseIcon", "chooseIcon");

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 301 is the one onActivityResult matches to pick up the chosen image.
        startActivityForResult(intent, 301);
    }

    /**
     * aimed at hide virtualKeyboard
     *
     * @param view mainView
     */
    private void hideSoftKeyBoard(View view) {
        logTd("hideSoftKeyBoard", "hideSoftKeyBoard");

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the given view to close the keyboard for that window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Scales landscape images to at most 480 px wide and portrait images to at most 800 px high,
     * keeping the aspect ratio. For example, 1200x900 uses a factor of 0.4 to give 480x360, and
     * 900x1600 uses 0.5 to give 450x800. Square images are never scaled.
     */
    public byte[] resizeImage(Bitmap image) throws Exception {
        logTd("resizeImage", "resizeImage");
        Bitmap bitmap;
        int width = image.getWidth();
        int height = image.getHeight();
        float scaleWidth = 1;
        float scaleHeight = 1;
        if (width > height && width > 480) {
            scaleWidth = ((float) 480) / width;
            scaleHeight = scaleWidth;

        } else if (height > width && height > 800) {
            scaleHeight = ((float) 800) / height;
            scaleWidth = scaleHeight;
        }

        // A new bitmap is created only when a factor was applied, with filtering enabled.
        // Otherwise the decoded bitmap is compressed as it is.
        if (scaleWidth != 1 || scaleHeight != 1) {
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            bitmap = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
        } else {
            bitmap = image;
        }
        return compressImage(bitmap);
    }

    /**
     * Lowers the JPEG quality in steps of 10 until the size, counted in whole kilobytes, is 100 or
     * less.
     */
    public byte[] compressImage(Bitmap image) throws Exception {
        logTd("compressImage", "compressImage");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 100;
        // lower the JPEG quality until the image is at most 100 KB
        while (baos.toByteArray().length / 1024 > 100) {
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;
        }
        return baos.toByteArray();
    }

    /**
     * @param requestCode request
     * @param resultCode  result
     * @param data        intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored, so any earlier uri and preview stay as they were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 301
                        :

                    iconChooseTV.setVisibility(View.GONE);

                    iconIV.setVisibility(View.VISIBLE);

                    uri = data.getData();

                    // The preview is decoded at the ImageView's size rather than full resolution,
                    // which keeps memory use low for large photos.
                    ImageSize imageSize = getImageViewWidth(iconIV);

                    int reqWidth = imageSize.width;

                    int reqHeight = imageSize.height;

                    Bitmap bitmap = decodeSampledBitmapFromResource(uri, reqWidth, reqHeight);

                    iconIV.setImageBitmap(bitmap);
                    break;
            }
        }
    }

    /**
     * decode the pic scaled down to the required size
     *
     * @param uri       pic uri
     * @param reqWidth  require width
     * @param reqHeight require height
     * @return sampled bitmap, or null if the pic can't be opened
     */
    private Bitmap decodeSampledBitmapFromResource(Uri uri, int reqWidth, int reqHeight) {

        // Decodes in two passes: the first reads only the dimensions to choose a sample size, and
        // the second decodes the pixels. It returns null if the uri can't be opened.
        Bitmap bitmap = null;

        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();

            // In bounds-only mode, decoding fills outWidth and outHeight without allocating
            // pixels.
            options.inJustDecodeBounds = true;

            ContentResolver cr = activity.getContentResolver();

            // The first pass uses up its stream, so the second decode opens a new one.
            BitmapFactory.decodeStream(cr.openInputStream(uri), new Rect(), options);

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            options.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri), new Rect(), options);

        } catch (FileNotFoundException e) {
            if (e.getMessage() != null) {
                logTd("onActivityResult", "exception:" + e.getMessage());
            }
        }

        return bitmap;
    }

    /**
     * @param options   BitmapFactoryOptions
     * @param reqWidth  require width
     * @param reqHeight require height
     * @return inSampleSize value
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Both dimensions must be larger than requested. For example, 3000x2000 against 600x400
        // gives ratios of 5 and 5, so the sample size is 5, while 3000x300 against the same
        // request keeps 1.
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        if (width > reqWidth && height > reqHeight) {
            int widthRadio = Math.round((float) width / (float) reqWidth);
            int heightRadio = Math.round((float) height / (float) reqHeight);
            inSampleSize = Math.max(widthRadio, heightRadio);
        }

        return inSampleSize;
    }

    /**
     * @param imageView used for cut
     */
    private ImageSize getImageViewWidth(ImageView imageView) {

        // Each dimension falls back in order: the measured size (unless wrap_content), the layout
        // parameter, the max size read by reflection, and finally the screen size. Negative values
        // such as MATCH_PARENT drop through to the next step.
        ImageSize imageSize = new ImageSize();

        DisplayMetrics displayMetrics = imageView.getContext().getResources().getDisplayMetrics();

        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();

        int width = 0;

        int height = 0;

        if (layoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
            width = imageView.getWidth();
        }

        if (width <= 0) {
            width = layoutParams.width;
        }

        if (width <= 0) {
            width = getImageViewFieldValue(imageView, "mMaxWidth");
        }

        if (width <= 0) {
            width = displayMetrics.widthPixels;
        }


        if (layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            height = imageView.getHeight();
        }

        if (height <= 0) {
            height = layoutParams.height;
        }

        if (height <= 0) {
            height = getImageViewFieldValue(imageView, "mMaxHeight");
        }

        if (height <= 0) {
            height = displayMetrics.heightPixels;
        }

        imageSize.width = width;
        imageSize.height = height;

        return imageSize;
    }

    /**
     * reflect get max height or width
     *
     * @param object    imageView
     * @param fieldName maxWidth or maxHeight
     * @return the value of maxWidth or maxHeight
     */
    private static int getImageViewFieldValue(Object object, String fieldName) {

        int value = 0;

        try {
            // Reads a private ImageView field by reflection. Any exception leaves the result at 0,
            // which makes the caller fall back to the screen size.
            Field field = ImageView.class.getDeclaredField(fieldName);

            field.setAccessible(true);

            int fieldValue = (Integer) field.get(object);

            // Integer.MAX_VALUE is treated as no limit set, the same as 0.
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
                value = fieldValue;
                Log.e("TAG", value + "");
            }

        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("getImageViewFieldValue", e.getMessage());
            }
        }

        return value;
    }

    /**
     * Holds the target width and height for the preview decode.
     */
    private class ImageSize {
        int width;
        int height;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkId) {

        // Stores the sex code and swaps the radio text colors so the checked option is
        // highlighted.
        switch (checkId) {
            case R.id.sex_female:
                sex = 0;
                femaleRB.setTextColor(resources.getColor(R.color.color_wright));
                maleRB.setTextColor(resources.getColor(R.color.color_info_radio_male_hint));
                break;
            case R.id.sex_male:
                sex = 1;
                femaleRB.setTextColor(resources.getColor(R.color.color_base_info_top));
                maleRB.setTextColor(resources.getColor(R.color.color_wright));
                break;
        }

    }

    /**
     * Sends a TCAgent event. Any exception, such as getActivity() returning null after the
     * fragment is detached, is only logged, so tracking never interrupts the flow.
     */
    private void logTd(String id, String label) {
        try {
            TCAgent.onEvent(getActivity().getApplicationContext(), id, label);

        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.d("tdLog", e.getMessage());
            }
        }
    }
}
