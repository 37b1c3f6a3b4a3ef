/*
 * Adapter for a horizontal strip of Gift items, each shown as an icon and its count in a reused
 * gift_item_normal row. The icon width is read once from the x67 dimension in the constructor and
 * is appended to the URL only when positive. An item with a count of zero loads its icon key with
 * a gray_ prefix; any other count loads the plain key. setInfos replaces the contents in place and
 * does not notify the widget, so callers must refresh it themselves.
 */
package com.prilabex.once.common;

import android.content.Context;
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

public class HorizontalGiftAdapter extends BaseAdapter {

    /**
     * getInfos hands out this same list, so edits through it change what the adapter shows.
     */
    private List<Gift> giftList = new ArrayList<>();

    private int img_w = 0;

    private LayoutInflater inflater;

    public HorizontalGiftAdapter(Context context, List<Gift> infos){

        if(infos != null && infos.size() > 0) {
            giftList.addAll(infos);
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // If the lookup throws, img_w stays 0 and getView adds no width suffix.
        try {
            img_w = (int) context.getResources().getDimension(R.dimen.x67);
        }catch (Exception e) {

        }
    }

    @Override
    public int getCount() {
        return giftList.size();
    }

    @Override
    public Object getItem(int position) {
        return giftList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<Gift> getInfos() {
        return giftList;
    }

    /**
     * Clears first, so null or empty input empties the adapter; the list object itself is kept, so
     * references taken from getInfos stay valid.
     */
    public void setInfos(List<Gift> infos) {
        this.giftList.clear();
        if(infos != null && infos.size() > 0) {
            this.giftList.addAll(infos);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.gift_item_normal,null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Empty when img_w is 0, so the concatenation below adds nothing; img_w 100 gives
        // ?imageView2/2/w/100.
        String width = "";
        if(img_w > 0) {
            width = "?imageView2/2/w/"+ img_w;
        }
        // A count of zero selects the gray_ icon. The count text is set the same way in both
        // branches, so "0" is still shown.
        int count = giftList.get(position).getCount();
        if(count == 0){
            holder.giftNumTV.setText(""+count);
            holder.giftSDV.setImageURI(Uri.parse("http://cdn.photo-app.example/"+"gray_"+ giftList.get(position).getIcon() + width));
        }else{
            holder.giftNumTV.setText(""+count);
            holder.giftSDV.setImageURI(Uri.parse("http://cdn.photo-app.example/"+ giftList.get(position).getIcon() + width));
        }
        return convertView;
    }

    public class ViewHolder{

        SimpleDraweeView giftSDV;
        TextView giftNumTV;

        public ViewHolder(View convertView) {
            giftSDV = (SimpleDraweeView) convertView.findViewById(R.id.gift_iv);
            giftNumTV = (TextView) convertView.findViewById(R.id.gift_num_tv);
        }
    }
}
