/*
 * Builds the match-creation form and fills its park spinner from a getParks request made when the
 * screen opens. The spinner's names and the ids sent later are two lists filled side by side from
 * the same reply, so a spinner position indexes both. Pressing the create button posts the form as
 * createMatch with the user id; the server's message_info is shown and the screen closes only on
 * message_code 1.
 */
package com.evvito;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.evvito.context.AppContext;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建比赛: 名称、赛场、圈数、开始方式和时间、是否私有
 */
public class CreateGameMatchActivity extends BaseActivity implements View.OnClickListener {
    private EditText nameEt;
    private Spinner parkSpinner;
    private EditText loopEt;
    private CheckBox autoCheck;
    private EditText timeEt;
    private CheckBox privateCheck;
    private Button createBtn;
    /**
     * Parallel to parkNames: entry i is the id of the park shown at spinner position i.
     */
    private List<String> parkIds = new ArrayList<String>();
    private List<String> parkNames = new ArrayList<String>();
    /**
     * Wraps parkNames itself, so adding to that list and calling notifyDataSetChanged refreshes
     * the spinner.
     */
    private ArrayAdapter<String> parkAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_game_match);
        initView();
        // Runs after initView because the reply writes into parkAdapter; until it arrives the
        // spinner is empty.
        getParks();
    }

    @Override
    public void initView() {
        nameEt = (EditText) findViewById(R.id.cgm_name);
        parkSpinner = (Spinner) findViewById(R.id.cgm_park);
        loopEt = (EditText) findViewById(R.id.cgm_loop);
        autoCheck = (CheckBox) findViewById(R.id.cgm_auto);
        timeEt = (EditText) findViewById(R.id.cgm_time);
        privateCheck = (CheckBox) findViewById(R.id.cgm_private);
        createBtn = (Button) findViewById(R.id.cgm_create);
        createBtn.setOnClickListener(this);
        parkAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, parkNames);
        parkSpinner.setAdapter(parkAdapter);
    }

    /**
     * Left empty: this screen changes its views straight from the HTTP callbacks.
     */
    @Override
    public void updateUi(Message msg) {

    }

    @Override
    public void onClick(View v) {
        if (v == createBtn) {
            createMatch();
        }
    }

    //比赛在哪个赛场骑，赛场列表同车友公园
    private void getParks() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "getParks");
        params.addBodyParameter("user_id", AppContext.getUser_2().getUserID());
        HttpUtils httpUtils = new HttpUtils();
        // Makes a cached reply count as expired, so the park list comes from the server.
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, AppContext.url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonO = new JSONObject(responseInfo.result);
                    // message_code 1 means the list came back; any other code only shows a toast
                    // and leaves the spinner empty. A malformed reply is only logged.
                    if (jsonO.getInt("message_code") == 1) {
                        JSONArray jsonArray = jsonO.getJSONArray("data");
                        // Example: data [{id "7", name "A"}, {id "9", name "B"}] gives names [A,
                        // B] and ids [7, 9], so choosing B later sends park_id 9.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            parkIds.add(jsonArray.getJSONObject(i).getString("id"));
                            parkNames.add(jsonArray.getJSONObject(i).getString("name"));
                        }
                        parkAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(CreateGameMatchActivity.this, "赛场获取失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(CreateGameMatchActivity.this, "赛场获取失败，请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void createMatch() {
        // INVALID_POSITION (-1) when nothing is selected, as before the parks arrive or when the
        // list is empty; park_id is then sent empty.
        int park = parkSpinner.getSelectedItemPosition();
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "createMatch");
        params.addBodyParameter("user_id", AppContext.getUser_2().getUserID());
        // Fields go out trimmed but unchecked; the server's reply decides whether the form is
        // accepted.
        params.addBodyParameter("name", nameEt.getText().toString().trim());
        params.addBodyParameter("park_id", park < 0 ? "" : parkIds.get(park));
        params.addBodyParameter("match_loop", loopEt.getText().toString().trim());
        // 1 自动开始(到开始时间), 0 手动开始
        params.addBodyParameter("start_model", autoCheck.isChecked() ? "1" : "0");
        // Sent as typed, whether the match starts automatically or not.
        params.addBodyParameter("start_time", timeEt.getText().toString().trim());
        // 1 私有比赛, 0 公开比赛
        params.addBodyParameter("match_property", privateCheck.isChecked() ? "1" : "0");
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, AppContext.url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonO = new JSONObject(responseInfo.result);
                    // message_info is shown for success and failure alike; on any code but 1 the
                    // form stays open for another try.
                    Toast.makeText(CreateGameMatchActivity.this, jsonO.getString("message_info"), Toast.LENGTH_SHORT).show();
                    if (jsonO.getInt("message_code") == 1) {
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(CreateGameMatchActivity.this, "创建失败，请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
