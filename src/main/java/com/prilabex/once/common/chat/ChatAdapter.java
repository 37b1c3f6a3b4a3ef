/*
 * Feeds a chat list from a private copy of ChatMessage rows. Each row's messageType picks one of
 * ten view types, a matching layout and a holder subclass, which getView then fills for the
 * friend's side (left) or the user's side (right). Avatar URIs get a width parameter added, using
 * a pixel width read once in the constructor. Per-row click listeners read the shared list and
 * context: photos open a gallery of every photo row, voice rows fetch or reuse a cached clip and
 * play it while a shared flag blocks overlapping plays, gift rows open a dialog or a detail
 * screen, and avatars load a timeline before opening a profile.
 */
package com.prilabex.once.common.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.prilabex.once.R;
import com.prilabex.once.activity.DynamicViewActivity2;
import com.prilabex.once.activity.GiftDetailActivity;
import com.prilabex.once.activity.data.DataActivity;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.DatabaseUtil;
import com.prilabex.once.common.FriendTimeLine;
import com.prilabex.once.common.NearbyItemInfo;
import com.prilabex.once.common.TimeLineAll;
import com.prilabex.once.common.UserInfo;
import com.prilabex.once.common.Util;
import com.prilabex.once.common.voice.SpeexPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends BaseAdapter {
	
	private Context context;
	
	private LayoutInflater inflater;

	/**
	 * Replaced as a whole by setChatMessageList and appended to by addMessage. Gift and voice
	 * listeners look up their position in whichever list is current when they are clicked, so
	 * replacing the list between bind and click changes which message they read.
	 */
	private List<ChatMessage> chatMessageList=new ArrayList<>();

	private UserInfo friendUserInfo;
	
	/**
	 * Base avatar URIs; getView and createGiftDialog call indexOf on them, so both must be
	 * non-null.
	 */
	private String friendIconUri,iconUri;

	/**
	 * Holds the player made by the most recent voicePlay; each play makes a new instance.
	 */
	SpeexPlayer splayer = null;

	/**
	 * Shared by every VoiceItemClickListener: false from a click until that click's delayed reset
	 * runs, so only one clip at a time is started and animated across the whole list.
	 */
	boolean canRead=true;
	
	/**
	 * Read only by getLeftBack: 0 picks one bubble drawable and any other value picks the other.
	 */
	private int friendSex;
	
public ChatAdapter(Context context, List<ChatMessage> chatMessageList,
		UserInfo friendUserInfo, String friendIconUri, String iconUri, int friendSex) {
	this.context = context;
	this.chatMessageList = new ArrayList<>(chatMessageList);
	this.friendUserInfo=friendUserInfo;
	this.friendIconUri=friendIconUri;
	this.iconUri=iconUri;
	this.friendSex=friendSex;
	
	this.inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	try{
		Resources rs = context.getResources();
		if(rs!=null){
			// getDimension returns pixels as a float and the cast truncates it, so 63.9 becomes
			// 63.
			img_w = (int)rs.getDimension(R.dimen.x32);  //用于Fresco加载头像
		}
		
	}catch(Exception ex){
	
		// A width of 0 turns off the width parameter, so every avatar URI is used as given.
		img_w=0;
	}
}
	/**
	 * 设置聊天内容
	 * @param msgList
	 */
	public void setChatMessageList(List<ChatMessage> msgList){
		// The list is copied, so rows the caller adds later, on any thread, reach the adapter
		// only through the next call. Callers must call notifyDataSetChanged themselves.
		this.chatMessageList = new ArrayList<>(msgList);
	}
	
	/**
	 * 增加一条消息，按照时间顺序
	 * @param msg
	 */
	public void addMessage(ChatMessage msg){
		// Does not sort or notify; the ListView shows the new row only after the caller calls
		// notifyDataSetChanged.
		this.chatMessageList.add(msg);
	}
	

	/* (non-Javadoc)
	 * @see android.widget.Adapter#isEnabled(int)
	 */
	@Override
	public boolean isEnabled(int position) {
		// Time rows (8) and system rows (99) report false, so the ListView treats them as
		// non-selectable separators.
		int type = chatMessageList.get(position).messageType;
		
		if(type==99 || type==8){
			return(false);
		}
		
		return(true);
	}


	@Override
	public int getCount() {
		return this.chatMessageList.size();
	}

	@Override
	public ChatMessage getItem(int position) {
		return this.chatMessageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private static final int MESSAGE_SYS=9;  //系统消息的item类型
	
	
	@Override
	public int getItemViewType(int position){
		
		int type= chatMessageList.get(position).messageType;
		
		// 99 is mapped to 9 so the result stays within the 0..9 range that getViewTypeCount
		// declares; the ListView's recycler indexes its scrap views by this number.
		if(type==99) type=MESSAGE_SYS;

		return(type);

	}
	
	/**
	 * 视图类型 0~9，类型99按系统消息显示
	 */
	@Override
	public int getViewTypeCount(){
		// Ten types cover 0 through 9, where 9 is the MESSAGE_SYS slot used for type 99.
		return(10);
	}
	
	/**
	 * Pixel width added to avatar URIs, set once in the constructor; 0 leaves URIs unchanged.
	 */
	private int img_w=0;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder=null;
	    ChatMessage chatMessage = getItem(position);
	    // Views are recycled per view type, so a tagged convertView already holds the holder class
	    // this row needs.
	    if(convertView!=null && convertView.getTag()!=null){
	    	holder=(ViewHolder)convertView.getTag();
	    }else {
		    	// The mapped type, not the raw messageType, picks the layout, so type 99 gets the
		    	// system layout.
		    	int messageType = this.getItemViewType(position);
		    	switch(messageType){
	    	
		    	case 1:
		    		convertView = this.inflater.inflate(R.layout.chat_photo_item,null);
		    	    holder=new PictureViewHolder(convertView);
		    		break;
		    		
		    	case 2:
		    		convertView = this.inflater.inflate(R.layout.chat_voice_item,null);
		    		holder=new VoiceViewHolder(convertView);
		    		break;
		    		
		    	case 3:
				case 7:
		     	    convertView = this.inflater.inflate(R.layout.chat_gift_item,null);
					holder=new GiftViewHolder(convertView);
		    		break;
		    		
		    	case 8:
		    		convertView = this.inflater.inflate(R.layout.chat_item_message_time,null);
		    		holder=new TimeViewHolder(convertView);
		    		break;

				case MESSAGE_SYS:
					convertView = this.inflater.inflate(R.layout.chat_item_sys,null);
					holder=new SysViewHolder(convertView);
					break;
	
				case 0:
				case 4:
				case 5:
				case 6:
			    	convertView = this.inflater.inflate(R.layout.chat_item,null);
			    	holder=new MessageViewHolder(convertView);
			    	break;

			    default:
			    	break;
			}
			
		  // Storing the holder in the tag lets a recycled view skip findViewById on its next bind.
		  convertView.setTag(holder);
	    }
		
		// Fills the view by holder class; each branch sets every view it uses again, because a
		// recycled view keeps the previous row's state.
		if(holder instanceof SysViewHolder){

			SysViewHolder thisHolder=(SysViewHolder)holder;


			if(chatMessage!=null) {
				try{
					// The body is kept as bytes; system, time, gift and text rows all decode it as
					// UTF-8.
					thisHolder.messageSysTV.setText(new String(chatMessage.bytes,"UTF-8"));
				}catch(UnsupportedEncodingException ex){
					if(ex.getMessage()!=null){
						Log.e("ChatAdapter:",ex.getMessage());
					}
				}
			}
		}else if(holder instanceof TimeViewHolder){

			TimeViewHolder thisHolder=(TimeViewHolder)holder;
			if(chatMessage!=null){
                try {
                    thisHolder.messageTimeTV.setText(new String(chatMessage.bytes,"UTF-8"));
                }catch(UnsupportedEncodingException ex){
                    if(ex.getMessage()!=null){
                        Log.e("ChatAdapter:",ex.getMessage());
                    }

                }
			}

		}else if(holder instanceof GiftViewHolder) {


			GiftViewHolder thisHolder = (GiftViewHolder) holder;
			if(chatMessage!=null) {
				try{
					thisHolder.chatMessageTV.setText(new String(chatMessage.bytes,"UTF-8"));
				}catch(UnsupportedEncodingException ex){
					if(ex.getMessage()!=null){
						Log.e("ChatAdapter:",ex.getMessage());
					}
				}
			}

			// left marks a message from the friend: friend avatar shown, user avatar hidden.
			if (chatMessage.left) {

				thisHolder.chatMessageTV.setTextColor(this.context.getResources().getColor(R.color.color_info_constellation_text));
				thisHolder.friendIconIV.setVisibility(View.VISIBLE);
				thisHolder.userIconIV.setVisibility(View.GONE);

		    	String my_uri=friendIconUri;
		    	// Adds the width only when img_w is known and the URI has no such parameter yet;
		    	// with img_w 63, avatar.jpg becomes avatar.jpg?imageView2/2/w/63, and a URI that
		    	// already carries it is not extended a second time.
		    	if(img_w>0 && my_uri.indexOf("imageView2")<0){
		             my_uri+="?imageView2/2/w/"+img_w;
			    }
			
				thisHolder.friendIconIV.setImageURI(Uri.parse(my_uri));

				thisHolder.giftRL.setBackgroundResource(getGiftBack(chatMessage));
				// The side flag decides what a click does: on the friend's side it opens the gift
				// dialog, on the user's side it opens the detail screen directly.
				thisHolder.giftRL.setOnClickListener(new GiftItemClickListener(position, true));

			} else {

				thisHolder.chatMessageTV.setTextColor(this.context.getResources().getColor(R.color.color_wright));
				thisHolder.friendIconIV.setVisibility(View.GONE);
				thisHolder.userIconIV.setVisibility(View.VISIBLE);

		        String my_uri=iconUri;
		        if(img_w>0 && my_uri.indexOf("imageView2")<0){
		             my_uri+="?imageView2/2/w/"+img_w;
		        }

		    
			    thisHolder.userIconIV.setImageURI(Uri.parse(my_uri));

			    thisHolder.giftRL.setBackgroundResource(getGiftBack(chatMessage));
			    thisHolder.giftRL.setOnClickListener(new GiftItemClickListener(position, false));
			}

		    // Gravity pushes the whole row to the sender's edge.
		    thisHolder.chatItemLL.setGravity(chatMessage.left ? Gravity.LEFT : Gravity.RIGHT);

		}else if(holder instanceof MessageViewHolder){

			MessageViewHolder thisHolder=(MessageViewHolder)holder;
			
			if(chatMessage!=null) {
				try{
					thisHolder.chatMessageTV.setText(new String(chatMessage.bytes,"UTF-8"));
				}catch(UnsupportedEncodingException ex){
					if(ex.getMessage()!=null){
						Log.e("ChatAdapter:",ex.getMessage());
					}
				}
			}
			
			if (chatMessage.left) {
				
				thisHolder.chatMessageTV.setTextColor(this.context.getResources().getColor(R.color.color_info_constellation_text));
				thisHolder.friendIconIV.setVisibility(View.VISIBLE);
				thisHolder.userIconIV.setVisibility(View.GONE);
				
	             String my_uri=friendIconUri;

				if(img_w>0 && my_uri.indexOf("imageView2")<0){
					my_uri+="?imageView2/2/w/"+img_w;
				}
				
				thisHolder.friendIconIV.setImageURI(Uri.parse(my_uri));

				// The friend's bubble follows the adapter-wide friendSex, while the user's bubble
				// (getRightBack) follows each message's own female flag.
				thisHolder.chatMessageTV.setBackgroundResource(getLeftBack());

			} else {

				thisHolder.chatMessageTV.setTextColor(this.context.getResources().getColor(R.color.color_wright));
				thisHolder.friendIconIV.setVisibility(View.GONE);
				thisHolder.userIconIV.setVisibility(View.VISIBLE);
				
                String my_uri=iconUri;
                if(img_w>0 && my_uri.indexOf("imageView2")<0){
                   my_uri+="?imageView2/2/w/"+img_w;
                }
                
				thisHolder.userIconIV.setImageURI(Uri.parse(my_uri));

				thisHolder.chatMessageTV.setBackgroundResource(getRightBack(chatMessage));
			}

			thisHolder.chatItemLL.setGravity(chatMessage.left ? Gravity.LEFT : Gravity.RIGHT);


		}else if(holder instanceof PictureViewHolder){
			
			PictureViewHolder thisHolder=(PictureViewHolder)holder;
			
		    int iconWidth=0,iconHeight=0;

			
			// attr1 and attr2 carry pixel width and height as decimal strings; an empty string
			// falls back to a dimension resource, and any other value must parse as an integer.
			if("".equals(chatMessage.attr1)){
				iconWidth=(int)this.context.getResources().getDimension(R.dimen.x208);
			}else{
				iconWidth=Integer.parseInt(chatMessage.attr1);
			}
			
			if("".equals(chatMessage.attr2)){
				iconHeight=(int)this.context.getResources().getDimension(R.dimen.y183);
			}else{
			    iconHeight=Integer.parseInt(chatMessage.attr2);
			}

			// Each side is halved once if it is too large: width 480 becomes 240, 241 becomes 120,
			// and 1000 becomes 500, which stays above the limit; height 800 becomes 400.
			if(iconWidth>240){
				
				iconWidth=iconWidth/2;
			}
			
            if(iconHeight>400){
				
            	iconHeight=iconHeight/2;
			}
			
			// The image views sit in a RelativeLayout, so RelativeLayout params with the computed
			// pixel size are set on whichever side is shown.
			RelativeLayout.LayoutParams param=new RelativeLayout.LayoutParams(iconWidth,iconHeight);


			if (chatMessage.left) {
				
				thisHolder.messageLeftIV.setVisibility(View.VISIBLE);
				thisHolder.messageRightIV.setVisibility(View.GONE);
				thisHolder.messageLeftIV.setLayoutParams(param);
				
				// The body bytes, decoded with the platform default charset, form the image key
				// added to the media host.
				thisHolder.messageLeftIV.setImageURI(Uri.parse("http://cdn.media.example/"+new String(chatMessage.bytes)));

				thisHolder.friendIconIV.setVisibility(View.VISIBLE);
				thisHolder.userIconIV.setVisibility(View.GONE);
				
	             String my_uri=friendIconUri;

					if(img_w>0 && my_uri.indexOf("imageView2")<0){
						my_uri+="?imageView2/2/w/"+img_w;
					}
				
				thisHolder.friendIconIV.setImageURI(Uri.parse(my_uri));
				
			} else {
				
				thisHolder.messageLeftIV.setVisibility(View.GONE);
				thisHolder.messageRightIV.setVisibility(View.VISIBLE);
				
				thisHolder.messageRightIV.setLayoutParams(param);
				
				thisHolder.messageRightIV.setImageURI(Uri.parse("http://cdn.media.example/" + new String(chatMessage.bytes)));
				
				
				thisHolder.friendIconIV.setVisibility(View.GONE);
				thisHolder.userIconIV.setVisibility(View.VISIBLE);
				
                String my_uri=iconUri;
                if(img_w>0 && my_uri.indexOf("imageView2")<0){
                   my_uri+="?imageView2/2/w/"+img_w;
                }
                
				thisHolder.userIconIV.setImageURI(Uri.parse(my_uri));
				
			}
			
			// A new listener is built on each bind and takes a snapshot of every photo URL in the
			// list at that moment.
			thisHolder.messageRL.setOnClickListener(new PicItemClickListener(position));
			
		    thisHolder.chatItemLL.setGravity(chatMessage.left ? Gravity.LEFT : Gravity.RIGHT);

			  
		}else if(holder instanceof VoiceViewHolder){

			VoiceViewHolder thisHolder=(VoiceViewHolder)holder;
			
			if (chatMessage.left) {
				
				 thisHolder.voiceRightRL.setVisibility(View.GONE);
				 thisHolder.voiceLeftRL.setVisibility(View.VISIBLE);
					
				 thisHolder.friendIconIV.setVisibility(View.VISIBLE);
				 thisHolder.userIconIV.setVisibility(View.GONE);
				
	             String my_uri=friendIconUri;
	             if(img_w>0 && my_uri.indexOf("imageView2")<0){
	                  my_uri+="?imageView2/2/w/"+img_w;
	             }
	             
				 thisHolder.friendIconIV.setImageURI(Uri.parse(my_uri));
				 
				 // attr1 holds the clip length in whole seconds; VoiceItemClickListener parses the
				 // same field to time its animation.
				 thisHolder.voiceTimeLeftTV.setText(chatMessage.attr1);
				 
				 thisHolder.voiceLeftRL.setBackgroundResource(getLeftBack());
				
				 // The listener gets this side's icon view so it can swap in the playing
				 // animation.
				 thisHolder.voiceLeftRL.setOnClickListener(new VoiceItemClickListener(thisHolder.voiceLeftIV, position, true));
				 
			} else {
				
				 thisHolder.voiceLeftRL.setVisibility(View.GONE);
				 thisHolder.voiceRightRL.setVisibility(View.VISIBLE);
					
				 thisHolder.friendIconIV.setVisibility(View.GONE);
				 thisHolder.userIconIV.setVisibility(View.VISIBLE);
				 
                 String my_uri=iconUri;
                 if(img_w>0 && my_uri.indexOf("imageView2")<0){
                      my_uri+="?imageView2/2/w/"+img_w;
                 }
                 
				 thisHolder.userIconIV.setImageURI(Uri.parse(my_uri));
				 
				 thisHolder.voiceTimeRightTV.setText(chatMessage.attr1);
				 
				 thisHolder.voiceRightRL.setBackgroundResource(getRightBack(chatMessage));
				 
				 thisHolder.voiceRightRL.setOnClickListener(new VoiceItemClickListener(thisHolder.voiceRightIV, position, false));
				 
			}
			
			thisHolder.chatItemLL.setGravity(chatMessage.left ? Gravity.LEFT : Gravity.RIGHT);

		}
		

		return convertView;
	}
	
	/**
	 * Bubble for the friend's text and voice messages.
	 */
	private int getLeftBack() {
		 if(friendSex==0){
			 return(R.drawable.im_bubble_trial_4);
		 }else{
			 return(R.drawable.im_bubble_trial_6);
		 }
	}

	/**
	 * Bubble for the user's own text and voice messages, chosen per message.
	 */
	private int getRightBack(ChatMessage msg) {

		if(msg.female){
			return(R.drawable.im_bubble_trial_3);
		}else{
			return(R.drawable.im_bubble_trial_5);
		}

		
	}
	
	/**
	 * Gift bubble by side only, with no dependence on sex.
	 */
	private int getGiftBack(ChatMessage msg) {
		return msg.left ? R.drawable.im_bubble_trial_8 : R.drawable.im_bubble_trial_7;
	}
	
	
	
	/**
	 * BitmapFactory returns null when the bytes do not decode as an image.
	 */
	public Bitmap decodeToBitmap(byte[] decodedByte) {
		return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	}
	
	/**
	 * Opens the image viewer positioned at the clicked photo among all photo rows.
	 */
	public class PicItemClickListener implements OnClickListener{

		int picPosition=0;
		
		List<String> urls=new ArrayList<String>();
		
		/**
		 * Collects every type-1 row in list order, then looks for the clicked row's URL. For rows
		 * [text, photo A, voice, photo B], a click at position 3 gives urls [A, B] and picPosition
		 * 1; if two photos share a key, the first match wins.
		 */
		public PicItemClickListener(int position) {
			for(ChatMessage chatMessage : chatMessageList){
				if(chatMessage.messageType==1){
					 urls.add("http://cdn.media.example/"+new String(chatMessage.bytes));
				}
			}
			
			String clickUrl=("http://cdn.media.example/" + new String(chatMessageList.get(position).bytes));
			
			for(int i=0;i<urls.size();i++){
				if(clickUrl.equals(urls.get(i))){
					picPosition=i;
					break;
				}
			}
		}

		@Override
		public void onClick(View v) {
			
			Intent intent=new Intent(context,DynamicViewActivity2.class);
			// The viewer receives the URL list as a JSON array of strings plus the start index.
			intent.putExtra("imageUrls",new Gson().toJson(urls));
			intent.putExtra("position",picPosition);
			context.startActivity(intent);
		}
		
	}
	
	/**
	 * 语音播放
	 */
	private void voicePlay(int position){
		
		// The body bytes are the clip id; the clip is cached as <id>.spx under once_cache/voice in
		// the app storage directory.
		ChatMessage ca = this.chatMessageList.get(position);
		
		if(ca!=null){
			//加入缓存目录
			final String msgId=new String(ca.bytes);

			String out_file_path= (Util.getStorageDirectory().getPath() + "/once_cache/voice");

			File ff=new File(out_file_path);
			if(!ff.exists()){
				ff.mkdirs();
			}

			final String out_file= (out_file_path +"/"+ msgId +".spx");

			File f=new File(out_file);
			// Rejects an id whose resolved path leaves the cache directory, for example one
			// containing "../", before anything is read or written.
			if(!isInsideDir(ff, f)){
				Log.e("voicePlay","invalid voice id: "+msgId);
				return;
			}
			// A cached clip plays straight away on the calling thread, with no network access.
			if(f.exists()){  //文件下载过
				
				splayer = new SpeexPlayer(out_file);
			    splayer.startPlay();
			}else{

				 // Otherwise the clip is fetched on a background thread; params[0] is the source
				 // URL and params[1] the target file.
				 new AsyncTask<String, Void, String>(){
					  
					  @Override
						protected String doInBackground(String... params) {
					    	int length=0;

							InputStream is =null;

							FileOutputStream fos=null;
							
							try {
								URL url = new URL(params[0]);
								HttpURLConnection conn = (HttpURLConnection) url.openConnection();
								// Both timeouts are 3 s; the read timeout limits each wait for
								// data, not the whole download.
								conn.setConnectTimeout(3000);
								conn.setReadTimeout(3000);
								conn.setRequestMethod("GET");
								is = conn.getInputStream();
								
								byte buffer[]=new byte[5120];
								
								fos=new FileOutputStream(new File(params[1]));
								
								// Copies in 5120-byte chunks until read returns -1 at end of
								// stream.
								while((length=is.read(buffer))!=-1){
									fos.write(buffer,0,length);
								}
								
								fos.flush();
								
								// Returning the path signals success; the finally block closes
								// both streams before the value is handed back.
								return(params[1]);
								
							} catch (Exception e) {
							    
								if(e.getMessage()!=null){
								     Log.e("voicePlay",e.getMessage());
								}
								// A partial file would be taken for a downloaded clip on the
								// next click.
								new File(params[1]).delete();
							}finally{
								try{
									if(fos!=null){
										fos.close();
									}
									if(is!=null){
										is.close();
									}
								}catch(Exception ex){
									
								}
							}
					    	
						   return(null);
					  }

					@Override
					protected void onPostExecute(String msg) {
						
						super.onPostExecute(msg);
						
						// onPostExecute runs on the UI thread; a null path means the download
						// failed, so nothing plays.
						if(msg!=null){
							
							splayer = new SpeexPlayer(msg);
						    splayer.startPlay();
						}
							
					  }
						    
				 }.execute("http://cdn.media.example/"+msgId,out_file);
				
			}
			
		}
		
		
	}
	
	
	/**
	 * Canonical paths resolve ".." and symbolic links; adding the separator keeps a sibling such
	 * as voice2/x from matching the directory voice. If either path cannot be resolved, the file
	 * counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Starts a voice clip and runs the playing animation for the clip's stated length.
	 */
	public class VoiceItemClickListener
			implements
				OnClickListener {

		int position = -1;
		
		AnimationDrawable animationDrawable;
		
		boolean left = false;
		
		ImageView imageView;
		
		public VoiceItemClickListener(ImageView imageView,int position, boolean left) {
			
			this.position = position;
			
			this.left = left;
			
			this.imageView=imageView;
		}

		@Override
		public void onClick(View v) {
			
			// Clicks that arrive while any clip's timer is running do nothing.
			if(canRead) {
				
				canRead=false;
				
				if (left) {
					imageView.setImageResource(R.drawable.voice_decibel_left);  // 设置动画的资源图片
				} else {
					imageView.setImageResource(R.drawable.voice_decibel_right);  // 设置动画的资源图片
				}
				
				// The drawable is cast to AnimationDrawable, so both voice_decibel resources must
				// be animation lists.
				animationDrawable = (AnimationDrawable) imageView.getDrawable();
				animationDrawable.start();
				voicePlay(position);
				// Seconds to milliseconds: attr1 "5" gives 5000. The timer is not tied to
				// playback, so the reset fires after this delay even if the download fails or the
				// clip ends at another time.
				int time=Integer.parseInt(chatMessageList.get(position).attr1)*1000;
				
				// The Handler is bound to the clicking (UI) thread, so the reset runs there and
				// can touch the view.
				Handler handler=new Handler();
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
								 
						if (left){
							// Restores the still icon and the shared flag so another clip can
							// start.
							imageView.setImageResource(R.drawable.icon_sound_left_3);
						}else{
							imageView.setImageResource(R.drawable.icon_sound_right_3);
							}
						
						animationDrawable.stop();
						canRead=true;
						}
						},time);
				
				
				}
			}
		
		
	 }
	
	
	// 点击头像响应，进入用户资料界面
	
	public class IconOnclickListener implements OnClickListener{

		  /**
		   * true opens the friend's profile, false the user's own.
		   */
		  private boolean left=false;
		
		  public IconOnclickListener(boolean left){
			  this.left=left;
		  }
		  
		private List<NearbyItemInfo> infos;
		
		private UserInfo userInfo;
		
		@Override
		public void onClick(View v) {
			
			if(left){
				// With no friend info, the click does nothing.
				if(friendUserInfo==null){
					return;
				}
				userInfo=friendUserInfo;
				
			}else{
				
				// The user's own profile comes from the local database, keyed by the current user
				// id.
				userInfo=DatabaseUtil.getUser(context, Util.getUserId(context),null,null);
				
			}
			
			userPage();
			
		}

		/**
		 * Asks for statuses 0 through getStatusesTotal and opens DataActivity when the callback
		 * runs, even if the list is empty.
		 */
		private void userPage() {
			//获取用户的动态信息
			infos=new ArrayList<>();
			
			DataService dataService = new DataService(context);
			
			dataService.getFriendTimeLine(userInfo.getUserId(),0,userInfo.getStatusesTotal(), dataService.new ServiceCallback<TimeLineAll>() {
				
				@Override
				public void onFinished(TimeLineAll timeLineAll) {
					
					super.onFinished(timeLineAll);
					
					int dynamicCount=timeLineAll.getStatusesList().size();
					
					if(dynamicCount!=0){
						
						// This local width is separate from the field of the same name and uses
						// its own dimension.
						int img_w=0;

						try{
							img_w=(int)context.getResources().getDimension(R.dimen.x284);
						}catch(Exception ex){

							img_w=0;
                        }

						for (int i = 0; i < dynamicCount; i++) {
							
							FriendTimeLine friendTimeLine = timeLineAll.getStatusesList().get(i);
							
							NearbyItemInfo info = new NearbyItemInfo();
							info.setUserId(friendTimeLine.getUserId());
							//取不到尺寸时用原图宽度的三分之一

							if(img_w==0){
								img_w=friendTimeLine.getImgWidth()/3;
							}

							// A positive width adds the size parameter; otherwise the plain image
							// URL is used.
							if(img_w>0){
								info.setImageUrl("http://cdn.media.example/"
										+ friendTimeLine.getImgKey() + "?imageView2/2/w/"+ img_w);
							}else{
								info.setImageUrl("http://cdn.media.example/"
										+ friendTimeLine.getImgKey());
							}

							
							info.setIconUrl("");
							info.setTalk(friendTimeLine.getContent());
							// Counts are stored as strings.
							info.setFavorable(friendTimeLine.getPraiseCount() + "");
							info.setCreateTime(friendTimeLine.getCreateTime());
							info.setShareCount(friendTimeLine.getShareCount() + "");
							info.setStatusesId(friendTimeLine.getStatusesId());
							info.setIsPraise(friendTimeLine.isPraise());
							
							infos.add(info);
						}
						
					}

					// The user and the built list travel to the profile screen as JSON extras.
					Intent intent = new Intent(context, DataActivity.class);
					intent.putExtra("info", new Gson().toJson(userInfo));
					intent.putExtra("dynamic", new Gson().toJson(infos));
					context.startActivity(intent);
					
				}
				
				
			});
			
		  }
			
	}
	
	
	/**
	 * Empty base type that lets getView keep any holder under one tag and pick the branch with
	 * instanceof.
	 */
	public class ViewHolder{
		
		
	}
	
	/**
	 * Avatar listeners are attached once when the holder is made, because they do not depend on
	 * the row.
	 */
	public class MessageViewHolder extends ViewHolder {
	    LinearLayout chatItemLL;
	    SimpleDraweeView friendIconIV,userIconIV;
	    TextView chatMessageTV;
	    
	    public MessageViewHolder(View view ){
			chatItemLL = (LinearLayout) view.findViewById(R.id.chat_item_ll);
			friendIconIV = (SimpleDraweeView) view.findViewById(R.id.friend_icon_chat_iv);
			userIconIV = (SimpleDraweeView) view.findViewById(R.id.user_icon_chat_iv);
			chatMessageTV = (TextView) view.findViewById(R.id.message_tv);
			
			friendIconIV.setOnClickListener(new IconOnclickListener(true));
			userIconIV.setOnClickListener(new IconOnclickListener(false));
			
	    }
	  }
	
    /**
     * Like the text holder, plus the gift container that receives the bubble and the click
     * listener.
     */
    public class GiftViewHolder extends ViewHolder {
        LinearLayout chatItemLL;
        SimpleDraweeView friendIconIV,userIconIV;
        RelativeLayout giftRL;
        TextView chatMessageTV;

        public GiftViewHolder(View view ){
            chatItemLL = (LinearLayout) view.findViewById(R.id.chat_item_ll);
            friendIconIV = (SimpleDraweeView) view.findViewById(R.id.friend_icon_chat_iv);
            userIconIV = (SimpleDraweeView) view.findViewById(R.id.user_icon_chat_iv);
            giftRL = (RelativeLayout) view.findViewById(R.id.gift_rl);
            chatMessageTV= (TextView) view.findViewById(R.id.message_tv);

            friendIconIV.setOnClickListener(new IconOnclickListener(true));
			userIconIV.setOnClickListener(new IconOnclickListener(false));

        }
    }

	/**
	 * One text view holding the decoded system text.
	 */
	public class SysViewHolder extends ViewHolder {
		TextView messageSysTV;
		public SysViewHolder(View view ){
			messageSysTV=(TextView) view .findViewById(R.id.message_sys_tv);
		}
	}

	/**
	 * One text view holding the decoded time label.
	 */
	public class TimeViewHolder extends ViewHolder {
		TextView messageTimeTV;
		public TimeViewHolder(View view ){
			messageTimeTV=(TextView) view .findViewById(R.id.message_time_tv);
		}
	}

	/**
	 * Holds both the left and right voice bubbles; getView shows one side and hides the other.
	 */
	public class VoiceViewHolder extends ViewHolder {

		LinearLayout chatItemLL;
		SimpleDraweeView friendIconIV,userIconIV;
		RelativeLayout voiceLeftRL;
		ImageView voiceLeftIV;
		TextView voiceTimeLeftTV;
		RelativeLayout  voiceRightRL;
		ImageView voiceRightIV;
		TextView voiceTimeRightTV;
		
		public VoiceViewHolder(View view ){
			
			chatItemLL = (LinearLayout) view.findViewById(R.id.chat_item_ll);
			
			friendIconIV = (SimpleDraweeView) view.findViewById(R.id.friend_icon_chat_iv);
			userIconIV = (SimpleDraweeView) view.findViewById(R.id.user_icon_chat_iv);
			
			voiceLeftRL=(RelativeLayout) view.findViewById(R.id.voice_left_ll);
			
			voiceLeftIV=(ImageView) view.findViewById(R.id.voice_left_iv);
			
			voiceTimeLeftTV=(TextView) view.findViewById(R.id.voice_time_left_tv);
			
			voiceRightRL=(RelativeLayout) view.findViewById(R.id.voice_right_ll);
			voiceRightIV=(ImageView) view.findViewById(R.id.voice_right_iv);
			voiceTimeRightTV=(TextView) view.findViewById(R.id.voice_time_right_tv);
			
			
			friendIconIV.setOnClickListener(new IconOnclickListener(true));
			userIconIV.setOnClickListener(new IconOnclickListener(false));
			
		}
	}

	
	/**
	 * Holds one image view per side; the container messageRL takes the gallery click.
	 */
	public class PictureViewHolder extends ViewHolder{
		
		LinearLayout chatItemLL;
		
	    SimpleDraweeView friendIconIV, userIconIV,messageRightIV,messageLeftIV;
	   
	    RelativeLayout messageRL;
	    
	    public PictureViewHolder(View view){
	    	
	    	chatItemLL = (LinearLayout) view.findViewById(R.id.chat_item_ll);
			
			friendIconIV = (SimpleDraweeView) view.findViewById(R.id.friend_icon_chat_iv);
			userIconIV = (SimpleDraweeView) view.findViewById(R.id.user_icon_chat_iv);
	    	
	    	messageRightIV=(SimpleDraweeView) view.findViewById(R.id.message_right_sdv);
	    	
	    	messageLeftIV=(SimpleDraweeView) view.findViewById(R.id.message_left_sdv);
	    	
	    	messageRL=(RelativeLayout) view.findViewById(R.id.message_rl);
	    	
	    	friendIconIV.setOnClickListener(new IconOnclickListener(true));
			userIconIV.setOnClickListener(new IconOnclickListener(false));
			
	    	
	    }
	    
	    
	}




	/**
	 * Latest dialog made by GiftItemClickListener; the close, open and back-key handlers dismiss
	 * this field rather than their own dialog.
	 */
	private Dialog giftDialog;

	public class GiftItemClickListener
			implements
			OnClickListener {

		int position = -1;

		boolean left = false;

		public GiftItemClickListener(int position, boolean left) {

			this.position = position;

			this.left = left;

		}

		@Override
		public void onClick(View v) {

			if (left) {

				// A new dialog is built on each click and stored in giftDialog before it is shown.
				giftDialog = createGiftDialog(position);
				giftDialog.show();

			} else {

				//跳转到GiftDetailActivity显示详情
				Intent intent = new Intent(context, GiftDetailActivity.class);

				// The user's own gift opens the detail screen as not received, with no sender
				// info.
				intent.putExtra("received", false);
				intent.putExtra("giftId", chatMessageList.get(position).attr1);
				intent.putExtra("giftNum", chatMessageList.get(position).attr2);
				intent.putExtra("content", new String(chatMessageList.get(position).bytes));

				context.startActivity(intent);
			}
		}


	}

	/**
	 * Builds the dialog for a gift received from the friend, showing the friend's avatar and
	 * nickname with a close action and an open action.
	 */
	public Dialog createGiftDialog(final int position) {


		View v = LayoutInflater.from(context).inflate(R.layout.dialog_gift_view, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_gift_view_ll);
		SimpleDraweeView iconSDV= (SimpleDraweeView)v.findViewById(R.id.user_icon_chat_iv);


		// Local width from its own dimension; if it cannot be read it stays 0 and the avatar URI
		// is used unchanged.
		int img_w=0;

		try{
			Resources resources = context.getResources();
			if(resources!=null){
				img_w = (int)resources.getDimension(R.dimen.x44);
			}
		}catch(Exception ex){

		}

		String my_uri=friendIconUri;
		if(img_w>0 && my_uri.indexOf("imageView2")<0){
			my_uri+="?imageView2/2/w/"+img_w;
		}

		iconSDV.setImageURI(Uri.parse(my_uri));

		ImageView closeImageView = (ImageView) v.findViewById(R.id.gift_close_iv);

		TextView nickNameTV=(TextView) v.findViewById(R.id.nickname_tv);

		// Shows an empty nickname when friend info is missing.
		nickNameTV.setText(friendUserInfo==null?"":friendUserInfo.getNickName());

		closeImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				giftDialog.dismiss();
			}
		});

		TextView openTV=(TextView) v.findViewById(R.id.gift_open_tv);

		openTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				giftDialog.dismiss();

				//跳转到GiftDetailActivity显示详情
				Intent intent = new Intent(context, GiftDetailActivity.class);

				// Received gifts also carry the friend's info as JSON for the detail screen.
				intent.putExtra("received", true);
				intent.putExtra("info", new Gson().toJson(friendUserInfo));
				intent.putExtra("giftId", chatMessageList.get(position).attr1);
				intent.putExtra("giftNum", chatMessageList.get(position).attr2);
				intent.putExtra("content", new String(chatMessageList.get(position).bytes));

				context.startActivity(intent);

			}
		});

		Dialog dialog = new Dialog(context, R.style.loadingDialog);
		// Not cancelable, so Back does not dismiss the dialog by default; the key listener below
		// dismisses it on the key-down instead.
		dialog.setCancelable(false);

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					//返回键关闭礼物对话框
					if (giftDialog != null && giftDialog.isShowing()) {
						giftDialog.dismiss();
					}
				}
				// Returning false leaves the event unconsumed by this listener.
				return false;
			}
		});


		// The inner LinearLayout becomes the content and fills the dialog window.
		dialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return dialog;
	}
}
