/*
 * Downloads an APK from a URL into dir/saveFileName on a worker thread and then opens the package
 * installer for it. The constructor stores its arguments, keeps the screen on while the dialog
 * shows, and after 1000 ms starts the download thread. The worker writes the shared progress field
 * and posts DOWN_UPDATE, DOWN_OVER or DOWN_FAIL to mHandler. mHandler runs on the constructing
 * thread and updates the dialog, calls installApk, or shows an error toast.
 */
package com.prilabex.once.autoupdate;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.prilabex.once.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateManager {

    private Context mContext;

    private ProgressDialog progressDialog;

    private String dwlUrl = null;
    private String saveFileName = null;

    private File dir = null;

    private static final int DOWN_UPDATE = 1;

    private static final int DOWN_OVER = 2;

    private static final int DOWN_FAIL = 3;

    private Thread downLoadThread = null;

    /**
     * Written by the download thread and read by changeDwProgress on mHandler's thread.
     */
    private int progress = 0;

    private boolean interceptFlag = false;

    public UpdateManager(Context context, ProgressDialog progressDialog,
                         String dwlUrl, File dir, String saveFileName) {
        try {
            this.mContext = context;
            this.progressDialog = progressDialog;
            this.dwlUrl = dwlUrl;
            this.dir = dir;
            this.saveFileName = saveFileName;
            try {
                this.progressDialog.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception ex) {
                if (null != ex.getMessage()) {
                    Log.d("changeDwProgress", ex.getMessage());
                }

            }
            // Handler() binds to the calling thread's Looper, so the constructor must run on a
            // Looper thread. Otherwise it throws, the outer catch only logs the error, and no
            // download ever starts.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    downloadApk();
                }
            }, 1000);
        } catch (Exception ex) {
            if (null != ex.getMessage()) {
                Log.d("UpdateManager", ex.getMessage());
            }

        }
    }

    private void closeProgressDlg() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void changeDwProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.setProgress(progress);
            }
        } catch (Exception ex) {
            if (null != ex.getMessage()) {
                Log.d("changeDwProgress", ex.getMessage());
            }

        }
    }

    private void downloadApk() {
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }

    /**
     * Created by a field initializer on the constructing thread. Dialog updates, the toast and
     * startActivity are therefore handled there rather than on the download thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    changeDwProgress();
                    break;
                case DOWN_OVER:
                    installApk();
                    break;
                case DOWN_FAIL:
                    Toast.makeText(mContext, R.string.once_error_happen, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private Runnable mdownApkRunnable = new Runnable() {
        public void run() {

            InputStream is = null;
            FileOutputStream fos = null;

            try {
                // With a null URL nothing is read and no message is posted, so the dialog is
                // neither updated nor closed.
                if (dwlUrl != null) {
                    URL url = new URL(dwlUrl);
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    // Bounds only connection setup at 5000 ms; a timeout arrives as an IOException
                    // and is reported through DOWN_FAIL.
                    conn.setConnectTimeout(5000);
                    conn.connect();
                    int length = conn.getContentLength();
                    is = conn.getInputStream();

                    File ApkFile = new File(dir, saveFileName);
                    fos = new FileOutputStream(ApkFile);
                    int count = 0;
                    byte buf[] = new byte[1024];
                    // Each pass reads up to 1024 bytes and publishes progress before writing. For
                    // example, with a length of 2048, the first 1024 bytes give progress 50. The
                    // loop ends when read returns 0 or less, or when interceptFlag is true.
                    do {
                        int numread = is.read(buf);
                        count += numread;
                        progress = (int) (((float) count / length) * 100);
                        if (progress > 100) {
                            closeProgressDlg();
                        }
                        mHandler.sendEmptyMessage(DOWN_UPDATE);
                        // End of stream is detected only after progress is posted. The dialog is
                        // then closed and DOWN_OVER makes mHandler call installApk.
                        if (numread <= 0) {
                            closeProgressDlg();
                            mHandler.sendEmptyMessage(DOWN_OVER);
                            break;
                        }
                        fos.write(buf, 0, numread);
                    } while (!interceptFlag);
                }

            } catch (MalformedURLException e1) {
                closeProgressDlg();
                mHandler.sendEmptyMessage(DOWN_FAIL);
                if (null != e1.getMessage()) {
                    Log.d("mdownApkRunnable1", e1.getMessage());
                }
            } catch (IOException e2) {
                closeProgressDlg();
                mHandler.sendEmptyMessage(DOWN_FAIL);
                if (null != e2.getMessage()) {
                    Log.d("mdownApkRunnable2", e2.getMessage());
                }

            } finally {
                // Runs on success, on failure and after the break, so both streams are closed in
                // every case.
                try {
                    if (fos != null)
                        fos.close();
                    if (is != null)
                        is.close();
                } catch (Exception ex) {
                    if (null != ex.getMessage()) {
                        Log.d("mdownApkRunnable3", ex.getMessage());
                    }

                }

            }

        }
    };

    /**
     * Returns silently if the file is missing. FLAG_ACTIVITY_NEW_TASK lets startActivity work when
     * mContext is not an Activity.
     */
    private void installApk() {
        File apkfile = new File(dir, saveFileName);
        if (!apkfile.exists()) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(apkfile),
                "application/vnd.android.package-archive");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);

    }

}
