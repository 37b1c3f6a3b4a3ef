/*
 * Backs a list widget with a private copy of UserInfo entries, inflating explosion_item rows and
 * reusing them through an ExplosionHolder kept in each row's tag. Each bind builds the avatar URL
 * from the user's head image key, adding a width suffix when the x64 dimension resolves, and shows
 * the nickname. getUserInfos returns the live internal list, so changes made through it are seen
 * by getCount and getView on the next refresh.
 */
package com.prilabex.once.common;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.prilabex.once.R;

import java.util.ArrayList;
import java.util.List;

public class ExplosionAdapter extends BaseAdapter {

    /**
     * Filled from the constructor argument; a null or empty argument leaves it empty, so getCount
     * returns 0.
     */
    private List<UserInfo> userInfos = new ArrayList<>();

    private LayoutInflater inflater;

    public ExplosionAdapter(Context context, List<UserInfo> list){
        if(list != null && list.size() > 0) {
            userInfos.addAll(list);
        }
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return userInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return userInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change meaning if the list is reordered.
        return position;
    }

    public List<UserInfo> getUserInfos() {
        return userInfos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExplosionHolder holder;
        if(convertView == null) {
            // With a null parent, inflate does not apply the root layout params from the item
            // layout.
            convertView = inflater.inflate(R.layout.explosion_item, null);
            holder = new ExplosionHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (ExplosionHolder) convertView.getTag();
        }

        // Read again on every bind. Any exception, missing Resources or a zero dimension leaves
        // img_w at 0, and then the URL gets no width suffix; a dimension of 128.7 px truncates to
        // 128 and gives the suffix ?imageView2/2/w/128.
        int img_w = 0;
        try {
            Resources rs = convertView.getResources();
            if(rs != null) {
                img_w = (int) rs.getDimension(R.dimen.x64);
            }
        }catch (Exception e) {

        }
        if(img_w == 0) {
            holder.friendIconSDV.setImageURI(Uri.parse("http://cdn.photo-app.example/" + userInfos.get(position).getHeadImgKey()));
        }else {
            holder.friendIconSDV.setImageURI(Uri.parse("http://cdn.photo-app.example/" + userInfos.get(position).getHeadImgKey() + "?imageView2/2/w/" + img_w));
        }

        holder.nickNameTV.setText(userInfos.get(position).getNickName());

        return convertView;
    }

    public class ExplosionHolder {

        SimpleDraweeView friendIconSDV;
        TextView nickNameTV;

        public ExplosionHolder(View itemView) {
            friendIconSDV = (SimpleDraweeView) itemView.findViewById(R.id.friend_icon_iv);
            nickNameTV = (TextView) itemView.findViewById(R.id.friend_nickname_tv);
        }
    }
}
