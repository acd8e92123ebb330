/*
 * Shows the signed-in user's pending friend requests and current friends in one list. onCreate
 * checks for a logged-in user and calls initview only when one exists. initview posts the user id
 * to the getFriends endpoint, and its success callback turns the want2befriend and friends arrays
 * into maps appended to the shared list field. Each map carries a type (0 request, 1 friend), a
 * tag marking the first row of its section, and that section's flag, so FriendListAdapter receives
 * both sections as one flat list. The add icon opens FriendAddActivity.
 */
package com.evvito;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.evvito.adapter.FriendListAdapter;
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
 * 朋友列表
 */
public class FriendActivity extends Activity implements View.OnClickListener{
    private ListView listView = null;
    /**
     * Flat rows handed to FriendListAdapter: request rows first, then friend rows, each section in
     * server order.
     */
    private List<Map<String, Object>> list;
    private List<Map<String, Object>> friendslist;
    private ListView listView_myfriend = null;
    /**
     * Endpoint fixed when the activity is built, from AppContext.url with the action as a query
     * parameter; the user id travels in the POST body.
     */
    private String URL = AppContext.url + "?t=getFriends";
    /**
     * Scratch holders for the request entry being parsed; each loop pass overwrites them before
     * copying them into a map, and the f_ fields below do the same for friend entries.
     */
    private String b_id, b_username, b_nickname, b_headimg, b_mileage, b_rideyuan, b_grade, b_medal;
    private String f_id, f_username, f_nickname, f_headimg, f_mileage, f_rideyuan, f_grade, f_medal;
    private int tag; //0-first entry of a section, 1-any later entry
    /**
     * 1 once the server sent a want2befriend array, 0 otherwise; copied into every request row, or
     * into a lone placeholder row when the array is absent.
     */
    private int beflag = 0;
    /**
     * Same role as beflag for the friends array, but an absent array adds no placeholder row.
     */
    private int friendsflag = 0;
    private ImageView add_friend;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend);
        listView = (ListView) findViewById(R.id.af_listiview);
        list = new ArrayList<Map<String, Object>>();
        friendslist = new ArrayList<Map<String, Object>>();
        // Without a logged-in user only a toast appears: initview is skipped, no adapter is set
        // and the list stays blank, though the add icon below still works.
        if (AppContext.getUser_2() == null){
            Toast.makeText(FriendActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
        }else {
            initview();
        }
             add_friend = (ImageView)findViewById(R.id.v_im_top_add);
        add_friend.setOnClickListener(this);
        }
        private void initview(){
            RequestParams params = new RequestParams();
            params.addBodyParameter("user_id", AppContext.getUser_2().getUserID());
            HttpUtils httpUtils = new HttpUtils();
            // The response arrives asynchronously in this callback, so the list is built and bound
            // there rather than in onCreate.
            httpUtils.send(HttpRequest.HttpMethod.POST, URL, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    String string = responseInfo.result;
                    try {
                        JSONObject jsonObject = new JSONObject(string) ;
                        // getInt and getString throw JSONException if the key is missing, which
                        // jumps to the catch and skips all parsing.
                        int message_code = jsonObject.getInt("message_code");
                        String message_info = jsonObject.getString("message_info");
                        if (message_code == 1){
                            JSONObject data = jsonObject.getJSONObject("data");
                            if (data != null){
                                // optJSONArray returns null for a missing or non-array value
                                // instead of throwing, and that null selects the placeholder
                                // branch below.
                                JSONArray b_jsonArray = data.optJSONArray("want2befriend");
                                // With no requests the list gets a single map containing only
                                // beflag 0, with no type, tag or user fields.
                                if (b_jsonArray == null){
                                    beflag = 0;
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    map.put("beflag", beflag);
                                    list.add(map);
                                }else {
                                    beflag = 1;
                                    for (int i = 0; i < b_jsonArray.length(); i++){
                                        // Example: three requests give tag values 0, 1, 1; the
                                        // friends loop starts again at 0, so the first row of each
                                        // section has tag 0.
                                        if (i == 0){
                                            tag = 0;
                                        }else {
                                            tag = 1;
                                        }
                                        b_id = b_jsonArray.getJSONObject(i).getString("id");
                                        b_username = b_jsonArray.getJSONObject(i).getString("username");
                                        b_nickname = b_jsonArray.getJSONObject(i).getString("nickname");
                                        b_headimg = b_jsonArray.getJSONObject(i).getString("headimg");
                                        b_mileage = b_jsonArray.getJSONObject(i).getString("mileage");
                                        b_rideyuan = b_jsonArray.getJSONObject(i).getString("rideyuan");
                                        b_grade = b_jsonArray.getJSONObject(i).getString("grade");
                                        b_medal = b_jsonArray.getJSONObject(i).getString("medal");
                                        Map<String, Object> map = new HashMap<String, Object>();
                                        map.put("beflag", beflag);
                                        // type 0 marks a request row; friend rows below use type
                                        // 1.
                                        map.put("type", 0);
                                        map.put("id", b_id);
                                        map.put("tag", tag);
                                        map.put("username", b_username);
                                        map.put("image", b_headimg);
                                        map.put("name", b_nickname);
                                        map.put("duanwei", b_grade);
                                        map.put("xunzhang", b_medal);
                                        map.put("qiyuan", b_rideyuan);
                                        map.put("licheng", b_mileage);
                                        list.add(map);
                                    }
                                }


                                // Friends are appended after the requests in the same list, so
                                // request rows come first.
                                JSONArray f_jsonArray = data.optJSONArray("friends");
                                // Unlike the request branch, an absent friends array adds nothing
                                // to the list.
                                if (f_jsonArray == null){
                                    friendsflag = 0;
                                }else {
                                    friendsflag = 1;
                                    for (int i = 0; i < f_jsonArray.length(); i++){
                                        if (i == 0){
                                            tag = 0;
                                        }else {
                                            tag = 1;
                                        }
                                        f_id = f_jsonArray.getJSONObject(i).getString("id");
                                        f_username = f_jsonArray.getJSONObject(i).getString("username");
                                        f_nickname = f_jsonArray.getJSONObject(i).getString("nickname");
                                        f_headimg = f_jsonArray.getJSONObject(i).getString("headimg");
                                        f_mileage = f_jsonArray.getJSONObject(i).getString("mileage");
                                        f_rideyuan = f_jsonArray.getJSONObject(i).getString("rideyuan");
                                        f_grade = f_jsonArray.getJSONObject(i).getString("grade");
                                        f_medal = f_jsonArray.getJSONObject(i).getString("medal");
                                        Map<String, Object> map = new HashMap<String, Object>();
                                        map.put("friendsflag", friendsflag);
                                        map.put("id", f_id);
                                        map.put("type", 1);
                                        map.put("tag", tag);
                                        map.put("username", f_username);
                                        map.put("image", f_headimg);
                                        map.put("name", f_nickname);
                                        map.put("duanwei", f_grade);
                                        map.put("xunzhang", f_medal);
                                        map.put("qiyuan", f_rideyuan);
                                        map.put("licheng", f_mileage);
                                        list.add(map);
                                    }
                                }
                            }
                        }else {
                            // Any message_code other than 1 shows the server's message_info and
                            // adds no rows.
                            Toast.makeText(FriendActivity.this, message_info, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after the try/catch, so the adapter is bound even after a parse
                    // failure, showing whatever rows were added before the exception; when
                    // message_code is not 1 the bound list is empty.
                    listView.setAdapter(new FriendListAdapter(FriendActivity.this, list));
                }

                @Override
                public void onFailure(HttpException e, String s) {

                }
            });
    }

    @Override
    public void onClick(View v) {
        // Only the add icon is handled; any other id does nothing.
        switch (v.getId()){
            case R.id.v_im_top_add:
                Intent intent_add = new Intent();
                intent_add.setClass(FriendActivity.this, FriendAddActivity.class);
                startActivity(intent_add);
                break;
        }
    }
}
