/*
 * Lists the parks' routes in a horizontal RecyclerView. One getParks request is sent when the
 * screen opens; on message_code 1 each entry becomes a map of thumbnail, name, total mileage and
 * map file name, and a LinepageAdapter is built with the list of names and the RecyclerView, then
 * given the maps. Any other code or a network failure shows a toast and leaves the list empty.
 */
package com.evvito;

import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.evvito.adapter.LinepageAdapter;
import com.evvito.context.AppContext;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单人骑行: 车友公园的路线列表，选一条路线进入3D骑行
 */
public class LineListActivity extends BaseActivity {
    private RecyclerView mviewPager;
    private LinepageAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line_list);
        initView();
        getData();
    }

    @Override
    public void initView() {
        mviewPager = (RecyclerView) findViewById(R.id.viewpager);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Horizontal, so the routes scroll sideways one after another.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mviewPager.setLayoutManager(linearLayoutManager);
    }

    /**
     * Left empty: the list is filled from the HTTP callback directly.
     */
    @Override
    public void updateUi(Message msg) {

    }

    private void getData() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "getParks");
        // user_id is optional here, so the request is also sent with no one logged in.
        if (AppContext.getUser_2() != null) {
            params.addBodyParameter("user_id", AppContext.getUser_2().getUserID());
        }
        HttpUtils httpUtils = new HttpUtils();
        // A cached reply counts as expired, so the routes come from the server.
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, AppContext.url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonO = new JSONObject(responseInfo.result);
                    if (jsonO.getInt("message_code") == 1) {
                        JSONArray jsonArray = jsonO.getJSONArray("data");
                        // Two views of the same entries in the same order: maps for the adapter's
                        // addAll and bare names for its constructor, so index i of both is the
                        // same route.
                        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                        List<String> strList = new ArrayList<String>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            Map<String, String> map = new HashMap<String, String>();
                            // The JSON fields are stored under the adapter's keys: mapthumb as
                            // thumb, name as mapname, total_mileage as total.
                            map.put("thumb", jsonObject.getString("mapthumb"));
                            map.put("mapname", jsonObject.getString("name"));
                            map.put("total", jsonObject.getString("total_mileage"));
                            map.put("android_map_filename", jsonObject.getString("android_map_filename"));
                            list.add(map);
                            strList.add(jsonObject.getString("name"));
                        }
                        // Built only after the reply, since the constructor needs the names; a
                        // missing field in any entry throws JSONException before this and leaves
                        // no adapter.
                        mPagerAdapter = new LinepageAdapter(LineListActivity.this, strList, mviewPager);
                        mviewPager.setAdapter(mPagerAdapter);
                        mPagerAdapter.addAll(list);
                    } else {
                        Toast.makeText(LineListActivity.this, "路线获取失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(LineListActivity.this, "路线获取失败，请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
