/*
 * Lets the user pick an image from the device's MediaStore or take a new photo, and returns the
 * choice to the caller. A CursorLoader queries external images larger than 10 KiB. onLoadFinished
 * rebuilds the shared photos list behind a fixed camera tile at index 0, and the PhotoAdapter
 * draws the list in a two-column staggered grid. A grid tap reaches onClick(View,int): the camera
 * tile starts a capture into a new file, and any other item finishes with its path.
 * mCurrentPhotoPath links saveBigPic to onActivityResult and survives activity recreation through
 * the saved instance state.
 */
package com.prilabex.once.activity.issue;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prilabex.once.R;
import com.prilabex.once.activity.me.OnceBaseActivity;
import com.prilabex.once.common.ImageLoader;
import com.prilabex.once.common.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the image loader's callbacks, the click listener for the header buttons and the grid's
 * item listener, so the adapter and loader report back into this one object.
 */
public class IssuePhotoActivity extends OnceBaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener,PhotoItemClickListener{
    /**
     * Nothing is released here, so photos keeps the rows copied in the last onLoadFinished.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        logTd("onLoadFinished", "onLoadFinished");
        // Any failure while copying rows is only logged, and the grid keeps whatever photos holds
        // at that point.
        try{
            HashMap<String, String> photo;
            // 重新加载时只保留拍照项
            photos.subList(1, photos.size()).clear();
            // The cursor is sorted ascending by DATE_MODIFIED, so walking it from the last row to
            // the first puts the newest image first. For rows r0 (oldest), r1 and r2 the list
            // becomes [camera, r2, r1, r0].
            int photo_count = data.getCount();
            for (int i = photo_count-1; i >= 0; i--){
                photo = new HashMap<String, String>();
                data.moveToPosition(i);
                // Only the file path column is copied, under the DATA key that the adapter and
                // onClick read back.
                photo.put(DATA, data.getString(data
                        .getColumnIndex(MediaStore.Images.Media.DATA)));
                photos.add(photo);
            }

            adapter.notifyDataSetChanged();
        }catch (Exception excep){
            if(excep.getMessage() != null){
                logTd("onLoadFinished", "exception:" + excep.getMessage());
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        logTd("onCreateLoader", "onCreateLoader");
        // The selection is evaluated by the media provider, so images of 10240 bytes or less are
        // left out. With no ASC or DESC, the sort order is ascending by modification time.
        CursorLoader cursorLoader = new CursorLoader(this, photoUri, projection,
                MediaStore.Images.Media.SIZE+">10*1024", null, MediaStore.Images.Media.DATE_MODIFIED);
        return cursorLoader;
    }

    /**
     * Holds the same list object as the activity's photos field, so changes made in onLoadFinished
     * show up after notifyDataSetChanged without handing over a new list.
     */
    public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoHolder>{

        /**
         * Set through setOnItemClickListender. init does this right after creating the adapter,
         * before any item can be tapped.
         */
        private PhotoItemClickListener listender;
        private List<HashMap<String, String>> list;

        public class PhotoHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

            ImageView photoItemIV;

            public PhotoHolder(View view) {
                super(view);
                photoItemIV = view.findViewById(R.id.photo_item_iv);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Forwards the tapped view and its adapter position to the activity, where
                // position 0 means the camera tile.
                listender.onClick(v, getPosition());

            }
        }

        public PhotoAdapter(List<HashMap<String,String>> list){
            this.list = list;
        }

        @Override
        public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_item, parent, false);
            PhotoHolder holder = new PhotoHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(PhotoHolder holder, int position) {
            logTd("onBindViewHolder", "onBindViewHolder");
            if(list != null && list.size() > 0){
                // The camera tile is recognised by the "camera" sentinel stored under DATA, not by
                // its position.
                if(NATIVE.equals(list.get(position).get(DATA))){
                    // The scale type is set on every bind because recycled holders can move
                    // between the camera tile and photo cells.
                    holder.photoItemIV.setScaleType(ImageView.ScaleType.CENTER);
                    holder.photoItemIV.setImageResource(R.drawable.photograph_3);
                }else {
                    try{
                        holder.photoItemIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // Loading is handed to ImageLoader with the file path. A failure here only
                        // logs and leaves the cell's previous content.
                        imageLoader.loadImage(list.get(position).get(DATA), holder.photoItemIV);
                    }catch (Exception excep){
                        if(excep.getMessage() != null) {
                            logTd("onBindViewHolder", "exception:" + excep.getMessage());
                        }
                    }
                }
            }

        }

        @Override
        public int getItemCount() {
            // Counts the camera tile as well, so after init the grid always has at least one item.
            return list.size();
        }

        public void setOnItemClickListender(PhotoItemClickListener listener){
            this.listender = listener;
        }
    }

    private LinearLayout backLL, okLL;
    private RecyclerView photoRecyclerView;
    private Uri photoUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    /**
     * DATA is the only column read back. SIZE is also the column used by the selection in
     * onCreateLoader.
     */
    private String [] projection = new String [] {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DISPLAY_NAME
    };
    /**
     * Index 0 is always the camera sentinel, added in init and kept by onLoadFinished. Later
     * entries each map DATA to an image file path.
     */
    private List<HashMap<String, String>> photos = new ArrayList<HashMap<String, String>>();
    private final String DATA = "data";
    private final String NATIVE = "camera";
    /**
     * Path of the empty file handed to the camera app. It is null when no capture is pending or
     * creating the file failed.
     */
    private String mCurrentPhotoPath = null;
    private PhotoAdapter adapter;
    private ImageLoader imageLoader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending capture path, so a result that arrives after the activity was
        // recreated can still be reported.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("photoPath");
        }
        setContentView(R.layout.activity_issue_photo);
        init();
        // Started after init because onLoadFinished writes into photos and notifies adapter, and
        // both are created there.
        getLoaderManager().initLoader(0, null, this);

    }

    private void init(){
        logTd("init","init");
        imageLoader = ImageLoader.getInstance(3, ImageLoader.Type.LIFO);

        // Must be added before any load so that it stays at index 0. Both onLoadFinished and
        // onClick(View,int) depend on that position.
        HashMap<String, String> item = new HashMap<String, String>();
        item.put(DATA, NATIVE);
        photos.add(item);

        backLL = findViewById(R.id.back_issue_ll);
        okLL = findViewById(R.id.issue_ll);

        backLL.setOnClickListener(this);
        okLL.setOnClickListener(this);
        photoRecyclerView = findViewById(R.id.recyclerview);
        photoRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        adapter = new PhotoAdapter(photos);
        photoRecyclerView.setAdapter(adapter);
        // Spacing of 10 px, applied by SpacesItemDecoration below.
        photoRecyclerView.addItemDecoration(new SpacesItemDecoration(10));
        adapter.setOnItemClickListender(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back button has an action. Every other id, okLL included, falls through to
        // default.
        switch (v.getId()){
            case R.id.back_issue_ll:
                finish();
                break;
            default:
                break;
        }

    }

    /**
     * Adds the same space on the left, right and bottom of every item, and on top only for adapter
     * position 0. With space 10, item 0 gets 10 px on all four sides, while item 1 at the top of
     * the second column gets no top offset.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration{
        private int space;

        public SpacesItemDecoration(int space){
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            logTd("getItemOffsets", "getItemOffsets");
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;
            if (parent.getChildAdapterPosition(view) == 0){
                outRect.top = space;
            }
        }
    }

    @Override
    public void onClick(View view, int positon) {
        logTd("onClick", "onClick");
        // Position 0 is the camera tile. Any other position returns that image's path under the
        // DATA key with RESULT_OK.
        if(positon == 0){
            saveBigPic();
        }else {
            Intent intent = new Intent();
            intent.putExtra(DATA, photos.get(positon).get(DATA));
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    /**
     * Prepares a capture target in a "once_cache" folder under Util.getStorageDirectory(), named
     * from Util.getCurrTime() plus ".jpg". The path is stored before the camera starts so
     * onActivityResult can report it.
     */
    private void saveBigPic(){
        try{
            File appDir = new File(Util.getStorageDirectory() + "/once_cache");
            if (!appDir.exists()) {
                // mkdir creates only the last folder, and its result is ignored. If it fails,
                // createNewFile throws and the catch below clears the path.
                appDir.mkdir();
            }
            String filename = Util.getCurrTime() + ".jpg";
            File outputImage = new File(appDir, filename);
            if(outputImage.exists()){
                outputImage.delete();
            }
            outputImage.createNewFile();

            mCurrentPhotoPath = outputImage.getAbsolutePath();
            Uri imgUri = Uri.fromFile(outputImage);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A file Uri is given as EXTRA_OUTPUT, so the camera writes the full image into the
            // file just created.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);

            // Ensure that there's a camera activity to handle the intent
            if (intent.resolveActivity(getPackageManager()) != null){
                // If no camera app resolves, nothing starts and mCurrentPhotoPath stays set.
                // Request code 401 is matched in onActivityResult.
                startActivityForResult(intent, 401);
            }
        }catch (Exception exepe){
            // Clearing the path makes onActivityResult ignore any result for this attempt.
            mCurrentPhotoPath = null;
            if (exepe.getMessage() != null){
                Log.e("dispatchTakePict:", exepe.getMessage());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Finishes only for a successful capture of this request that still has a target path.
        // Cancelled or unrelated results leave the screen open.
        if (resultCode == RESULT_OK && requestCode == 401 && mCurrentPhotoPath != null){
            // The camera app may send back no Intent when EXTRA_OUTPUT was given, so an empty one
            // is built to carry the extras.
            if (data == null){
                data = new Intent();
            }

            // The "local" and "picname" extras mark a new photo, whereas a grid pick returns its
            // path under "data" instead.
            data.putExtra("local", "photo_take");
            data.putExtra("picname",mCurrentPhotoPath);
            setResult(RESULT_OK, data);
            finish();

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate, so the pending path survives recreation while the
        // camera app is in front.
        outState.putString("photoPath", mCurrentPhotoPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the ImageLoader cache when the screen is destroyed.
        imageLoader.clearCache();
        photoRecyclerView = null;
        setContentView(R.layout.activity_empty);
    }

    /**
     * Page tracking starts here and stops in onStop. Any exception, including one from
     * super.onStart, is swallowed.
     */
    @Override
    protected void onStart() {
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
            super.startTDPage(this, "IssuePhotoActivity");
        } catch (Exception e) {
        }
    }

    private void stopTDPage() {
        try {
            super.stopTDPage(this, "IssuePhotoActivity");
        } catch (Exception e) {
        }
    }

    /**
     * Forwards the event to the base class logger with this activity as context. A failure is
     * logged under "tdLog" only when it carries a message.
     */
    private void logTd(String eventid, String label){
        try {
            super.logTd(this, eventid, label);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.d("tdLog", e.getMessage());
            }
        }
    }
}
