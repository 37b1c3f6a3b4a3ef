/*
 * Adapter for choosing a gift to send. Each gift_item_send row shows the icon, name, and price
 * followed by a unit string, and the row at currentPosition gets the gift_choosed background while
 * every other row gets gift_normal. Callers move the highlight with setCurrentPosition and then
 * refresh the widget themselves, because neither that setter nor setList notifies it. The icon
 * width is read once from x67 and appended to the icon URL unless it is zero or the URL already
 * contains imageView2.
 */
package com.prilabex.once.common;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.prilabex.once.R;

import java.util.ArrayList;
import java.util.List;

public class HorizontalGiftSendAdapter extends BaseAdapter {

    private List<Gift> giftList = new ArrayList<>();
    private LayoutInflater inflater;

    /**
     * Text of once_gift_gold_text, appended directly after each price, so a price of 10 shows as
     * 10 followed by this unit.
     */
    private String unit;
    private int img_w = 0;

    /**
     * Public and starting at 0, so the first row is highlighted until changed; a value outside
     * 0..getCount()-1 highlights no row.
     */
    public int currentPosition = 0;

    public HorizontalGiftSendAdapter(Context context, List<Gift> giftList){
        unit = context.getResources().getString(R.string.once_gift_gold_text);
        if(giftList != null && giftList.size() > 0) {
            this.giftList.addAll(giftList);
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Any exception resets img_w to 0, which turns off the width suffix in getView.
        try {
            Resources resources = context.getResources();
            if(resources != null) {
                img_w = (int)resources.getDimension(R.dimen.x67);
            }
        }catch (Exception e) {
            img_w = 0;
        }
    }

    public List<Gift> getList() {
        return giftList;
    }

    /**
     * Empties and refills the same list instance; null or empty input leaves it empty.
     */
    public void setList(List<Gift> infos) {
        this.giftList.clear();
        if(infos != null && infos.size() > 0) {
            this.giftList.addAll(infos);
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

    public void setCurrentPosition(int position) {
        this.currentPosition = position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        VipViewHolder holder;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.gift_item_send,null);
            holder = new VipViewHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (VipViewHolder) convertView.getTag();
        }
        String path = "http://cdn.photo-app.example/"+giftList.get(position).getIcon();
        // The suffix is skipped when the width is unknown or the path already holds imageView2, so
        // it is never appended twice; key abc with img_w 90 gives a path ending in
        // abc?imageView2/2/w/90.
        if(img_w <= 0 || path.indexOf("imageView2") >= 0) {

        }else {
            path += "?imageView2/2/w/"+ img_w;
        }

        holder.giftSDV.setImageURI(Uri.parse(path));
        holder.giftNameTV.setText(giftList.get(position).getName());
        holder.giftPriceTV.setText(giftList.get(position).getPrice()+unit);

        // Both branches set a background, so a recycled row that was highlighted loses the
        // highlight when reused for another position.
        if(position == currentPosition) {
            holder.giftLL.setBackgroundResource(R.drawable.gift_choosed);
        }else {
            holder.giftLL.setBackgroundResource(R.drawable.gift_normal);
        }
        return convertView;
    }

    public class VipViewHolder {

        LinearLayout giftLL;
        SimpleDraweeView giftSDV;
        TextView giftNameTV;
        TextView giftPriceTV;


        public VipViewHolder(View convertView) {
            giftLL = (LinearLayout) convertView.findViewById(R.id.gift_ll);
            giftSDV = (SimpleDraweeView) convertView.findViewById(R.id.gift_iv);
            giftNameTV = (TextView) convertView.findViewById(R.id.gift_name_tv);
            giftPriceTV = (TextView) convertView.findViewById(R.id.gift_price_tv);

        }
    }
}
