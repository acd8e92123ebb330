/*
 * Shows matches and routes as RecyclerView cards, built from a list of string maps. A row with
 * match fields also shows start mode, creator, an optional official icon and, for the creator, a
 * delete icon. Rows only enter through addAll. Tapping a thumbnail fills the shared
 * AppContext.u3dServer with the logged-in user and the row's match values, then opens
 * UnityPlayerActivity. With no user ID it opens LoginActivity. A touch shows a pressed overlay,
 * which the click or any scroll hides. Delete sends a delMatch POST and, on a success code, drops
 * the row and renumbers the rest.
 */
package com.evvito.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.LoginActivity;
import com.evvito.R;
import com.evvito.U3dServer;
import com.evvito.UnityPlayerActivity;
import com.evvito.context.AppContext;
import com.evvito.utils.ImageLoaderUtil;
import com.evvito.view.MarqueeText;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GamepageAdapter extends RecyclerView.Adapter<GamepageAdapter.ViewHolder> {
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Backing rows, keyed by server field names such as thumb, name, id, match_loop and
     * total_mileage. addAll appends to it and a successful delete removes from it, so every bound
     * position indexes this list.
     */
    private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
    private List<String> strList;
    /**
     * The list that each holder's scroll listener is attached to, so it must be the RecyclerView
     * this adapter is set on.
     */
    private RecyclerView recycleView;

    public GamepageAdapter(Context context, List<String> strList, RecyclerView recycleview) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.strList = strList;
        recycleView=recycleview;
    }

    /**
     * Appends rather than replaces, so calling it twice with the same data shows the rows twice.
     * Every row is then rebound.
     */
    public void addAll(List<Map<String, String>> list) {
        mList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * The view fields are filled once in onCreateViewHolder. mScrollListener keeps the listener
     * added by the last bind so the next bind can detach it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mImg,mImgsel,mdelete;
        MarqueeText mNumberTxt;
        TextView mModelTxt;
        TextView mMileageTxt;
        TextView mCreator;
        TableRow matchmodel;
        TextView mNumberTxtTag;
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
        // The parent is passed for layout params, with false, because RecyclerView attaches the
        // view itself.
        View view = mInflater.inflate(R.layout.view_pagechildview, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.mImg = (ImageView) view.findViewById(R.id.vp_image);
        viewHolder.mNumberTxt = (MarqueeText) view.findViewById(R.id.vp_number);
        viewHolder.mImgsel = (ImageView) view.findViewById(R.id.vp_image_sel);
        viewHolder.mModelTxt = (TextView) view.findViewById(R.id.vp_model);
        viewHolder.mMileageTxt = (TextView) view.findViewById(R.id.vp_mileage);
        viewHolder.mCreator = (TextView) view.findViewById(R.id.vp_creator);
        viewHolder.matchmodel = (TableRow) view.findViewById(R.id.tablerow_matchmodel);
        viewHolder.mNumberTxtTag = (TextView) view.findViewById(R.id.textview_numbertag);
        viewHolder.mdelete=(ImageView)view.findViewById(R.id.vp_delete);
        return viewHolder;
    }

    private void setImageForImageView(String imageUrl, ImageView imageView) {
        ImageLoaderUtil.courseImageLoader(imageView, imageUrl);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        setImageForImageView(mList.get(position).get("thumb"), viewHolder.mImg);
        viewHolder.mNumberTxt.setText(mList.get(position).get("name"));
        // Rows with both match_miles and start_model are drawn as matches, and all others as
        // routes. A match row must also carry match_creator, match_property, match_loop and
        // match_creator_name, because equals and concatenation are applied to them without null
        // checks.
        if(mList.get(position).get("match_miles")!=null&&mList.get(position).get("start_model")!=null) {
            // The delete icon shows only when the match was created by the current user, compared
            // as the user ID string; with no user logged in it stays hidden.
            if(AppContext.getUser_2()!=null&&mList.get(position).get("match_creator").equals(AppContext.getUser_2().getUserID())){
                viewHolder.mdelete.setVisibility(View.VISIBLE);
            }else {
                viewHolder.mdelete.setVisibility(View.GONE);}
            // A holder that showed a route row has these hidden and its label changed.
            viewHolder.mCreator.setVisibility(View.VISIBLE);
            viewHolder.matchmodel.setVisibility(View.VISIBLE);
            viewHolder.mNumberTxtTag.setText(R.string.game_row_tag);
            // Only "1" puts the image_guan drawable to the right of the name. setBounds is
            // required because setCompoundDrawables draws with the bounds as given. The else
            // branch clears the icon that a recycled holder may still show.
            if(mList.get(position).get("match_property").equals("1")){
                Drawable drawable= mContext.getResources().getDrawable(R.mipmap.image_guan);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                viewHolder.mNumberTxt.setCompoundDrawables(null,null,drawable,null);
            }else {
                viewHolder.mNumberTxt.setCompoundDrawables(null,null,null,null);
            }
            // With no loops, match_miles is parsed as metres and divided by 1000: "5000" gives
            // "5.0km". Otherwise the per-lap total is shown with the loop count: total_mileage "3"
            // and match_loop "2" give "3km/圈X2".
            if(mList.get(position).get("match_loop").equals("0")) {
                double miles=Double.parseDouble(mList.get(position).get("match_miles"));
                String mileage = "<font color='#65bf22'>" + miles / 1000 + "km</font>";
                viewHolder.mMileageTxt.setText(Html.fromHtml(mileage));
            }else {
                String mileage = "<font color='#65bf22'>" + mList.get(position).get("total_mileage") + "km</font>/圈"+"<font color='#65bf22'>X" + mList.get(position).get("match_loop") + "</font>";
                viewHolder.mMileageTxt.setText(Html.fromHtml(mileage));
            }
            // "1" shows start_time above the automatic-start label. Any other value shows the
            // manual-start text.
            if(mList.get(position).get("start_model").equals("1")){
                String clickStartTextWord = "<font color='#65bf22'>" + mList.get(position).get("start_time") + "</font><br>自动开始";
                viewHolder.mModelTxt.setText(Html.fromHtml(clickStartTextWord));
            }else {
                viewHolder.mModelTxt.setText("手动开始");
            }
            viewHolder.mCreator.setText("创建者:"+mList.get(position).get("match_creator_name"));

            // The listener captures the position from this bind. After a delete, the following
            // rows are rebound so their listeners capture their new positions.
            viewHolder.mdelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
                        builder.setMessage("确定删除比赛么?");
                        builder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });

                        builder.setPositiveButton(mContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Deletion only starts on confirmation. Cancelling only dismisses
                                // the dialog.
                                deleteMyMatch(position);
                            }
                        });
                        builder.create().show();
                }
            });

        }else {
            // A route row resets everything a match row may have set on this recycled holder:
            // delete icon, name icon, creator, match row and label.
            viewHolder.mdelete.setVisibility(View.GONE);
            viewHolder.mNumberTxt.setCompoundDrawables(null,null,null,null);
            viewHolder.mCreator.setVisibility(View.GONE);
            viewHolder.matchmodel.setVisibility(View.GONE);
            String mileage = "<font color='#65bf22'>" + mList.get(position).get("total_mileage") + "km</font>/圈";
            viewHolder.mMileageTxt.setText(Html.fromHtml(mileage));
            viewHolder.mNumberTxtTag.setText("名称:");
        }

        // Hides the overlay after launching, so it is not left showing when the user returns.
        viewHolder.mImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickItem(mList, position);
                viewHolder.mImgsel.setVisibility(View.GONE);
            }
        });

        // Returns false so the touch is not consumed and the click listener above still fires.
        viewHolder.mImg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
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
     * Sends t=delMatch and the row's id as match_id as a POST to AppContext.url. The list changes
     * only after the server answers with a non-"0" message_code.
     */
    private void deleteMyMatch(final int position){
        HttpUtils httpUtils=new HttpUtils();
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("t", "delMatch");
        requestParams.addBodyParameter("match_id", mList.get(position).get("id"));
        httpUtils.send(HttpRequest.HttpMethod.POST, AppContext.url, requestParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject=new JSONObject(responseInfo.result);
                    // A "message_code" of "0" means failure, and any other value counts as
                    // success. If the key is missing, getString throws. That is caught here: the
                    // failure toast shows and the list is left as it was.
                    if(jsonObject.getString("message_code").equals("0")){
                        Toast.makeText(mContext,"删除失败",Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(mContext,"删除成功",Toast.LENGTH_SHORT).show();
                        // The row is removed before the notify calls, so they see the shortened
                        // list.
                        mList.remove(position);
                            // 刷新被删除数据，以及其后面的数据
                        notifyItemRemoved(position);
                        notifyDataSetChanged();
                            // If the removed row was not the last, the rows after it are rebound
                            // so their listeners get shifted positions. For example, with 5 rows,
                            // deleting index 1 leaves 4 and refreshes range (1, 3).
                            if (position != mList.size()) {
                                  notifyItemRangeChanged(position, mList.size() - position);
                            }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext,"删除失败",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // On a network failure the list is left unchanged and a toast asks the user to
                // check the connection.
                Toast.makeText(mContext,"删除失败，请检查网络",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Needs a logged-in user whose user ID parses as an int, since parseInt runs on it. The row's
     * android_map_filename goes to the Unity activity as the map_filename extra.
     */
    private void clickItem(List<Map<String, String>> mlist, int position){
        if(AppContext.getUser_2()!=null&&(AppContext.getUser_2().getUserID()!=null)) {
            Intent intent = new Intent(mContext, UnityPlayerActivity.class);
            String android_map_filename = mlist.get(position).get("android_map_filename");

            intent.putExtra("map_filename", android_map_filename);


            // The first launch creates the shared server, fills it and starts it on its own
            // thread. Later launches reuse that instance and only overwrite its fields, so no
            // second thread is started.
            if (AppContext.u3dServer == null) {
                AppContext.u3dServer = new U3dServer();
                U3dServer.User user = AppContext.u3dServer.new User();
                user.setCloth(AppContext.getUser_2().getCloth());
                Log.d("GamepageAdapter", "clickItem: " + AppContext.getUser_2().getCloth());
                user.setUserId(Integer.parseInt(AppContext.getUser_2().getUserID()));
                user.setNickname(AppContext.getUser_2().getNickname());
                AppContext.u3dServer.setUser(user);
                // Match values are set only when the row has an id. match_type and match_loop must
                // then parse as ints. Role type is always 1 here.
                if (mlist.get(position).get("id") != null) {
                    AppContext.u3dServer.setMatchId(Integer.parseInt(mlist.get(position).get("id")));
                    AppContext.u3dServer.setRoleType(1);
                    AppContext.u3dServer.setMatchMiles(mlist.get(position).get("total_mileage"));
                    AppContext.u3dServer.setMatchType(Integer.parseInt(mlist.get(position).get("match_type")));
                    AppContext.u3dServer.setMatchLoop(Integer.parseInt(mlist.get(position).get("match_loop")));
                }
                new Thread(AppContext.u3dServer, "U3d Server").start();
            }else {
                // If the row lacks an id, the user and match values from the previous launch stay
                // on the server unchanged.
                if (mlist.get(position).get("id")!= null) {
                    U3dServer.User user = AppContext.u3dServer.new User();
                    user.setCloth(AppContext.getUser_2().getCloth());
                    user.setUserId(Integer.parseInt(AppContext.getUser_2().getUserID()));
                    user.setNickname(AppContext.getUser_2().getNickname());
                    AppContext.u3dServer.setUser(user);
                    AppContext.u3dServer.setMatchId(Integer.parseInt(mlist.get(position).get("id")));
                    AppContext.u3dServer.setRoleType(1);
                    AppContext.u3dServer.setMatchMiles(mlist.get(position).get("total_mileage"));
                    AppContext.u3dServer.setMatchType(Integer.parseInt(mlist.get(position).get("match_type")));
                    AppContext.u3dServer.setMatchLoop(Integer.parseInt(mlist.get(position).get("match_loop")));
                }
            }
            mContext.startActivity(intent);
        }else {
            // With no user, LoginActivity opens with fromType 1.
            Intent intent = new Intent(mContext,LoginActivity.class);
            intent.putExtra("fromType", 1);
            mContext.startActivity(intent);
        }
    }
}
