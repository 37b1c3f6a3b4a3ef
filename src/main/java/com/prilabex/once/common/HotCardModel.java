/*
 * Computes the display values for one FriendTimeLine card during construction: a sized image URL,
 * the poster's icon URL and nickname, the praise count as text, and a relative time-since-posted
 * string. Poster details come from the local database through getInfo. On a miss a network request
 * is started, and its callback later saves the user and fills iconUrl and nickName, so until then
 * those getters return empty strings. The Context is used for resources, the database and
 * DataService, and the setters only overwrite the computed values.
 */
package com.prilabex.once.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.prilabex.once.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

public class HotCardModel {

    private Context context;
    private String imageUrl;
    private String iconUrl = "";
    private String nickName = "";
    private String lateActiveTime;
    private String praise;
    private FriendTimeLine friendTimeLine;

    /**
     * createTime must match yyyy-MM-dd HH:mm:ss and is read in the device's default time zone.
     */
    private SimpleDateFormat format ;
    private int userId = 0;
    private int icon_w = 0;

    public HotCardModel(Context context, FriendTimeLine friendTimeLine) {

        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.context = context;
        this.friendTimeLine = friendTimeLine;
        Resources resources = context.getResources();
        int img_w = 0;
        if(resources != null) {
            try {
                img_w = (int) resources.getDimension(R.dimen.x284);
            }catch (Exception e) {
                img_w = 0;
            }
        }
        // Fallback when x284 does not resolve: a third of the original image width, so 900 gives
        // 300. With integer division a width below 3 gives 0, and the URL then has no suffix.
        if(img_w == 0) {
            img_w = friendTimeLine.getImgWidth()/3;
        }
        if(img_w > 0) {
            imageUrl = "http://cdn.photo-app.example/"+friendTimeLine.getImgKey()+"?imageView2/2/w/"+img_w;
        }else {
            imageUrl = "http://cdn.photo-app.example/"+friendTimeLine.getImgKey();
        }

        // icon_w has to be set before getInfo runs, because both the database path and the
        // callback path read it.
        if(resources != null) {
            try {
                icon_w = (int)resources.getDimension(R.dimen.x31);
            }catch (Exception e){

            }
        }
        //从数据库获取用户信息
        getInfo(friendTimeLine.getUserId());
        praise = friendTimeLine.getPraiseCount() + "";
        try {
            // Whole minutes since createTime, truncated, so 125000 ms gives 2. Any failure here
            // leaves lateActiveTime null and only logs the message when there is one.
            long m = (System.currentTimeMillis() - format.parse(friendTimeLine.getCreateTime()).getTime()) / (60 * 1000);
            lateActiveTime = getActiveTimeStr(m);
        }catch (Exception e) {
            if(e.getMessage() != null)
                Log.e("CardModel", e.getMessage());
        }
    }

    /**
     * Only the first database row is used: the loop breaks after it, and result records that a row
     * existed.
     */
    private void getInfo(int userId) {
        boolean result = false;
        List<Map<String, String >> list;
        list = DatabaseUtil.getInfoOfUser(context,userId,null,null);
        if(list != null) {
            for(Map<String, String> user : list) {
                result = true;
                iconUrl = "http://cdn.photo-app.example/" + user.get("headImgKey");
                // The width suffix is skipped when headImgKey is empty, leaving just the host
                // prefix plus that value.
                if(icon_w > 0 && !Util.isEmpty(user.get("headImgKey"))) {
                    iconUrl += "?imageView2/2/w/" + icon_w;
                }
                nickName = user.get("nickName");
                break;
            }
        }
        if(!result) {
            DataService dataService = new DataService(context);
            // Asynchronous. The callback writes this object's fields after construction and saves
            // the user, so later lookups for the same id hit the database.
            dataService.getFriendInfo(userId + "", dataService.new ServiceCallback<FriendUserInfo>() {
                @Override
                public void onFinished(FriendUserInfo data) {
                    super.onFinished(data);
                    LoginInfo loginInfo = new LoginInfo();
                    loginInfo.setUserInfo(data.getUserInfo());
                    DatabaseUtil.saveUser(context, loginInfo);
                    iconUrl = "http://cdn.photo-app.example/" + data.getUserInfo().getHeadImgKey();
                    if(icon_w > 0) {
                        iconUrl += "?imageView2/2/w/" + icon_w;
                    }
                    nickName = data.getUserInfo().getNickName();
                }
            });
        }
    }

    /**
     * Picks the coarsest unit that fits, using 30-day months. m=0 gives once_hot_in_m alone; 45
     * gives 45 plus once_hot_in_h; 90 gives m_h 1 plus once_hot_in_d; 3000 gives m_d 2 plus
     * once_hot_in_M; 50000 gives m_d 34, so m_m 1 plus once_hot_in_month. A negative m also falls
     * into the m < 60 branch.
     */
    private String getActiveTimeStr(long m) {
        String activeStr ="";
        Resources resources = context.getResources();
        int m_h = (int)(m/60);
        int m_d = (int)(m/(24*60));
        int m_m = (int)(m/(30*24*60));
        if(m == 0) {
            activeStr = resources.getString(R.string.once_hot_in_m);
        }else if(m < 60) {
            activeStr = m + resources.getString(R.string.once_hot_in_h);
        }else if(m_h < 24) {
            activeStr = m_h + resources.getString(R.string.once_hot_in_d);
        }else if(m_d < 30){
            activeStr = m_d + resources.getString(R.string.once_hot_in_M);
        }else if(m_m >= 1){
            activeStr = m_m + resources.getString(R.string.once_hot_in_month);
        }

        return activeStr;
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

    public FriendTimeLine getFriendTimeLine() {
        return friendTimeLine;
    }

    public void setFriendTimeLine(FriendTimeLine friendTimeLine) {
        this.friendTimeLine = friendTimeLine;
    }
}
