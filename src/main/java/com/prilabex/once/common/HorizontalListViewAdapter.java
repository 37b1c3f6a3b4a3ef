/*
 * Shows NearbyItemInfo images in reused persional_dynamic_item rows, each with a single image
 * view. The width from x54 is read once in the constructor, and getView appends it to each item's
 * URL unless the URL already contains imageView2. The items are an owned list that setInfos
 * replaces in place and getInfos returns as is.
 */
package com.prilabex.once.common;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.prilabex.once.R;

import java.util.ArrayList;
import java.util.List;

public class HorizontalListViewAdapter extends BaseAdapter {

    private List<NearbyItemInfo> infos = new ArrayList<>();

    private int img_w = 0;

    private LayoutInflater inflater;

    public HorizontalListViewAdapter(Context context, List<NearbyItemInfo> infos){

        if(infos != null && infos.size() > 0) {
            this.infos.addAll(infos);
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // On failure img_w is 0, and getView then uses the item URLs unchanged.
        try {
            img_w = (int) context.getResources().getDimension(R.dimen.x54);
        }catch (Exception e) {
            img_w = 0;
        }
    }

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
        return position;
    }

    public List<NearbyItemInfo> getInfos() {
        return infos;
    }

    /**
     * Null or empty input clears the adapter; nothing is notified here.
     */
    public void setInfos(List<NearbyItemInfo> infos) {
        this.infos.clear();
        if(infos != null && infos.size() > 0) {
            this.infos.addAll(infos);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.persional_dynamic_item,null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The URL must be non-null, since indexOf is called on it.
        String imageUrl = infos.get(position).getImageUrl();
        // With img_w 54, a.jpg becomes a.jpg?imageView2/2/w/54, and a URL that already contains
        // imageView2 is left alone. The result lives only in the local variable and is not written
        // back to the item.
        if(img_w > 0) {
            if(imageUrl.indexOf("imageView2") < 0) {
                imageUrl += "?imageView2/2/w/"+ img_w;
            }
        }
        holder.dynamicSDV.setImageURI(Uri.parse(imageUrl));
        return convertView;
    }

    public class ViewHolder{

        SimpleDraweeView dynamicSDV;

        public ViewHolder(View convertView) {
            dynamicSDV = (SimpleDraweeView) convertView.findViewById(R.id.dynamic_item_iv);
        }
    }
}
