/*
 * Shows one match chosen by the "id" extra: a getMatchs request is sent for the "userid" extra,
 * and the returned list is scanned for the entry whose id matches. That entry's name, total
 * mileage with "km" and game state fill the three text views; no match leaves them as the layout
 * has them.
 */
package com.evvito;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.context.AppContext;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 训练项目详情: 从比赛数据里取出"id"对应的一项, 显示名称, 里程和状态
 */
public class PractiseItemActivity extends Activity {
    private TextView name;
    private TextView total;
    private TextView state;
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practise_item);
        name = (TextView) findViewById(R.id.api_name);
        total = (TextView) findViewById(R.id.api_total);
        state = (TextView) findViewById(R.id.api_state);
        // With no "id" extra this is null, and equals(null) is false for every entry, so nothing
        // is shown.
        id = getIntent().getStringExtra("id");
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "getMatchs");
        params.addBodyParameter("user_id", getIntent().getStringExtra("userid"));
        HttpUtils httpUtils = new HttpUtils();
        // A cached reply counts as expired, so the match states are current.
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, AppContext.url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonO = new JSONObject(responseInfo.result);
                    if (jsonO.getInt("message_code") == 1) {
                        JSONArray jsonArray = jsonO.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // The scan does not stop at a match, so if several entries share the
                            // id the last one's values stay.
                            if (jsonObject.getString("id").equals(id)) {
                                name.setText(jsonObject.getString("name"));
                                // Example: total_mileage "12.5" shows as 12.5km.
                                total.setText(jsonObject.getString("total_mileage") + "km");
                                // 0 is shown as upcoming, 1 as in progress, 2 as ended; any other
                                // number leaves the state text unchanged. A missing or non-numeric
                                // game_state throws JSONException, which ends the scan with name
                                // and total already set.
                                int game_state = jsonObject.getInt("game_state");
                                if (game_state == 1) {
                                    state.setText("比赛中");
                                } else if (game_state == 0) {
                                    state.setText("即将开始");
                                } else if (game_state == 2) {
                                    state.setText("比赛结束");
                                }
                            }
                        }
                    } else {
                        Toast.makeText(PractiseItemActivity.this, "比赛获取失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(PractiseItemActivity.this, "比赛获取失败，请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
