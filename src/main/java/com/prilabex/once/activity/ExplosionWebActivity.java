/*
 * Opens a server page in a WebView with the access token appended, and intercepts in-page links
 * that match a user-profile pattern. For such a link, userPage resolves the user from the local
 * database or, failing that, from the network and caches the result; loadData then fetches that
 * user's timeline, turns each entry into a NearbyItemInfo and starts DataActivity with both
 * serialized as JSON. The fields dialog, dataService, userInfo and infos are shared between these
 * steps and their asynchronous callbacks, so userPage must set them up before loadData runs.
 */
package com.prilabex.once.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.gson.Gson;
import com.prilabex.once.R;
import com.prilabex.once.activity.data.DataActivity;
import com.prilabex.once.activity.me.OnceBaseActivity;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.FriendTimeLine;
import com.prilabex.once.common.FriendUserInfo;
import com.prilabex.once.common.LoginInfo;
import com.prilabex.once.common.NearbyItemInfo;
import com.prilabex.once.common.TimeLineAll;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;
import com.prilabex.once.view.ViewLoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExplosionWebActivity extends OnceBaseActivity {

    private WebView webView;                              // WebView加载页面
    private Pattern urlPattern;                           // 用户页面问题正则

    private UserInfo userInfo;                            //用户信息
    private Dialog dialog;                                //进度条
    private DataService dataService;

    /**
     * Anchored at both ends; group 1 captures the numeric userId and anything after it is ignored.
     */
    private String urlRegex = "^link\\.example\\:\\/\\/userInfo\\?userId=(\\d+).*?$";
    /**
     * Rebuilt from scratch on each successful timeline load.
     */
    List<NearbyItemInfo> infos = new ArrayList<>();       //动态keyUrl


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this extra the WebView is never set up and the screen stays on its bare layout.
        String url = getIntent().getStringExtra("explosion_url");

        setContentView(R.layout.activity_explosion_web);

        // 加载后台爆炸页面
        if (url != null) {
            urlPattern = Pattern.compile(urlRegex);

            // The token is sent as a query parameter appended with "?".
            url += "?token=" + Util.getAccessToken(this);
            webView = (WebView) findViewById(R.id.webview);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Because the pattern is anchored, only a URL that starts with the profile
                    // scheme matches.
                    Matcher m = urlPattern.matcher(url);
                    if (m.find()) {
                        String userId = m.group(1);
                        // The captured digits are parsed as an int; a value outside int range
                        // throws NumberFormatException.
                        userPage(Integer.parseInt(userId));
                    } else {
                        // Any other link is loaded in this same WebView instead of leaving the
                        // app.
                        webView.loadUrl(url);
                    }
                    // Returning true tells the WebView the app has handled the navigation itself.
                    return true;
                }
            });
        }
    }

    /**
     * 用户页面
     *
     * @param userId 用户id
     */
    private void userPage(int userId) {
        // The loading dialog stays up until one of the failure toasts or the hand-off to
        // DataActivity dismisses it.
        dialog = new ViewLoadingDialog(this);
        dialog.show();
        dataService = new DataService(this);
        // The local database is tried first; a network request is made only when it has no record.
        userInfo = DatabaseUtil.getUser(this, userId, null, null);

        if (userInfo == null) {

            dataService.getFriendInfo(userId + "", dataService.new ServiceCallback<FriendUserInfo>() {
                @Override
                public void onFinished(FriendUserInfo friendUserInfo) {
                    super.onFinished(friendUserInfo);
                    // A non-zero error code ends the flow here with the server's message, before
                    // loadData is reached.
                    if (friendUserInfo.getErrCode() != 0) {
                        dialog.dismiss();
                        Toast.makeText(ExplosionWebActivity.this, friendUserInfo.getErrMsg(), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    userInfo = friendUserInfo.getUserInfo();
                    LoginInfo loginInfo = new LoginInfo();
                    loginInfo.setUserInfo(userInfo);
                    // Saved through a LoginInfo wrapper so the next tap on this user is served
                    // from the database.
                    DatabaseUtil.saveUser(ExplosionWebActivity.this, loginInfo);

                    loadData();
                }
            });
        } else {

            loadData();
        }
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Passes 0 and the user's total status count as the request range, so the whole timeline
        // is asked for at once.
        dataService.getFriendTimeLine(userInfo.getUserId(), 0,
                userInfo.getStatusesTotal(), dataService.new ServiceCallback<TimeLineAll>() {
                    @Override
                    public void onFinished(TimeLineAll timeLineAll) {
                        super.onFinished(timeLineAll);

                        if (timeLineAll.getErrCode() == 0) {
                            // Cleared so that opening the same or another profile again does not
                            // pile up old entries.
                            infos.clear();
                            int dynamicCount = timeLineAll.getStatusesList().size();

                            if (dynamicCount != 0) {
                                int img_w = 0;
                                try {
                                    // Width in pixels from a dimension resource; if the lookup
                                    // throws, 0 selects the fallback below.
                                    img_w = (int) getResources().getDimension(R.dimen.x284);
                                } catch (Exception ex) {
                                    img_w = 0;
                                }

                                for (int i = 0; i < dynamicCount; i++) {
                                    FriendTimeLine friendTimeLine = timeLineAll.getStatusesList().get(i);
                                    NearbyItemInfo info = new NearbyItemInfo();

                                    info.setUserId(friendTimeLine.getUserId());
                                    // Fallback when the resource gave 0: a third of this entry's
                                    // image width, e.g. 900 becomes 300. Once non-zero, later
                                    // entries reuse it; if it is still 0 the next entry tries
                                    // again.
                                    if (img_w == 0) {
                                        img_w = friendTimeLine.getImgWidth() / 3;
                                    }
                                    // A positive width adds a resize query to the image address;
                                    // otherwise the plain image key address is used.
                                    if (img_w > 0) {
                                        info.setImageUrl("http://cdn.images.example/" + friendTimeLine.getImgKey() + "?imageView2/2/w/" + img_w);
                                    } else {
                                        info.setImageUrl("http://cdn.images.example/" + friendTimeLine.getImgKey());
                                    }

                                    // No icon is set for these entries.
                                    info.setIconUrl("");
                                    info.setStatusesId(friendTimeLine.getStatusesId());
                                    info.setTalk(friendTimeLine.getContent());
                                    // Counts are stored as strings.
                                    info.setFavorable(friendTimeLine.getPraiseCount() + "");
                                    info.setCreateTime(friendTimeLine.getCreateTime());
                                    info.setShareCount(friendTimeLine.getShareCount() + "");
                                    info.setIsPraise(friendTimeLine.isPraise());

                                    infos.add(info);
                                }
                            }

                            // Checked because the dialog may already be gone.
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            // DataActivity receives the user under "info" and the entry list under
                            // "dynamic", both as JSON; a user with no statuses gets an empty list.
                            Intent intent = new Intent(ExplosionWebActivity.this, DataActivity.class);
                            intent.putExtra("info", new Gson().toJson(userInfo));
                            intent.putExtra("dynamic", new Gson().toJson(infos));
                            startActivity(intent);
                        } else {
                            // A timeline error dismisses the dialog and shows the server's message
                            // instead of opening DataActivity.
                            dialog.dismiss();
                            Toast.makeText(ExplosionWebActivity.this, timeLineAll.getErrMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
