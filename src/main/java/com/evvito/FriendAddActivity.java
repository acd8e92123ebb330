/*
 * Sends an addFriend request for the typed user name on behalf of the logged-in user and shows the
 * server's message_info as a toast.
 */
package com.evvito;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evvito.context.AppContext;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加好友: 按用户名发送好友请求
 */
public class FriendAddActivity extends Activity implements View.OnClickListener {
    private EditText username;
    private Button add;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_add);
        username = (EditText) findViewById(R.id.afa_username);
        add = (Button) findViewById(R.id.afa_add);
        add.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Checked before building the request because the user id is read from getUser_2() below.
        if (AppContext.getUser_2() == null) {
            Toast.makeText(FriendAddActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "addFriend");
        params.addBodyParameter("user_id", AppContext.getUser_2().getUserID());
        // Trimmed but not checked for being empty; an empty name is sent as is.
        params.addBodyParameter("user_name", username.getText().toString().trim());
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, AppContext.url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    // Shown whatever message_code says; the screen stays open so another name can
                    // be tried. A malformed reply is only logged.
                    Toast.makeText(FriendAddActivity.this, jsonObject.getString("message_info"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(FriendAddActivity.this, "添加失败，请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
