/*
 * RecyclerView adapter for a nearby feed. Each nearby_view_item card shows the item's image, talk
 * text and favorable count, plus the poster's icon, nickname and a VIP mark. Poster details are
 * looked up on every bind through getInfo, which reads the local database and, on a miss, starts a
 * network fetch; its callback saves the user and calls notifyDataSetChanged, so the next bind
 * finds the cached row. Taps on a card go to the listener set through setOnItemClickListener,
 * together with the holder's position.
 */
package com.prilabex.once.common;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.prilabex.once.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageHolder>{

    private List<NearbyItemInfo> infos = new ArrayList<>();

    private OnItemClickListener onItemClickListener;

    private Context context;

    /**
     * Icon width from x31, read in both constructors without a try, so a missing resource makes
     * construction throw.
     */
    private int img_w = 0;

     private LayoutInflater inflater;

    public ImageAdapter(Context context){
        this.context = context;
        img_w = (int) context.getResources().getDimension(R.dimen.x31);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ImageAdapter(Context context, List<NearbyItemInfo> infos) {
        this.context = context;
        if(infos != null) {
            this.infos.addAll(infos);
        }
        img_w = (int) context.getResources().getDimension(R.dimen.x31);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.nearby_view_item, parent, false);
        return new ImageHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int position) {

        if(infos == null || infos.size() <=0){
            return;
        }

        holder.imageSimpleDraweeView.setImageURI(Uri.parse(infos.get(position).getImageUrl()));

        holder.moodTV.setText(infos.get(position).getTalk());
        holder.favorableTV.setText(infos.get(position).getFavorable());

        // On a database miss every entry is null for this bind: the icon falls back to an empty
        // Uri, the nickname text is null, and null is passed to Util.str2boolean for the VIP mark.
        String[] userinfo = getInfo(infos.get(position).getUserId());

        holder.iconSimpleDraweeView.setImageURI(Uri.parse(userinfo[0] == null? "" : userinfo[0]));
        holder.nickNameTV.setText(userinfo[1]);
        holder.vipIV.setVisibility(Util.str2boolean(userinfo[2])? View.VISIBLE:View.GONE);

    }

    /**
     * Loads path by building an ImageRequest and a controller with FrescoConfigConstants and
     * attaching that controller to the view.
     */
    private void fillingView(SimpleDraweeView simpleDraweeView, String path) {

        ImageRequest request = FrescoConfigConstants.getImageRequest(simpleDraweeView, path);
        DraweeController controller = FrescoConfigConstants.getDraweeController(request,simpleDraweeView);
        simpleDraweeView.setController(controller);
    }

    @Override
    public int getItemCount() {
        return infos == null? 0: infos.size();
    }

    /**
     * Null or empty input leaves the current items in place; otherwise the items are cleared and
     * refilled into the same list. No notify is done here.
     */
    public void setInfos(List<NearbyItemInfo> infos) {
        if(infos != null && infos.size() > 0) {
            clear();
            this.infos.addAll(infos);
        }
    }

    public List<NearbyItemInfo> getInfos() {
        return infos;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {

        void onItemClick(View v, int position);
    }

    /**
     * Returns {icon URL, nickName, isVip} from the first database row, always adding the img_w
     * suffix to the icon URL. On a miss the array stays all null, and the fetch below fills the
     * database for later binds.
     */
    private String[] getInfo(int userId) {
        boolean result = false;
        List<Map<String, String >> list;
        String[] userinfo = new String[3];
        list = DatabaseUtil.getInfoOfUser(context,userId,null,null);
        if(list != null) {
            for(Map<String, String> user : list) {
                result = true;
                String iconUrl = "http://cdn.photo-app.example/" + user.get("headImgKey") + "?imageView2/2/w/" + img_w;
                String nickName = user.get("nickName");
                String isVip = user.get("isVip");
                userinfo[0] = iconUrl;
                userinfo[1] = nickName;
                userinfo[2] = isVip;
                break;
            }
        }
        if(!result) {
            DataService dataService = new DataService(context);
            // Each miss starts its own request, so binding the same unknown user several times can
            // start several requests before the first save completes.
            dataService.getFriendInfo(userId + "", dataService.new ServiceCallback<FriendUserInfo>() {
                @Override
                public void onFinished(FriendUserInfo data) {
                    super.onFinished(data);
                    LoginInfo loginInfo = new LoginInfo();
                    loginInfo.setUserInfo(data.getUserInfo());
                    DatabaseUtil.saveUser(context, loginInfo);
                    // rebind so the freshly cached user is shown
                    notifyDataSetChanged();
                }
            });
        }
        return userinfo;
    }

    public class ImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        SimpleDraweeView imageSimpleDraweeView;
        SimpleDraweeView iconSimpleDraweeView;
        TextView nickNameTV;
        TextView moodTV;
        TextView favorableTV;
        ImageView vipIV;

        public ImageHolder(View itemView) {
            super(itemView);
            imageSimpleDraweeView = (SimpleDraweeView) itemView.findViewById(R.id.image_sdv);
            iconSimpleDraweeView = (SimpleDraweeView) itemView.findViewById(R.id.icon_sdv);
            nickNameTV = (TextView) itemView.findViewById(R.id.nick_name_tv);
            moodTV = (TextView) itemView.findViewById(R.id.mood_tv);
            favorableTV = (TextView) itemView.findViewById(R.id.favorable_num_tv);
            vipIV = (ImageView) itemView.findViewById(R.id.vip_iv);

            // The whole card is the click target, and the holder handles the click itself.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getPosition gives the holder's position at click time. setOnItemClickListener must
            // be called before any tap, because the listener is called without a null check.
            onItemClickListener.onItemClick(v, getPosition());
        }
    }

    /**
     * Empties in place without notifying; setInfos calls it before refilling.
     */
    public void clear(){
        if(infos.size() > 0){
            infos.clear();
        }
    }

}
