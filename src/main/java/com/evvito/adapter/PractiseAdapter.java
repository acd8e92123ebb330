/*
 * Feeds a ListView of practice events. Each row shows a picture chosen by position from
 * ImagesUrl.Urls, plus the name, city, total mileage and a state label coloured by game_state.
 * Inflated rows are reused through a Zujian holder kept in the view's tag. Tapping a row opens
 * PractiseItemActivity with the event id and user id. With no user, it opens LoginActivity and
 * finishes the hosting activity.
 */
package com.evvito.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvito.LoginActivity;
import com.evvito.PractiseItemActivity;
import com.evvito.R;
import com.evvito.context.AppContext;
import com.evvito.utils.ImageLoaderUtil;
import com.evvito.utils.ImagesUrl;

import java.util.List;
import java.util.Map;

public class PractiseAdapter extends BaseAdapter {
	/**
	 * The caller's list is kept as given, so the row count always follows its current size.
	 */
	private List<Map<String, String>> data;
	private Context context;
	private LayoutInflater layoutInflater;
	
	public PractiseAdapter(List<Map<String, String>> data, Context context) {
		super();
		this.data = data;
		this.context = context;
		layoutInflater=LayoutInflater.from(context);
	}

	public int getCount() {
		System.out.println("data.size()-->"+data.size());
		return  data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// The image comes from ImagesUrl.Urls by position, not from the row map. The array must
		// therefore have at least getCount() entries.
		String url=ImagesUrl.Urls[position];
		System.out.println("url----------->"+url);
		Zujian zj;
		// A new row is inflated only when there is no view to reuse. Otherwise its views come from
		// the tag.
		if(convertView==null){
			zj=new Zujian();
			convertView = layoutInflater.inflate(
					R.layout.item_xunlianlist, null);
			zj.imageView_game=(ImageView) convertView.findViewById(R.id.imageView_game);
			zj.tv_title_name=(TextView) convertView.findViewById(R.id.tv_title_name);
			zj.tv_start_time=(TextView) convertView.findViewById(R.id.tv_start_time);
			zj.tv_total=(TextView) convertView.findViewById(R.id.tv_total);
			zj.tv_state=(TextView) convertView.findViewById(R.id.tv_state);
			zj.tv_game_state=(TextView) convertView.findViewById(R.id.tv_game_state);
			zj.relativelayout=(RelativeLayout) convertView.findViewById(R.id.ix_relative);
			convertView.setTag(zj);
		}else{
			zj=(Zujian) convertView.getTag();
		}
		
		// game_state must be present. "1", "0" and "2" each set label text and colours. Any other
		// value leaves what a reused row last showed.
		if(data.get(position).get("game_state").equals("1")){
			zj.tv_state.setText("比赛中");
			zj.tv_state.setTextColor(Color.parseColor("#017BE8"));
			zj.tv_game_state.setBackgroundColor(Color.parseColor("#017BE8"));
		}else if(data.get(position).get("game_state").equals("0")){
			zj.tv_state.setText("即将开始");
			zj.tv_state.setTextColor(Color.parseColor("#9A9A9A"));
			zj.tv_game_state.setBackgroundColor(Color.parseColor("#7DC849"));
		}else if(data.get(position).get("game_state").equals("2")){
			zj.tv_state.setText("比赛结束");
			zj.tv_state.setTextColor(Color.parseColor("#9A9A9A"));
			zj.tv_game_state.setBackgroundColor(Color.parseColor("#999999"));
		}
		

		zj.tv_total.setText(data.get(position).get("total_mileage")+"km");
		// The start-time view is given the row's city.
		zj.tv_start_time.setText(data.get(position).get("city"));
		zj.tv_title_name.setText(data.get(position).get("name"));
		setImageForImageView(url,zj.imageView_game);	
		
		zj.relativelayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Needs a logged-in user with a user ID. The row's id and that user ID go to the
				// practice detail screen.
				if(AppContext.getUser_2()!=null&&(AppContext.getUser_2().getUserID()!=null)){
					Intent intent=new Intent(context,PractiseItemActivity.class);
					intent.putExtra("id",data.get(position).get("id"));
					System.out.println("选中的id----"+data.get(position).get("id"));
					intent.putExtra("userid",AppContext.getUser_2().getUserID());
					context.startActivity(intent);	
				}else {
					Intent intent = new Intent(context,LoginActivity.class);
					intent.putExtra("fromType",2);
		        	context.startActivity(intent);
		        	((Activity) context).finish();
				}		
			}
		});
		return convertView;
	}	
	/**
	 * The per-row holder stored as the view tag, so reused rows skip findViewById.
	 */
	public final class Zujian{
		public ImageView imageView_game;
		public TextView  tv_title_name,tv_start_time,tv_total,tv_state,tv_game_state;
		public RelativeLayout relativelayout;
	}
	private void setImageForImageView(String imageUrl,ImageView imageView){
		ImageLoaderUtil.courseImageLoader(imageView, imageUrl);
	}
}
