/*
 * Builds the display data for one timeline card from a FriendTimeLine: an image URL sized by a
 * dimension resource, the poster's icon and nickname, the praise count as text and a relative age
 * string. Both constructors follow the same steps. The four-argument one also stores the dismiss
 * and click listeners and adds a size-based image URL case. User details come from the local
 * database through getInfo. When no record exists, a remote fetch is started that only saves the
 * user, so this instance keeps its empty icon and nickname. After construction, values are read
 * and changed through plain getters and setters.
 */
package com.prilabex.once.view.cardview.model;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.prilabex.once.R;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.FriendTimeLine;
import com.prilabex.once.common.FriendUserInfo;
import com.prilabex.once.common.LoginInfo;
import com.prilabex.once.view.cardview.Utils;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CardModel {

    private int statusesId;
    private String imageUrl;
    private String iconUrl = "";
    private String nickName = "";
    /**
     * Stays null when the age computation in the constructor throws.
     */
    private String lateActiveTime;
    private String praise;
    private int userid;

    private SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
    /**
     * Both listeners stay null unless the four-argument constructor sets them; the click listener
     * can also be set later through its setter.
     */
    private OnCardDismissedListener mOnCardDismissedListener = null;
    private  OnClickListener mOnClickListener = null;
    private Context context;

    public interface OnCardDismissedListener {
        void onLike(String statusesId);

        void onDislike();
    }

    public interface OnClickListener {
        void OnClickListener();
    }

    public OnCardDismissedListener getOnCardDismissedListener() {
        return this.mOnCardDismissedListener;
    }

    public void setOnClickListener(OnClickListener mOnClickListener) {
        this.mOnClickListener = mOnClickListener;
    }

    public OnClickListener getOnClickListener() {
        return this.mOnClickListener;
    }

    public CardModel(Context con, FriendTimeLine tl) {
        context = con;
        this.statusesId = tl.getStatusesId();

        int imageWidth = 0;
        try {
            Resources r = con.getResources();
            if (r != null) {
                // Resolves the x284 dimension in pixels; any failure leaves the width at 0 so the
                // fallback below applies.
                imageWidth = (int) r.getDimension(R.dimen.x284);
            }
        } catch (Exception e){}
        if (imageWidth == 0) {
            // Falls back to a third of the source width, so 900 gives 300; a source width below 3
            // still gives 0.
            imageWidth = tl.getImgWidth()/3;
        }

        // A positive width appends a resize parameter, as in ?imageView2/2/w/300; otherwise the
        // bare image key is used.
        if (imageWidth > 0) {
            this.imageUrl = "http://cdn.app.example/"+tl.getImgKey()+"?imageView2/2/w/"+imageWidth;
        }
        else{
            this.imageUrl = "http://cdn.app.example/"+tl.getImgKey();
        }
        // Must run after context is assigned, since getInfo reads resources and the database
        // through it.
        getInfo(tl.getUserId());
        this.praise = ""+tl.getPraiseCount();

        try {
            long now = System.currentTimeMillis();
            // createTime is read as epoch milliseconds; an unparsable value becomes 0, which gives
            // an age of decades and so an empty age string.
            long future = Utils.str2long(tl.getCreateTime());

            // Integer division truncates, so 119999 ms counts as 1 minute.
            long minutes = (now-future)/60000;
            this.lateActiveTime = getActiveTimeStr(minutes);

        } catch (Exception e){
            if (e.getMessage() != null) {
                Log.e("CardModel", e.getMessage());
            }
        }

        this.userid = tl.getUserId();
    }

    public CardModel(Context con, FriendTimeLine tl, OnCardDismissedListener listener, OnClickListener listener1) {
        context = con;
        this.statusesId = tl.getStatusesId();
        int imageWidth = 0;
        try {
            Resources r = con.getResources();
            if (r != null) {
                imageWidth = (int) r.getDimension(R.dimen.x284);
            }
        } catch (Exception e){}
        if (imageWidth == 0) {
            imageWidth = tl.getImgWidth()/3;
        }
            if (imageWidth > 0) {
                this.imageUrl = "http://cdn.app.example/" + tl.getImgKey() + "?imageView2/2/w/" + imageWidth;
            } else if (tl.getImgSize() > 1048576) {//1M
                this.imageUrl = "http://cdn.app.example/" + tl.getImgKey() + "?imageView2/2/w/" + tl.getImgWidth() / 3 + "/h/" + tl.getImgHeight() / 3;
            } else {
                this.imageUrl = "http://cdn.app.example/" + tl.getImgKey();
            }
            getInfo(tl.getUserId());
            this.praise = "" + tl.getPraiseCount();

            try {
                long now = System.currentTimeMillis();
                long future = Utils.str2long(tl.getCreateTime());
                long minutes = (now - future) / 60000;
                this.lateActiveTime = getActiveTimeStr(minutes);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e("CardModel", e.getMessage());
                }
            }

            this.userid = tl.getUserId();
            this.mOnCardDismissedListener = listener;
            this.mOnClickListener = listener1;
        }

    /**
     * Maps an age in minutes to text: 0 gives once_hot_in_m alone, 1 to 59 prefix the minutes,
     * under 24 hours prefix whole hours, and under 30 days prefix whole days; for example 90 gives
     * 1 followed by once_hot_in_d.
     */
    private String getActiveTimeStr(long minutes){
        String time = "";
        Resources r = context.getResources();
        if (minutes == 0) {
            time = r.getString(R.string.once_hot_in_m);
        } else if (minutes < 60){
            // A negative age, from a create time in the future, also lands in this branch.
            time = minutes+r.getString(R.string.once_hot_in_h);
        } else if (minutes/60 < 24){
            time = minutes/60+r.getString(R.string.once_hot_in_d);
        } else {
            // Ages of 30 days or more, such as 43200 minutes, leave the string empty.
            if (minutes/1440 < 30) {
                time = minutes / 1440 + r.getString(R.string.once_hot_in_M);
            }
        }
        return time;
    }

    /**
     * Fills iconUrl and nickName from the stored user record, appending a width parameter to the
     * icon URL when the x31 dimension resolves; with no record it requests the user remotely.
     */
    private void getInfo(int uid) {
        boolean isInnerfind = false;
        List<Map<String, String>> list = DatabaseUtil.getInfoOfUser(context, uid, null, null);
        if (list != null) {
            int iconWidth = 0;
            try {
                Resources r = context.getResources();
                if (r != null) {
                    iconWidth = (int)r.getDimension(R.dimen.x31);
                }
            } catch (Exception e){};
            // only the first stored record is used
            Iterator<Map<String, String>> iterator = list.iterator();
            if (iterator.hasNext()) {
                Map<String, String> map = iterator.next();
                isInnerfind = true;
                this.iconUrl = map.get("headImgUrl");
                if (iconWidth>0) {
                    this.iconUrl = this.iconUrl + "?imageView2/2/w/"+iconWidth;
                }
                this.nickName = map.get("nickName");
            }
        }
        // The remote result is only written to the database, so a later CardModel for this user
        // can find it locally, while this one keeps its defaults.
        if (!isInnerfind) {
            DataService dataService = new DataService(context);
            dataService.getFriendInfo(""+uid, dataService.new ServiceCallback<FriendUserInfo>(){
                @Override
                public void onFinished(FriendUserInfo info) {
                    super.onFinished(info);
                    LoginInfo au = new LoginInfo();
                    au.setUserInfo(info.getUserInfo());
                    DatabaseUtil.saveUser(context, au);
                }
            });
        }
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getLateActiveTime() {
        return lateActiveTime;
    }

    public void setLateActiveTime(String lateActiveTime) {
        this.lateActiveTime = lateActiveTime;
    }

    public String getPraise() {
        return praise;
    }

    public void setPraise(String praise) {
        this.praise = praise;
    }

    public int getStatusesId(){
        return statusesId;
    }

    public void setStatusesId(int id){
        this.statusesId = id;
    }

    public int getUserid(){
        return userid;
    }

    public void setUserid(int id){
        this.userid = id;
    }
}
