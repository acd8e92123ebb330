/*
 * Feeds a list of string maps to a ListView, one row per map. Each row is inflated once, its image
 * and text views are kept in a ViewHolder tag, and the row is refilled from the map's "image" and
 * "name" entries whenever it is reused.
 */
package com.evvito.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvito.R;
import com.evvito.utils.ImageLoaderUtil;

import java.util.List;
import java.util.Map;

/**
 * 路书列表的适配器, 图片取自每行的image
 */
public class RoadBookLineAdapter extends BaseAdapter {
	private List<Map<String, String>> list;
	private LayoutInflater layoutInflater;

	public RoadBookLineAdapter(List<Map<String, String>> list, Context context) {
		this.list = list;
		layoutInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled row already carries its ViewHolder in the tag, so only a new row pays for
	 * inflation and findViewById.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.item_road_book_line, null);
			holder.image = (ImageView) convertView.findViewById(R.id.irb_image);
			holder.name = (TextView) convertView.findViewById(R.id.irb_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A map without "image" passes a null url, which ImageLoaderUtil's options show as
		// image_headblack; a missing "name" gives setText(null), and the row shows empty text.
		ImageLoaderUtil.courseImageLoader(holder.image, list.get(position).get("image"));
		holder.name.setText(list.get(position).get("name"));
		return convertView;
	}

	public final class ViewHolder {
		public ImageView image;
		public TextView name;
	}
}
