/*
 * Binds one CardModel to a card item view. It inflates view_card_inner when no recycled view is
 * passed in, then sets the image and icon URLs on the two drawee views and the nickname, age,
 * praise and statuses id on the text views.
 */
package com.prilabex.once.view.cardview.view;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.prilabex.once.R;
import com.prilabex.once.view.cardview.model.CardModel;

/**
 * This Adapter inflates a card item view and fills it from a CardModel.
 */
public final class SimpleCardStackAdapter extends CardStackAdapter {

    public SimpleCardStackAdapter(Context mContext) {
        super(mContext);
    }

    @Override
    public View getCardView(int position, CardModel model, View contentView, ViewGroup parent) {
        View v = contentView;
        // A recycled view is reused as it is; every field is overwritten below, so no content from
        // an earlier card remains.
        if (null == v) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.view_card_inner, parent, false);
            assert v != null;
        }
        SimpleDraweeView sdv = v.findViewById(R.id.image);
        sdv.setImageURI(Uri.parse(model.getImageUrl()));
        SimpleDraweeView sdv1 = v.findViewById(R.id.user_icon_sdv);
        sdv1.setImageURI(Uri.parse(model.getIconUrl()));
        TextView textNickName = v.findViewById(R.id.user_nickname_tv);
        textNickName.setText(model.getNickName());
        TextView textLastActiveTime = v.findViewById(R.id.last_active_time_tv);
        textLastActiveTime.setText(model.getLateActiveTime());
        TextView textFavorableNum = v.findViewById(R.id.favorable_num_tv);
        textFavorableNum.setText(model.getPraise());
        TextView textId = v.findViewById(R.id.hot_statuses_tv);
        // Concatenating with an empty string calls the text overload of setText, not the int
        // overload that treats its argument as a resource id.
        textId.setText(""+model.getStatusesId());

        return v;
    }
}
