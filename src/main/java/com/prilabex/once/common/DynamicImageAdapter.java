/*
 * Feeds a RecyclerView whose first position is a caller-supplied header view and whose later
 * positions show one image per NearbyItemInfo. Adapter position p maps to list index p - 1 in both
 * binding and clicks. getItemCount adds one for the header, so an empty list still shows the
 * header. Clicks reach OnItemClickListener with the list index, not the adapter position.
 */
package com.prilabex.once.common;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.prilabex.once.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户动态图片网格：位置0是头部view（当前动态），其后每项一张动态图片
 */
public class DynamicImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	private List<NearbyItemInfo> infos;
	private View header;
	private LayoutInflater inflater;
	private OnItemClickListener onItemClickListener;

	/**
	 * infos 直接作为数据列表（不复制），调用者向其中添加后 notify 即可
	 */
	public DynamicImageAdapter(Context context, List<NearbyItemInfo> infos, View header) {
		// A null list becomes an internal empty list that only setInfos can replace.
		this.infos = infos == null ? new ArrayList<NearbyItemInfo>() : infos;
		this.header = header;
		inflater = LayoutInflater.from(context);
	}

	public boolean isHeader(int position) {
		return position == 0;
	}

	@Override
	public int getItemViewType(int position) {
		return isHeader(position) ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == TYPE_HEADER) {
			// Wraps the single header view given to the constructor; only position 0 uses this
			// type.
			return new RecyclerView.ViewHolder(header) {
			};
		}
		return new ImageHolder(inflater.inflate(R.layout.dynamic_image_item, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof ImageHolder) {
			// Adapter position 3 shows infos.get(2); a null url is parsed as an empty Uri.
			String url = infos.get(position - 1).getImageUrl();
			((ImageHolder) holder).imageSDV.setImageURI(Uri.parse(url == null ? "" : url));
		}
	}

	@Override
	public int getItemCount() {
		return infos.size() + 1;
	}

	/**
	 * Ignores null and does not notify, so the caller must call a notify method after replacing
	 * the list.
	 */
	public void setInfos(List<NearbyItemInfo> infos) {
		if (infos != null) {
			this.infos = infos;
		}
	}

	public List<NearbyItemInfo> getInfos() {
		return infos;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	/**
	 * position 为 getInfos() 中的序号（不含头部）
	 */
	public interface OnItemClickListener {
		void onItemClick(View v, int position);
	}

	public class ImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		SimpleDraweeView imageSDV;

		public ImageHolder(View itemView) {
			super(itemView);
			imageSDV = (SimpleDraweeView) itemView.findViewById(R.id.dynamic_image_sdv);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition is -1 while an update is pending, giving -2. The range check
			// filters that out along with the header.
			int position = getAdapterPosition() - 1;
			if (onItemClickListener != null && position >= 0 && position < infos.size()) {
				onItemClickListener.onItemClick(v, position);
			}
		}
	}
}
