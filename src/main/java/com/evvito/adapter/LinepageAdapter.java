/*
 * Shows riding routes as RecyclerView cards with a thumbnail, the map name and the total distance,
 * using the same card layout as matches. Creator and match rows are hidden when each holder is
 * created. Rows only enter through addAll. Tapping a thumbnail loads the logged-in user and the
 * route distance into the shared AppContext.u3dServer, then opens UnityPlayerActivity with the
 * route's map file. Without a user ID it opens LoginActivity. A touch shows a pressed overlay,
 * which the click or any scroll hides.
 */
package com.evvito.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.evvito.LoginActivity;
import com.evvito.R;
import com.evvito.U3dServer;
import com.evvito.UnityPlayerActivity;
import com.evvito.context.AppContext;
import com.evvito.utils.ImageLoaderUtil;
import com.evvito.view.MarqueeText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LinepageAdapter extends RecyclerView.Adapter<LinepageAdapter.ViewHolder> {
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Backing rows with keys thumb, mapname, total and android_map_filename. Only addAll changes
     * this list, and it appends.
     */
    private List<Map<String, String>> mList = new ArrayList<>();
    private List<String> strList;
    /**
     * The RecyclerView that each holder's scroll listener is registered on.
     */
    private RecyclerView recycleView;

    public LinepageAdapter(Context context, List<String> strList, RecyclerView recycleview) {
        mContext = context;
        this.strList = strList;
        mInflater = LayoutInflater.from(context);
        recycleView = recycleview;
    }

    /**
     * Appends the given rows and rebinds every row.
     */
    public void addAll(List<Map<String, String>> list) {
        mList.addAll(list);
        notifyDataSetChanged();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        TableRow matchmodel;
        ImageView mImg, mImgsel;
        MarqueeText mNumberTxt;
        TextView mMileageTxt, mNumberTxtTag, mCreator;
        /**
         * Holds the listener from the last bind so the next bind can remove it before adding a new
         * one.
         */
        RecyclerView.OnScrollListener mScrollListener;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.view_pagechildview, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.mImg = (ImageView) view.findViewById(R.id.vp_image);
        viewHolder.mNumberTxt = (MarqueeText) view.findViewById(R.id.vp_number);
        viewHolder.mImgsel = (ImageView) view.findViewById(R.id.vp_image_sel);
        viewHolder.matchmodel = (TableRow) view.findViewById(R.id.tablerow_matchmodel);
        // Bind never changes these three views, so setting them once per holder keeps every route
        // card without creator, match row and match label.
        viewHolder.matchmodel.setVisibility(View.GONE);
        viewHolder.mMileageTxt = (TextView) view.findViewById(R.id.vp_mileage);
        viewHolder.mNumberTxtTag = (TextView) view.findViewById(R.id.textview_numbertag);
        viewHolder.mNumberTxtTag.setText("名称:");
        viewHolder.mCreator = (TextView) view.findViewById(R.id.vp_creator);
        viewHolder.mCreator.setVisibility(View.GONE);
        return viewHolder;
    }

    private void setImageForImageView(String imageUrl, ImageView imageView) {
        ImageLoaderUtil.courseImageLoader(imageView, imageUrl);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        setImageForImageView(mList.get(position).get("thumb"), viewHolder.mImg);
        viewHolder.mNumberTxt.setText(mList.get(position).get("mapname"));
        // total is shown as kilometres as it stands: "12" gives "12km".
        String mileage = "<font color='#65bf22'>" + mList.get(position).get("total") + "km</font></font>";
        viewHolder.mMileageTxt.setText(Html.fromHtml(mileage));
        viewHolder.mImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Launches the ride for this bound position, then hides the pressed overlay.
                clickItem(mList, position);
                viewHolder.mImgsel.setVisibility(View.GONE);
            }
        });

        viewHolder.mImg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returns false so the touch is not consumed and the click listener still fires.
                viewHolder.mImgsel.setVisibility(View.VISIBLE);
                return false;
            }
        });

        // Any scroll hides this holder's pressed overlay. A rebind replaces the holder's listener
        // instead of adding one more.
        recycleView.removeOnScrollListener(viewHolder.mScrollListener);
        viewHolder.mScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                viewHolder.mImgsel.setVisibility(View.GONE);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                viewHolder.mImgsel.setVisibility(View.GONE);
            }
        };
        recycleView.addOnScrollListener(viewHolder.mScrollListener);
    }

    /**
     * Needs a user whose user ID parses as an int. The row's android_map_filename is passed to the
     * Unity activity as map_filename.
     */
    private void clickItem(List<Map<String, String>> mlist, int position) {
        if (AppContext.getUser_2() != null && (AppContext.getUser_2().getUserID() != null)) {
            Intent intent = new Intent(mContext, UnityPlayerActivity.class);
            String map_filename = mlist.get(position).get("android_map_filename");
            intent.putExtra("map_filename", map_filename);

            // On first use the server is created, given the user, the route's total as mileage and
            // role type 1, then started on its own thread. This branch does not set match id, type
            // or loop.
            if (AppContext.u3dServer == null) {
                AppContext.u3dServer = new U3dServer();

                U3dServer.User user = AppContext.u3dServer.new User();
                user.setCloth(AppContext.getUser_2().getCloth());
                user.setUserId(Integer.parseInt(AppContext.getUser_2().getUserID()));
                user.setNickname(AppContext.getUser_2().getNickname());
                AppContext.u3dServer.setUser(user);
                AppContext.u3dServer.setMatchMiles(mlist.get(position).get("total"));
                AppContext.u3dServer.setRoleType(1);
                new Thread(AppContext.u3dServer, "U3d Server").start();
            } else {
                U3dServer.User user = AppContext.u3dServer.new User();
                user.setCloth(AppContext.getUser_2().getCloth());
                user.setUserId(Integer.parseInt(AppContext.getUser_2().getUserID()));
                user.setNickname(AppContext.getUser_2().getNickname());
                AppContext.u3dServer.setUser(user);
                // GamepageAdapter sets match id, type and loop on this same shared server. They are
                // zeroed here so a match picked earlier does not carry into a route ride.
                AppContext.u3dServer.setMatchId(0);
                AppContext.u3dServer.setMatchLoop(0);
                AppContext.u3dServer.setMatchMiles(mlist.get(position).get("total"));
                AppContext.u3dServer.setRoleType(1);
                AppContext.u3dServer.setMatchType(0L);
            }
            mContext.startActivity(intent);
        } else {
            // Without a logged-in user, LoginActivity opens with fromType 1.
            Intent intent = new Intent(mContext, LoginActivity.class);
            intent.putExtra("fromType", 1);
            mContext.startActivity(intent);
        }
    }
}
