/*
 * Shows a list of image URLs, passed in as a JSON string extra, in a full-screen swipeable pager
 * that opens on the tapped index, and saves the currently shown image to local storage. onCreate
 * decodes the URLs and start index before init builds the pager, and the adapter reads the
 * activity's imageUrls list on every call. The save button runs saveImage, which derives a file
 * name from the URL and downloads the image on a background AsyncTask unless that file already
 * exists, then reports the result with a toast. The lifecycle and statistics helpers wrap
 * base-class calls in try/catch, so exceptions from them are swallowed or only logged.
 */
package com.prilabex.once.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.prilabex.once.R;
import com.prilabex.once.activity.me.OnceBaseActivity;
import com.prilabex.once.common.Util;
import com.prilabex.once.common.ViewClickAnimation;
import com.prilabex.once.view.ZoomableImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * 全屏浏览图片
 */
public class DynamicViewActivity2 extends OnceBaseActivity implements View.OnClickListener {

    private LinearLayout backDataLL;               // 返回按钮
    private TextView saveImageTV;                  // 保存按钮

    private ViewPager imageVP;                     // 图片浏览viewpager
    private ImagePagerAdapter adapter;             // 加载图片的适配器
    private ImageLoader imageLoader;               // ImageLoader
    private Dialog dialog;

    private List<String> imageUrls;                // 图片的url
    private int position;                          // 点击的是第几张图片

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gson decodes the "imageUrls" extra as a JSON array of strings; a missing extra leaves
        // the list null, which init and saveImage both check for.
        imageUrls = new Gson().fromJson(getIntent().getStringExtra("imageUrls"), new TypeToken<List<String>>() {
        }.getType());

        // Index of the image that was tapped, defaulting to the first page when the extra is
        // absent.
        position = getIntent().getIntExtra("position", 0);

        // The layout must be set before init, because init looks up every view by id.
        setContentView(R.layout.activity_dynamic_view);
        imageLoader = ImageLoader.getInstance();
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        logTd("init", "init");
        backDataLL = (LinearLayout) this.findViewById(R.id.back_ll);
        backDataLL.setOnClickListener(this);

        imageVP = (ViewPager) this.findViewById(R.id.image_vp);
        // The adapter is attached only when there is at least one URL, so its getCount, which
        // calls imageUrls.size(), never runs on a null list.
        if (imageUrls != null && imageUrls.size() > 0) {
            adapter = new ImagePagerAdapter(this);
            imageVP.setAdapter(adapter);

            // Set after setAdapter so the pager has pages to move to; ViewPager clamps an index
            // past the end to the last page.
            imageVP.setCurrentItem(position);
        }

        saveImageTV = (TextView) this.findViewById(R.id.save_image_tv);
        saveImageTV.setOnClickListener(this);
    }

    /**
     * 点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 返回按钮
            case R.id.back_ll:
                this.finish();
                break;
            // 保存按钮
            case R.id.save_image_tv:
                ViewClickAnimation.playClickAnimation(saveImageTV);
                saveImage();
                break;
            default:
                break;
        }
    }

    /**
     * 保存相册
     */
    private void saveImage() {

        // Reads the pager's current page rather than the position field, so the image saved is the
        // one on screen after any swipes.
        final int position = imageVP.getCurrentItem();
        // 没有图片可保存
        if (imageUrls == null || position >= imageUrls.size()) {
            return;
        }

        // Every saved image goes into this one fixed folder under the storage directory; the
        // result of mkdirs is not checked.
        String out_file_path = Util.getStorageDirectory().getPath() + "/once_cache/download/image";
        File dir = new File(out_file_path);
        if (!dir.exists())
            dir.mkdirs();

        final String url = imageUrls.get(position);

        // The query string is dropped and the last path segment becomes the file name, e.g.
        // "host/a/b/abc123?x=1" gives "abc123", saved as "abc123.jpg". Two URLs ending in the same
        // segment map to the same file.
        String[] keys = url.split("\\?")[0].split("/");
        final String imagePath = out_file_path + "/" + keys[keys.length - 1] + ".jpg";

        File file = new File(imagePath);

        // An existing file counts as already saved, so no download starts and the toast shows its
        // path.
        if (file.exists()) {
            // 查看到的图片已经存在保存到的路径下面
            Toast.makeText(this, getResources().getString(R.string.once_download_image_saved_text) + imagePath, Toast.LENGTH_SHORT).show();
        } else {

            // The download runs off the main thread; params[0] is the URL and params[1] the target
            // path, matching the order in execute(url, imagePath).
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    InputStream inputStream = null;
                    FileOutputStream fileOutputStream = null;
                    try {
                        URL url = new URL(params[0]);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        // Connect and read each time out after 3 seconds; a timeout throws and
                        // ends in the catch block.
                        conn.setConnectTimeout(3 * 1000);
                        conn.setReadTimeout(3 * 1000);
                        conn.setRequestMethod("GET");

                        inputStream = conn.getInputStream();
                        // Copies in 5 KB chunks until read returns -1 at end of stream.
                        byte[] buffer = new byte[1024 * 5];
                        int length;
                        fileOutputStream = new FileOutputStream(new File(params[1]));
                        while ((length = inputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, length);
                        }

                        fileOutputStream.flush();

                        // Returning the path signals success to onPostExecute; the finally block
                        // still closes both streams first.
                        return params[1];

                    }  catch (Exception e) {
                        if (e.getMessage() != null) {
                            logTd("saveImage error", e.getMessage());
                        }
                        // 删除下载了一半的文件，免得下次当成已保存
                        new File(params[1]).delete();
                    } finally {
                        // Errors while closing are ignored, so they never change the result
                        // already chosen.
                        try {
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }

                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (Exception ex){

                        }
                    }

                    // Reached only after an exception, and makes onPostExecute show the generic
                    // error toast.
                    return null;
                }

                @Override
                protected void onPostExecute(String path) {
                    super.onPostExecute(path);
                    // Runs on the main thread, so the toast can be shown directly.
                    if (path != null) {
                        Toast.makeText(DynamicViewActivity2.this, getResources().getString(R.string.once_download_image_save_text) + path, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(DynamicViewActivity2.this, R.string.once_error_happen, Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute(url, imagePath);
        }
    }

    /**
     * PagerAdapter显示图片自定义类
     */
    public class ImagePagerAdapter extends PagerAdapter {


        private LayoutInflater inflater;

        public ImagePagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            Log.i("once", "viewpager instantiateItem");
            // Inflated without attaching, then added to the container explicitly below so the
            // pager owns it.
            ZoomableImageView imageView = (ZoomableImageView) inflater.inflate(R.layout.view_zoom_dunamic, view, false);
            // The 480 by 800 target size bounds how large the loaded bitmap is decoded for this
            // page.
            imageLoader.displayImage(imageUrls.get(position), imageView, new ImageSize(480, 800));
            view.addView(imageView);
            return imageView;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view once the pager drops it, matching the addView in
            // instantiateItem.
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }
    }

    /**
     * @方法说明:捕抓onStart异常
     */
    @Override
    protected void onStart() {
        // super.onStart is inside the try, so if it throws, startTDPage is skipped and the
        // exception is swallowed.
        try {
            super.onStart();
            startTDPage();
        } catch (Exception e) {
        }

    }

    /**
     * @方法说明:捕抓onStop异常
     */
    @Override
    protected void onStop() {

        // Same pattern as onStart: a failure in super.onStop skips stopTDPage.
        try {
            super.onStop();
            stopTDPage();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * @方法说明: 调用父类开始统计方法
     */
    private void startTDPage() {
        try {
            // The same page name is passed to start and stop so the two statistics calls pair up.
            super.startTDPage(this, "DynamicViewActivity2");
        } catch (Exception e) {
        }
    }

    /**
     * @方法说明: 调用父类结束统计方法
     */
    private void stopTDPage() {
        try {
            super.stopTDPage(this, "DynamicViewActivity2");
        } catch (Exception e) {
        }
    }

    /**
     * @方法说明: 日志输出
     * @param eventid
     * @param label
     * @方法名称: logTd
     */
    private void logTd(String eventid, String label) {
        try {
            // A failure here is logged under the "tdLog" tag, and only when it carries a message.
            super.logTd(this, eventid, label);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.d("tdLog", e.getMessage());
            }
        }

    }

}
