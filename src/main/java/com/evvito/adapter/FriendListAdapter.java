/*
 * Binds a caller-supplied list of maps to friend-list rows, reusing each row's views through a
 * ViewHolder kept in its tag. Each row can show a section title and a person block; which appear
 * depends on the map's beflag, tag and type values, and the person fields come from its image,
 * name, duanwei, xunzhang, qiyuan and licheng entries.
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
 * 朋友列表的适配器: 好友请求(type 0)在前, 好友(type 1)在后, 每组第一行(tag 0)带组标题
 */
public class FriendListAdapter extends BaseAdapter {
    private List<Map<String, Object>> list;
    private LayoutInflater layoutInflater;

    /**
     * Keeps the caller's list itself, not a copy, so later changes to it show after
     * notifyDataSetChanged.
     */
    public FriendListAdapter(Context context, List<Map<String, Object>> list) {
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

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is none to recycle; its looked-up views ride along
        // in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.item_friend_list, null);
            holder.section = (TextView) convertView.findViewById(R.id.ifl_section);
            holder.person = convertView.findViewById(R.id.ifl_person);
            holder.image = (ImageView) convertView.findViewById(R.id.ifl_image);
            holder.name = (TextView) convertView.findViewById(R.id.ifl_name);
            holder.duanwei = (TextView) convertView.findViewById(R.id.ifl_duanwei);
            holder.xunzhang = (TextView) convertView.findViewById(R.id.ifl_xunzhang);
            holder.qiyuan = (TextView) convertView.findViewById(R.id.ifl_qiyuan);
            holder.licheng = (TextView) convertView.findViewById(R.id.ifl_licheng);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Map<String, Object> map = list.get(position);
        // FriendActivity's entry for "no requests" holds only beflag 0: it shows no person
        boolean noRequests = Integer.valueOf(0).equals(map.get("beflag"));
        // Only an Integer 0 counts: a missing beflag or a String "0" leaves the row a normal one.
        // Visibility is set on every call because a recycled row may come from the other kind.
        holder.person.setVisibility(noRequests ? View.GONE : View.VISIBLE);
        if (noRequests) {
            holder.section.setVisibility(View.VISIBLE);
            holder.section.setText("暂无好友请求");
            return convertView;
        }
        // The header is set or hidden for every row, again because of recycling: a row that once
        // held a group's first entry would otherwise keep its title.
        if (Integer.valueOf(0).equals(map.get("tag"))) {
            holder.section.setVisibility(View.VISIBLE);
            holder.section.setText(Integer.valueOf(0).equals(map.get("type")) ? "好友请求" : "我的好友");
        } else {
            holder.section.setVisibility(View.GONE);
        }
        ImageLoaderUtil.courseImageLoader(holder.image, (String) map.get("image"));
        // The name must be a String or the cast throws ClassCastException.
        holder.name.setText((String) map.get("name"));
        // Missing values print as null; example: licheng 12 shows as 里程:12km.
        holder.duanwei.setText("段位:" + map.get("duanwei"));
        holder.xunzhang.setText("勋章:" + map.get("xunzhang"));
        holder.qiyuan.setText("骑缘:" + map.get("qiyuan"));
        holder.licheng.setText("里程:" + map.get("licheng") + "km");
        return convertView;
    }

    public final class ViewHolder {
        public TextView section, name, duanwei, xunzhang, qiyuan, licheng;
        public ImageView image;
        public View person;
    }
}
