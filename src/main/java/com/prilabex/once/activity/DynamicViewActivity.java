/*
 * Shows a swipeable gallery of images whose URLs arrive as a JSON list in the "imageUrls" extra,
 * opening at the "position" extra. A background task downloads each URL not yet in a disk LRU
 * cache, keyed by a hash of the URL. Back on the UI thread, each cached entry is decoded into a
 * zoomable page. The resulting views and viewUrls lists are parallel: the pager adapter reads
 * views, and the save button maps the current page to its URL in viewUrls. Saving copies that URL
 * to a file under the storage directory with a second task, unless the file already exists.
 */
package com.prilabex.once.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prilabex.once.R;
import com.prilabex.once.activity.me.OnceBaseActivity;
import com.prilabex.once.common.DiskLruCacheUtil;
import com.prilabex.once.common.Util;
import com.prilabex.once.common.ViewClickAnimation;
import com.prilabex.once.view.ViewLoadingDialog;
import com.prilabex.once.view.ZoomableImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import libcore.io.DiskLruCache;

public class DynamicViewActivity extends OnceBaseActivity implements View.OnClickListener{

    /**
     * Null when the extra is missing, because Gson returns null for null input.
     */
    private List<String> imageUrls;
    /**
     * Starts as an index into imageUrls; once loading finishes, it becomes the matching page index
     * into views.
     */
    private int position;
    private LinearLayout backDataLL;
    private TextView saveImageTV;

    private ViewPager imageVP;
    private ImagePagerAdapter adapter;
    /**
     * Filled only in the cache task's onPostExecute, before the adapter is created; the adapter
     * never sees it grow.
     */
    private List<View> views = new ArrayList<View>();
    // The URL of each page in views, so a page index reads the URL it shows.
    private List<String> viewUrls = new ArrayList<String>();

    private DiskLruCacheUtil cacheUtil;
    /**
     * Shared by the background download step and the UI decode step, which both look entries up
     * with the same hashed key.
     */
    private DiskLruCache mDiskLruCache;

    /**
     * Shown in onPreExecute and dismissed once the pages are built.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Gson gson = new Gson();
        imageUrls = gson.fromJson(getIntent().getStringExtra("imageUrls"),
                new TypeToken<List<String>>() {}.getType());

        position = getIntent().getIntExtra("position", 0);

        setContentView(R.layout.activity_dynamic_view);

        init();
    }

    private void init () {
        logTd("init", "init");

        backDataLL = findViewById(R.id.back_ll);
        backDataLL.setOnClickListener(this);

        imageVP = findViewById(R.id.image_vp);

        cacheUtil = new DiskLruCacheUtil();
        mDiskLruCache= cacheUtil.getDiskLruCache(getApplicationContext(), "bitmap");

        // With no URLs, no adapter is ever set; saveImage then reads current item 0 against an
        // empty viewUrls and returns.
        if (imageUrls != null && imageUrls.size() > 0) {
            cacheImages();
        }

        saveImageTV = findViewById(R.id.save_image_tv);
        saveImageTV.setOnClickListener(this);
    }

    private void cacheImages () {
        logTd("cacheImages", "cacheImages");
        // onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker
        // thread, so downloads happen one URL at a time off the UI thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = new ViewLoadingDialog(DynamicViewActivity.this);
                dialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                for (String url : imageUrls) {
                    try {
                        // Derive the disk cache key from the image URL.
                        String key = cacheUtil.hashKeyForDisk(url);
                        DiskLruCache.Snapshot snapShot = mDiskLruCache.get(key);
                        if (snapShot == null) {
                            DiskLruCache.Editor editor = mDiskLruCache.edit(key);
                            // DiskLruCache.edit returns null while another edit of the same key is
                            // open; that URL is then skipped.
                            if (editor != null) {
                                OutputStream outputStream = editor.newOutputStream(0);
                                // downloadUrlToStream closes the editor's stream before returning.
                                // commit publishes the entry, while abort discards partial data,
                                // so a failed download leaves no cache entry.
                                if (downloadUrlToStream(url, outputStream)) {
                                    editor.commit();
                                } else {
                                    editor.abort();
                                }
                            }
                        } else {
                            // Index 0 is the entry's only stream; closing it releases the snapshot.
                            snapShot.getInputStream(0).close();
                        }
                    } catch (IOException e) {
                        if (e.getMessage() != null) {
                            logTd("cacheImages", "exception:" + e.getMessage());
                        }
                    }
                }
                try {
                    // Flushing writes the cache journal so entries committed above are recorded
                    // before the UI step reads them.
                    mDiskLruCache.flush();
                } catch (IOException e) {
                    if (e.getMessage() != null) {
                        logTd("cacheImages", "exception:" + e.getMessage());
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void mVoid) {
                try {
                    super.onPostExecute(mVoid);
                    for (String url : imageUrls) {
                        InputStream in = null;
                        try {
                            // Derive the disk cache key from the image URL.
                            String key = cacheUtil.hashKeyForDisk(url);
                            DiskLruCache.Snapshot snapShot = mDiskLruCache.get(key);
                            // A URL whose download failed has no snapshot and produces no page. As
                            // a result, views can hold fewer entries than imageUrls; viewUrls keeps
                            // the URL of each page, and the start position moves to its page.
                            if (snapShot != null) {
                                in = snapShot.getInputStream(0);
                                ZoomableImageView imageView = new ZoomableImageView(DynamicViewActivity.this);
                                // decodeStream yields null for data that is not an image, and the
                                // page is then blank.
                                imageView.setImageBitmap(BitmapFactory.decodeStream(in));
                                // Example: imageUrls [A, B, C] with position 2, where B failed to
                                // download. A becomes page 0; C has indexOf 2, which equals
                                // position, so position becomes views.size() = 1 before C is added
                                // as page 1.
                                if (imageUrls.indexOf(url) == position) position = views.size();
                                views.add(imageView);
                                viewUrls.add(url);
                            }
                        } catch (IOException e) {
                            if (e.getMessage() != null) {
                                logTd("cacheImages", "exception:" + e.getMessage());
                            }
                        } finally {
                            // Closing the stream also releases the cache snapshot.
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (Exception e) {
                                }
                            }
                        }
                    }

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // Created only after views is complete, because getCount reads views.size().
                    adapter = new ImagePagerAdapter();
                    imageVP.setAdapter(adapter);
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        logTd("cacheImages", "exception:" + e.getMessage());
                    }
                }

                // Sits outside the try, so the pager is still moved to position if building the
                // pages throws.
                imageVP.setCurrentItem(position);
            }


        }.execute();
    }


    // Downloads the content at the given URL into the output stream.
    private boolean downloadUrlToStream(String urlString, OutputStream outputStream) {
        logTd("downloadUrlToStream", "downloadUrlToStream");
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;

        try {
            final URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream(), 8 * 1024);
            out = new BufferedOutputStream(outputStream, 8 * 1024);

            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            // The finally block still runs after this return; closing out flushes the last
            // buffered bytes into the cache stream.
            return true;
        } catch (final IOException e) {
            if (e.getMessage() != null) {
                logTd("downloadUrlToStream", "exception:" + e.getMessage());
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
                if (e.getMessage() != null) {
                    logTd("downloadUrlToStream", "exception:" + e.getMessage());
                }
            }
        }
        // Reached after any IOException, for example a malformed URL or an HTTP error status,
        // which makes getInputStream throw.
        return false;
    }

    public class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // One page per successfully cached image, which can be fewer than imageUrls.
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position), 0); // 以0的方式,逆序加载
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view stays in views, so the same instance is added again when the page is
            // revisited.
            container.removeView(views.get(position));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_ll:
                DynamicViewActivity.this.finish();
                break;
            case R.id.save_image_tv:
                ViewClickAnimation.playClickAnimation(saveImageTV);
                saveImage();
                break;
            default:
                break;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void saveImage () {
        // A page index, so it is looked up in viewUrls rather than imageUrls, which can have more
        // entries.
        int position = imageVP.getCurrentItem();
        // No page is shown while the images load or when none could be loaded.
        if (position >= viewUrls.size()) {
            return;
        }

        String imageFile = "/image";
        // The folder is created if missing; mkdirs' result is not checked here.
        String out_file_path = Util.getStorageDirectory().getPath() + "/once_cache/download" + imageFile;
        File dir = new File(out_file_path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String realUrl = viewUrls.get(position);
        // The query is dropped, then the last path segment is taken. A URL ending in
        // "/img/abc?w=1" gives "abc", saved as "abc.jpg" whatever the real image type.
        String[] arr = realUrl.split("\\?")[0].split("/");
        final String outputFile = out_file_path + "/" + arr[arr.length -1] + ".jpg";

        // Check whether the picture exists locally.
        File imageFileObj = new File(outputFile);
        // An existing file counts as already saved; its path is shown and nothing is downloaded.
        if (imageFileObj.exists()) {
            Toast.makeText(DynamicViewActivity.this,
                    DynamicViewActivity.this.getResources().getString(R.string.once_download_image_saved_text) + outputFile,
                    Toast.LENGTH_SHORT).show();
        } else {
            // params[0] is the image URL and params[1] is the output file path.
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    InputStream is = null;
                    FileOutputStream fos = null;

                    try {
                        URL url = new URL(params[0]);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        // Connection and read each time out after 3 seconds, and the resulting
                        // exception goes to the failure path below.
                        connection.setConnectTimeout(3000);
                        connection.setReadTimeout(3000);
                        connection.setRequestMethod("GET");

                        is = connection.getInputStream();
                        // Reads in 5 KB chunks and writes only the len bytes actually read in each
                        // pass.
                        byte[] buffer = new byte[5 * 1024];
                        int len = 0;
                        fos = new FileOutputStream(new File(params[1]));

                        while ((len = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }

                        fos.flush();

                    } catch (Exception ex) {
                        if (ex.getMessage() != null) {
                            logTd("saveImage error", ex.getMessage());
                        }
                        // A partial file would later pass for a saved image.
                        new File(params[1]).delete();
                        // A null result means the download failed. onPostExecute then shows the
                        // error toast.
                        return null;
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }

                            if (is != null) {
                                is.close();
                            }
                        } catch (Exception e) {
                        }
                    }

                    // A non-null result is the saved path, which onPostExecute appends to the
                    // success toast.
                    return params[1];
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    if (result != null) {
                        Toast.makeText(DynamicViewActivity.this,
                                DynamicViewActivity.this.getResources().getString(R.string.once_download_image_save_text) + result,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(DynamicViewActivity.this, R.string.once_error_happen, Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute(realUrl, outputFile);
        }
    }

    @Override
    protected void onStart() {
        // Exceptions from the base lifecycle call or from page tracking are caught and ignored
        // here.
        try {
            super.onStart();
            startTDPage();
        } catch (Exception ee) {
            return;
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            stopTDPage();
        } catch (Exception ee) {
            return;
        }
    }

    private void startTDPage() {
        try {
            // The same page name is passed to stopTDPage so the start and stop calls pair up.
            super.startTDPage(this, "DynamicViewActivity");
        } catch (Exception ee) {
            return;
        }
    }

    private void stopTDPage() {
        try {
            super.stopTDPage(this, "DynamicViewActivity");
        } catch (Exception ee) {
            return;
        }
    }

    /**
     * Tracking failures are only written to logcat under "tdLog", and only when the exception has
     * a message.
     */
    private void logTd (String eventid, String label) {
        try {
            super.logTd(this, eventid, label);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.d("tdLog", e.getMessage());
            }
        }
    }

}
