/*
 * Settings screen that sends taps on its rows to account binding, the blacklist, cache clearing or
 * logout. Cache clearing and logout each ask for confirmation in an AlertDialog first. Clearing
 * then deletes the cache folder on an AsyncTask, while the Handler shows a loading dialog (message
 * 0) and later dismisses it (message 1) on the main thread. Logout broadcasts an account change,
 * resets stored session values through Util, opens the entrance screen for re-login and broadcasts
 * an exit action. The lifecycle callbacks start and stop page tracking through the base class.
 */
package com.prilabex.once.activity.me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilabex.once.R;
import com.prilabex.once.activity.entrance.EntranceActivity;
import com.prilabex.once.common.Util;
import com.prilabex.once.view.ViewLoadingDialog;

public class SettingActivity extends OnceBaseActivity implements View.OnClickListener {
    private Resources resources;

    private LinearLayout backLL;
    private RelativeLayout bindRL;
    private RelativeLayout clearRL;
    private TextView cacheTV;
    private RelativeLayout logoutRL;
    private RelativeLayout blackRL;

    /**
     * Loading dialog built in init and shown or hidden only by the Handler. It stays null until
     * init runs, which is why the Handler checks for null.
     */
    private Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        init();
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout. cacheTV is
     * only looked up and gets no click listener.
     */
    private void init(){
        logTd("init","init");
        resources = getResources();

        backLL = (LinearLayout) findViewById(R.id.back_ll);
        backLL.setOnClickListener(this);
        bindRL = (RelativeLayout) findViewById(R.id.bind_rl);
        bindRL.setOnClickListener(this);
        clearRL = (RelativeLayout) findViewById(R.id.clean_rl);
        clearRL.setOnClickListener(this);
        cacheTV = (TextView) findViewById(R.id.cache_tv);
        logoutRL = (RelativeLayout) findViewById(R.id.logout_rl);
        logoutRL.setOnClickListener(this);
        blackRL = (RelativeLayout) findViewById(R.id.black_rl);
        blackRL.setOnClickListener(this);

        dialog = new ViewLoadingDialog(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the tapped view's id. Any id without a case reaches default and does
        // nothing.
        switch (v.getId()){
            case R.id.back_ll:
                finish();
                break;
            case R.id.bind_rl:
                Intent intent= new Intent(this, AccountBindActivity.class);
                startActivity(intent);
                break;
            case R.id.clean_rl:
                clearCache();
                break;
            case R.id.logout_rl:
                logout();
                break;
            case R.id.black_rl:
                Intent blackListIntent = new Intent(this,BlackListActivity.class);
                startActivity(blackListIntent);
                break;
            default:break;
        }
    }

    private void clearCache(){
        logTd("clearCache","clearCache");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(resources.getString(R.string.once_data_me_cache_text));
        builder.setMessage(resources.getString(R.string.once_data_me_cache_clear_sure_text));

        // The empty listener still adds a cancel button. AlertDialog closes itself on the tap, so
        // nothing more is needed.
        builder.setNegativeButton(resources.getText(R.string.once_share_cancle_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(resources.getString(R.string.once_sure_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // doInBackground runs off the main thread, and onPostExecute runs on it
                // afterwards. Because deleteCache's exceptions are caught inside, message 1 is
                // still sent after a failed deletion.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // Sent from the worker thread, but the Handler delivers it on the
                            // thread it was created on. Message 0 is queued before the deletion
                            // starts and message 1 only after it ends, so show comes before
                            // dismiss.
                            handler.sendEmptyMessage(0);
                            deleteCache();
                        } catch (Exception e) {
                            if (e.getMessage() != null) {
                                logTd("updateLocalInfo", "updateLocalInfo:" + e.getMessage());
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        handler.sendEmptyMessage(1);
                    }
                }.execute();
            }
        });
        builder.create().show();
    }

    private void deleteCache(){
        logTd("deleteCache","deleteCache");
        try {
            // Appends "/once_cache" to the storage directory path. For example, a directory of
            // /sdcard/app gives /sdcard/app/once_cache. Errors are logged only when they carry a
            // message.
            String out_file_path = Util.getStorageDirectory().getPath() + "/once_cache";
            Util.deleteFile(out_file_path);

        }catch (Exception ex){
            if (ex.getMessage()!=null){
                logTd("deleteCache","err:"+ex.getMessage());
            }
        }
    }

    private void logout(){
        logTd("logout", "logout");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(resources.getString(R.string.once_data_me_logout_text));
        builder.setMessage(resources.getString(R.string.once_data_me_logout_sure_text));

        builder.setNegativeButton(resources.getText(R.string.once_share_cancle_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(resources.getString(R.string.once_sure_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                //账号切换了
                Intent changeIntent = new Intent();
                // Broadcast first, so receivers registered for "action.change.account" hear of the
                // switch before the stored values are reset below.
                changeIntent.setAction("action.change.account");
                sendBroadcast(changeIntent);

                // The token and day string are saved as null, and the two flags are saved as the
                // string "false" rather than a boolean.
                Util.saveAccessToken(SettingActivity.this, null);
                Util.saveDayString(SettingActivity.this, null);
                Util.chatedWithQ(SettingActivity.this, "false");
                Util.registed(SettingActivity.this, "false");

                Intent intent1 = new Intent(SettingActivity.this, EntranceActivity.class);
                // Passes the extra "reLogin" with the value "re_login" for the entrance screen to
                // read. This activity does not call finish here and only sends the "action.exit"
                // broadcast afterwards.
                intent1.putExtra("reLogin", "re_login");
                startActivity(intent1);
                Intent exitIntent = new Intent("action.exit");
                sendBroadcast(exitIntent);
            }
        });
        builder.create().show();
    }

    /**
     * Created during field initialisation, which binds it to the thread that builds the activity.
     * That means handleMessage runs there. A message with what 0 shows the dialog, 1 dismisses it
     * only if it is showing, and any other value is ignored.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    if (dialog!=null){
                        dialog.show();
                    }
                    break;
                case 1:
                    if (dialog!=null&&dialog.isShowing()){
                        dialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onStart() {
        // super.onStart and the tracking call share one try, so an exception from either is caught
        // and discarded.
        try {
            super.onStart();
            startTDPage();
        }catch (Exception e){}
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            stopTDPage();
        }catch (Exception e){}
    }

    private void startTDPage(){
        try {
            super.startTDPage(this,"SettingActivity");
        }catch (Exception e){}
    }

    private void stopTDPage(){
        try {
            super.stopTDPage(this,"SettingActivity");
        }catch (Exception e){}
    }

    /**
     * Wraps the base-class event log and catches its failures, writing them under the tag "tdLog"
     * only when they carry a message.
     */
    private void logTd(String eventid,String label){
        try {
            super.logTd(this, eventid, label);
        } catch (Exception e) {
            if (e.getMessage()!=null){
                Log.d("tdLog",e.getMessage());
            }
        }
    }
}
