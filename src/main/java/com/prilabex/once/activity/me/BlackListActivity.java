/*
 * Shows a list of blacklisted users and lets each one be removed after a confirmation dialog. On
 * create it reads the thumbnail width, wires the back button and the adapter, then asks
 * DataService for the black list; each entry comes from the local user database or, on a miss, is
 * a bare UserInfo holding only the id. The adapter and the per-row click listeners share the infos
 * list. A row whose head image key is null triggers a single friend-info request per user, tracked
 * in infoAsked, and the result replaces that row's entry. Confirming removal calls delBlack,
 * clears the local isBlack flag, drops the entry with that user id and broadcasts
 * "action.black.about".
 */
package com.prilabex.once.activity.me;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.prilabex.once.R;
import com.prilabex.once.common.BlackInfo;
import com.prilabex.once.common.BlackList;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.FriendUserInfo;
import com.prilabex.once.common.LoginInfo;
import com.prilabex.once.common.UserInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 黑名单列表
 */
public class BlackListActivity extends OnceBaseActivity implements View.OnClickListener {


    private LinearLayout backDataLL;
    private ListView blackListLV;
    private BlackListAdapter adapter;
    private DataService dataService;

    /**
     * Backing list for the adapter; the friend-info callback replaces entries in place and
     * delBlack removes them, so positions can shift while requests are pending.
     */
    private List<UserInfo> infos = new ArrayList<>();
    //已请求过资料的用户，每人只请求一次
    private Set<Integer> infoAsked = new HashSet<>();
    /**
     * Zero means the width is unknown, and getView then loads head images without a resize suffix.
     */
    private int img_w = 0;//头像缩略图的宽

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list);
        init();
    }

    private void init() {
        //图片的宽
        try {
            Resources resources = getResources();
            if (null != resources) {
                // getDimension returns pixels as a float and the cast truncates, so 92.8 becomes
                // 92.
                img_w = (int) resources.getDimension(R.dimen.x46);
            }
        } catch (Exception e) {
            img_w = 0;
        }

        backDataLL = (LinearLayout) findViewById(R.id.back_nearby_ll);
        backDataLL.setOnClickListener(this);

        blackListLV = (ListView) findViewById(R.id.black_list_lv);
        blackListLV.setCacheColorHint(0);
        adapter = new BlackListAdapter();
        blackListLV.setAdapter(adapter);

        dataService = new DataService(BlackListActivity.this);

        getBlackList();
    }

    /**
     * 获取黑名单信息
     */
    private void getBlackList() {
        dataService.blackList(dataService.new ServiceCallback<BlackInfo>() {
            @Override
            public void onFinished(BlackInfo info) {
                super.onFinished(info);
                // A non-zero error code only shows the server message as a toast; infos is left as
                // it was.
                if (info.getErrCode() == 0) {
                    List<BlackList> bList = info.getBlackList();
                    // With a null or empty list, infos is not cleared, so any rows already shown
                    // stay on screen.
                    if (null != bList && bList.size() > 0) {
                        infos.clear();
                        for (BlackList black : bList) {
                            // On a local miss, a bare UserInfo keeps the row; if its head image
                            // key is null, getView later requests its details.
                            UserInfo userInfo = DatabaseUtil.getUser(BlackListActivity.this, black.getUserId(), null, null);
                            if (userInfo == null) {
                                userInfo = new UserInfo();
                                userInfo.setUserId(black.getUserId());
                            }
                            infos.add(userInfo);
                        }

                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(BlackListActivity.this, info.getErrMsg(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_nearby_ll://退出
                this.finish();
                break;
            default:
                break;
        }
    }

    public class BlackListViewHolder {
        SimpleDraweeView iconSDV;
        TextView moveOutTV;

        public BlackListViewHolder(View view) {
            iconSDV = (SimpleDraweeView) view.findViewById(R.id.icon_sdv);
            moveOutTV = (TextView) view.findViewById(R.id.move_out_tv);
        }
    }

    public class BlackListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return infos.size();
        }

        @Override
        public Object getItem(int position) {
            return infos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable across removals.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BlackListViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(BlackListActivity.this).inflate(R.layout.black_list_item, null);
                holder = new BlackListViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                // A recycled row reuses the holder stored in its tag, which avoids repeating the
                // view lookups.
                holder = (BlackListViewHolder) convertView.getTag();
            }
            String headImgKey = infos.get(position).getHeadImgKey();
            if (null != headImgKey) {
                //图片处理
                if (img_w > 0 && headImgKey.indexOf("imageView2") < 0) {
                    headImgKey += "?imageView2/2/w/" + img_w;
                }
                holder.iconSDV.setImageURI(Uri.parse("http://cdn.images.example/" + headImgKey));
            } else if (infoAsked.add(infos.get(position).getUserId())) {
                // A row with no head image key triggers one friend-info request per user; on
                // success the user is saved locally with isBlack true and replaces the entry it was
                // asked for, wherever that entry is now, unless it has left the list meanwhile.
                final UserInfo asked = infos.get(position);
                // The int user id is turned into a string by concatenating it with an empty
                // string.
                dataService.getFriendInfo("" + asked.getUserId(), dataService.new ServiceCallback<FriendUserInfo>() {
                    @Override
                    public void onFinished(FriendUserInfo info) {
                        super.onFinished(info);
                        // The entry is searched for by the captured object, not by position,
                        // because the list may have changed while the request was in flight.
                        int index = infos.indexOf(asked);
                        // On failure the id stays in infoAsked, so no new request is made for this
                        // user while the activity lives.
                        if (info.getErrCode() == 0 && index >= 0) {
                            LoginInfo loginInfo = new LoginInfo();
                            UserInfo user = info.getUserInfo();
                            user.setIsBlack(true);
                            loginInfo.setUserInfo(user);
                            // The saved user is marked black, so a later local lookup in
                            // getBlackList finds a complete record.
                            DatabaseUtil.saveUser(BlackListActivity.this, loginInfo);

                            // Removing and re-adding at the same index swaps the entry without
                            // changing the order of the other rows.
                            infos.remove(index);
                            infos.add(index, user);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }


            // A new listener is attached on every bind, so a recycled row never keeps the previous
            // user's listener.
            holder.moveOutTV.setOnClickListener(new BlackItemClickListener(BlackListActivity.this, position));

            return convertView;
        }

    }

    public class BlackItemClickListener implements View.OnClickListener {
        Context context;
        Resources res;
        int position = -1;
        //该行显示的用户
        int userId;

        public BlackItemClickListener(Context context, int position) {
            this.context = context;
            this.position = position;
            // The user id is captured at bind time; the dialog and the delBlack callback use this
            // id, not the position, which may be stale by then.
            this.userId = infos.get(position).getUserId();
            res = getResources();
        }

        @Override
        public void onClick(View v) {
            removeOutBlack();
        }

        private void removeOutBlack() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(res.getString(R.string.once_nearby_pull_to_black_title_text));
            builder.setMessage(res.getString(R.string.once_move_out_black_list_message_text));
            // The empty handler means Cancel only dismisses the dialog.
            builder.setNegativeButton(res.getText(R.string.once_share_cancle_text), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setPositiveButton(res.getString(R.string.once_sure_text), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Removal is requested on the server first; the local database and the list
                    // change only after a zero error code.
                    dataService.delBlack(userId, dataService.new ServiceCallback<DataService.ResponseError>() {
                        @Override
                        public void onFinished(DataService.ResponseError info) {
                            super.onFinished(info);
                            if (info.getErrCode() == 0) {
                                //删除数据库中的黑名单信息
                                UserInfo nearby = DatabaseUtil.getUser(context, userId, null, null);
                                // The local record is updated only if one exists; a user unknown
                                // to the database needs no change.
                                if (nearby != null) {
                                    //把该人的黑名单字段改成false
                                    ContentValues values = new ContentValues();
                                    // The flag is stored as the string "false", not as a boolean.
                                    values.put("isBlack", "false");
                                    DatabaseUtil.updateInfoOfUser(context, values, nearby.getUserId());
                                }
                                //刷新黑名单列表（该用户此时所在的行）
                                for (int i = 0; i < infos.size(); i++) {
                                    if (infos.get(i).getUserId() == userId) {
                                        infos.remove(i);
                                        break;
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                //发送通知黑名单有变化
                                Intent intent = new Intent("action.black.about");
                                // Receivers registered for this action are told the black list
                                // changed.
                                context.sendBroadcast(intent);
                            } else {
                                // On error nothing local changes; the row stays and the server
                                // message is shown.
                                Toast.makeText(context, info.getErrMsg(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
            // A fresh dialog is built on each tap, so its buttons always act on this listener's
            // user id.
            builder.create().show();
        }
    }
}
