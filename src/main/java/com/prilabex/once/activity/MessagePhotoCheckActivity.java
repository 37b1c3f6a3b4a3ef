/*
 * Previews an image picked for a message and lets the user confirm or discard it. imageType, read
 * once in onCreate, decides how the "file_path" extra is read: 444 means a file path decoded
 * through Util.decodeFile, 333 means a content URI opened through the ContentResolver, and any
 * other value shows no image. Confirming returns RESULT_OK. Leaving through the back layout or the
 * back key deletes the file in the 444 case, so the file is only kept when the user confirms.
 */
package com.prilabex.once.activity;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.prilabex.once.R;
import com.prilabex.once.activity.me.OnceBaseActivity;
import com.prilabex.once.common.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 消息照片选取查看界面
 */
public class MessagePhotoCheckActivity extends OnceBaseActivity implements View.OnClickListener{
    
    /**
     * Defaults to -1 when the extra is missing, which matches neither branch, so no image is
     * loaded and no file is ever deleted.
     */
    private int imageType;
    private LinearLayout backLL;
    private LinearLayout okLL;
    private ImageView choosedImageIV;
    private String photoPath;
    private String photoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageType = getIntent().getIntExtra("imageType", -1);
        if (444 == imageType){
            photoPath = getIntent().getStringExtra("file_path");
        }else if (333 == imageType){
            photoUri = getIntent().getStringExtra("file_path");
        }
        setContentView(R.layout.message_photo_check);
        init();
    }

    private void init(){
        logTd("init", "init");
        Resources resources = MessagePhotoCheckActivity.this.getApplicationContext().getResources();
        backLL = (LinearLayout) findViewById(R.id.back_issue_ll);
        okLL = (LinearLayout) findViewById(R.id.issue_ll);
        backLL.setOnClickListener(this);
        okLL.setOnClickListener(this);
        choosedImageIV = (ImageView) findViewById(R.id.choosed_image_iv);

        if (444 == imageType){
            // An empty path shows an error toast instead of an image, and the screen stays open.
            if (!Util.isEmpty(photoPath)) {
                Bitmap bitmap = Util.decodeFile(photoPath);
                choosedImageIV.setImageBitmap(bitmap);
            }else{
                Toast.makeText(MessagePhotoCheckActivity.this, resources.getString(R.string.once_message_send_error), Toast.LENGTH_SHORT).show();
            }
        }else if (333 == imageType){
            ContentResolver cr = this.getContentResolver();
            try {
                // Decoding at half width and height with 2-byte RGB_565 pixels cuts memory; a
                // 4000x3000 picture becomes a 2000x1500 bitmap.
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                opt.inPurgeable = true;
                opt.inInputShareable = true;
                opt.inSampleSize = 2;
                InputStream in = cr.openInputStream(Uri.parse(photoUri));
                Bitmap bitmap = BitmapFactory.decodeStream(in,null,opt);
                in.close();
                choosedImageIV.setImageBitmap(bitmap);
            } catch (IOException e) {
                // A failed open or close is only logged, leaving the image view empty.
                if (e.getMessage() != null){
                    logTd("init", "exception:" + e.getMessage());
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_issue_ll:

                // Discarding removes the file so an unconfirmed picture is not left behind.
                if (444 == imageType && photoPath != null){
                    File file = new File(photoPath);
                    file.delete();
                }

                finish();
                break;
            case R.id.issue_ll:
                // Confirming keeps the file; the caller only gets RESULT_OK and no data, so it
                // must already know the path or URI it passed in.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK){

            // The file is deleted before super runs, and super still handles the back key as
            // usual, so the screen closes after the delete.
            if (444 == imageType && photoPath != null){
                File file = new File(photoPath);
                file.delete();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        try{
            super.onStart();
            startTDPage();
        }catch(Exception e){}
    }

    @Override
    protected void onStop() {
        try{
            super.onStop();
            stopTDPage();
        }catch(Exception e){}
    }

    private void startTDPage(){
        try{
            super.startTDPage(this, "MessagePhotoCheckActivity");
        }catch(Exception e){}
    }

    private void stopTDPage(){
        try{
            super.stopTDPage(this, "MessagePhotoCheckActivity");
        }catch(Exception e){}
    }

    private void logTd(String eventid, String label){
        try{
            super.logTd(this, eventid, label);
        }catch(Exception e){
            if (e.getMessage() != null){
                Log.d("tdLog", e.getMessage());
            }
        }
    }
}
