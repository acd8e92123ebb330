/*
 * Lists rider parks or matches in a horizontal RecyclerView shown over a looping background video.
 * The intent extra accode picks the mode: riderpark hides search and match creation and requests
 * getParks, while any other value shows both and requests getMatchs. getData posts the request,
 * and its callback fills the list and strList fields in parallel and binds a fresh
 * GamepageAdapter. The same call serves the first load, the reload after match creation and a
 * search, where the action field tells the callback to keep only rows whose name equals the search
 * text. Clearing the search box rebinds the full list.
 */
package com.evvito;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.evvito.adapter.GamepageAdapter;
import com.evvito.context.AppContext;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车友公园
 */

public class GameListActivity extends BaseActivity implements View.OnClickListener{
    private static final int DRAWABLE_RIGHT = 2;
    private RecyclerView mviewPager;
    private EditText numEt;
    /**
     * Rows for the adapter, one per server entry; strList holds the names at matching indices, and
     * getData replaces both on every call.
     */
    private List<Map<String, String>> list;
    private ImageView searchnumImageview;
    private RelativeLayout searchRelativelayout;
    private String URL = "";
    private GamepageAdapter mPagerAdapter;
    private ImageView backimage;
    private RequestParams params = null;
    private InputType inputType = InputType.NONE;
    /**
     * Set to delete_search by searchNum so that the next getData callback filters by name; the
     * callback resets it to empty afterwards.
     */
    private String action = "";
    /**
     * Matching rows and their names from the last search, kept parallel like list and strList.
     */
    private List<Map<String, String>> searchList;
    private List<String> strList;
    private List<String> searchStrList;
    /**
     * Mode selector read from the intent; compared with riderpark in onCreate, in getData and in
     * the row parser.
     */
    private String accode;
    private ImageView creatematchgame;
    private String match_property;
    private TextView name;
    private static final float TARGET_HEAP_UTILIZATION = 0.75f;
    // video name
    public static final String VIDEO_NAME = "login_video.mp4" ;
    private VideoView mVideoView;
    private TextView appName;
    private  ImageView titlename;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_list);
        initView();
        // initView runs before accode is read because it needs no mode, while the visibility setup
        // below does.
        accode = getIntent().getStringExtra("accode");

        if (accode.equals("riderpark")){
            creatematchgame.setVisibility(View.GONE);
            searchRelativelayout.setVisibility(View.GONE);
            titlename.setImageResource(R.mipmap.image_duozi);
        }else {
            creatematchgame.setVisibility(View.VISIBLE);
            searchRelativelayout.setVisibility(View.VISIBLE);
            titlename.setImageResource(R.mipmap.image_duo);
            match_property = getIntent().getStringExtra("match_property");
        }
        // Match creation is started for a result so that onActivityResult can reload the list when
        // the user comes back.
        creatematchgame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GameListActivity.this, CreateGameMatchActivity.class);
                startActivityForResult(intent, 101);
            }
        });
        numEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit but acts only when the box becomes empty: it rebinds the
                // full list and strList from the last fetch, dropping any search result, then
                // hides the keyboard and drops focus. It reuses the layout manager set by the last
                // unfiltered load.
                if (numEt.getText().length() == 0){
                    mPagerAdapter = new GamepageAdapter(GameListActivity.this,strList,mviewPager);
                    mviewPager.setAdapter(mPagerAdapter);
                    mPagerAdapter.addAll(list);
                    mPagerAdapter.notifyDataSetChanged();
                    InputMethodManager imm = ( InputMethodManager )getSystemService(Context.INPUT_METHOD_SERVICE);
                    // isActive() with no view argument reports whether any view is active for
                    // input, and the hide request is sent only then.
                    boolean isOpen=imm.isActive();
                    if (isOpen) {
                        imm.hideSoftInputFromWindow(numEt.getWindowToken(), 0);
                    }
                    numEt.cancelLongPress();
                    numEt.clearFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchList = new ArrayList<>();
        searchStrList = new ArrayList<>();
        // The returned list is the new, still empty list that getData creates; rows appear in it
        // only when the network callback runs.
        list = getData();
    }

    private void searchNum() {
        searchnumImageview.clearFocus();
        numEt.cancelLongPress();
        numEt.clearFocus();
        // An empty box only shows a prompt and sends no request.
        if (TextUtils.isEmpty(numEt.getText())){
            Toast.makeText(this, "请输入比赛编号", Toast.LENGTH_SHORT).show();
        }else {
            // Old matches are cleared before the refetch because the callback appends to these
            // lists rather than replacing them.
            searchList.clear();
            searchStrList.clear();
            action = "delete_search";
            list = getData();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads for every result, whatever the requestCode or resultCode, so a newly created
        // match shows up after CreateGameMatchActivity closes.
        list = getData();

    }

    @Override
    public void initView() {
        backimage = (ImageView) findViewById(R.id.ag_back);
        backimage.setOnClickListener(this);
        // Make full screen
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // get & copy video file
        File videoFile = this.getFileStreamPath(VIDEO_NAME);
        // init components
        mVideoView = (VideoView) findViewById(R.id.videoView);

        appName = (TextView) findViewById(R.id.app_Name);
        titlename = (ImageView) findViewById(R.id.titleName);
        creatematchgame = (ImageView) findViewById(R.id.agl_creatematch);
        numEt = (EditText) findViewById(R.id.agl_edittext_search);
        searchnumImageview = (ImageView) findViewById(R.id.agl_imageview_search);
        searchnumImageview.setOnClickListener(this);
        searchRelativelayout = (RelativeLayout) findViewById(R.id.agl_relativelayout_search);
        // The raw video is copied into private storage only when the file is missing, so later
        // launches reuse the copy.
        if (!videoFile.exists()) {
            videoFile = copyVideoFile();
        }
        // playVideo and playAnim use mVideoView and appName, which must be looked up above first.
        playVideo(videoFile);
        playAnim();

        mviewPager = (RecyclerView) findViewById(R.id.viewpager);
    }

    @Override
    public void updateUi(Message msg) {

    }

    @Override
    public void onClick(View v) {
        if (v == backimage){
            onBackPressed();
        }
        else if (v == searchnumImageview){
            searchNum();
        }
    }

    /**
     * Both modes post to AppContext.url with the action in the t body field. The action and user
     * id are added only when a user is logged in (match mode also needs a non-null id); otherwise
     * the request is sent without them.
     */
    public List<Map<String, String>> getData(){
        // Fresh lists are created on every call, so a reload never mixes with earlier rows; the
        // callback writes into the fields, which point to these lists unless getData has run again
        // in the meantime.
        list = new ArrayList<Map<String, String>>();
        strList = new ArrayList<String>();
        if (accode.equals("riderpark")){
            params = new RequestParams();
            URL = AppContext.url;
            if (AppContext.getUser_2() != null){
                params.addBodyParameter("t", "getParks");
                params.addBodyParameter("user_id", "" + AppContext.getUser_2().getUserID());
            }

        }else {
            URL = AppContext.url;
            params = new RequestParams();
            if (AppContext.getUser_2() != null && AppContext.getUser_2().getUserID() != null){
                params.addBodyParameter("t", "getMatchs");
                params.addBodyParameter("user_id", AppContext.getUser_2().getUserID());
            }
        }
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(0);

        httpUtils.send(HttpRequest.HttpMethod.POST, URL, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String string = responseInfo.result;
                try {
                    JSONObject jsonO = new JSONObject(string);
                    System.out.println("jsonO---->" +jsonO);
                    // Any message_code other than 1 shows the failure toast and leaves the current
                    // adapter as it was.
                    if (jsonO.getInt("message_code") == 1){
                        JSONArray jsonArray = jsonO.getJSONArray("data");
                        System.out.println("jsonArray---->" +jsonArray);
                        for (int i = 0; i < jsonArray.length(); i++){
                            Map<String, String> map = new HashMap<String, String>();
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String thumb = jsonObject.getString("mapthumb");
                            System.out.println("mapthumb--->" +thumb);
                            String name = jsonObject.getString("name");
                            String start_time = jsonObject.getString("start_time");
                            // game_state and match_loop are read as ints and stored as strings
                            // because every row value is a String. A missing key throws and ends
                            // the loop in the catch below, which leaves earlier rows in list but
                            // binds no adapter.
                            int game_state = jsonObject.getInt("game_state");
                            String total = jsonObject.getString("total_mileage");
                            map.put("thumb", thumb);
                            map.put("name", name);
                            map.put("start_time", start_time);
                            map.put("game_state", game_state+"");
                            map.put("total_mileage", total);
                            map.put("match_loop", jsonObject.getInt("match_loop") + "");
                            map.put("id", jsonObject.getString("id"));
                            map.put("android_map_filename", jsonObject.getString("android_map_filename"));
                            map.put("match_creator", jsonObject.getString("match_creator"));
                            // Creator name, start model, miles and property are read only in match
                            // mode, so park responses need not carry them.
                            if (!accode.equals("riderpark")){
                                map.put("match_creator_name", jsonObject.getString("match_creator_name"));
                                map.put("start_model", jsonObject.getString("start_model"));
                                map.put("match_miles", jsonObject.getString("match_miles"));
                                map.put("match_property", jsonObject.getString("match_property"));
                            }
                            map.put("match_type", jsonObject.getString("match_type"));
                            list.add(map);
                            // Each name is added at the same index as its row, which keeps strList
                            // aligned with list.
                            strList.add(name);
                        }

                        if (action.equals("delete_search")){
                            for (int i = 0; i < list.size(); i++) {
                                // Exact match against the trimmed box text: searching Cup 1 finds
                                // a row named Cup 1 but not Cup 10 or cup 1.
                                if (list.get(i).get("name").equals(numEt.getText().toString().trim())){
                                    searchList.add(list.get(i));
                                    searchStrList.add(strList.get(i));
                                }
                            }
                            // In both branches action goes back to empty, so the next reload shows
                            // the full list again.
                            if (searchStrList.size() == 0 || searchList.size() == 0){
                                Toast.makeText(GameListActivity.this, "未找到相关比赛", Toast.LENGTH_SHORT).show();
                                action = "";
                            }else {
                                mPagerAdapter = new GamepageAdapter(GameListActivity.this,searchStrList,mviewPager);
                                mviewPager.setAdapter(mPagerAdapter);
                                mPagerAdapter.addAll(searchList);
                                mPagerAdapter.notifyDataSetChanged();
                                action = "";
                            }

                        }else {
                            // The horizontal layout manager is set only here, on an unfiltered
                            // load; search results and the empty-box rebind reuse it.
                            final LinearLayoutManager  linearLayoutManager=new LinearLayoutManager(GameListActivity.this);
                            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                            mviewPager.setLayoutManager(linearLayoutManager);
                            mPagerAdapter = new GamepageAdapter(GameListActivity.this,strList,mviewPager);
                            mviewPager.setAdapter(mPagerAdapter);
                            mPagerAdapter.addAll(list);
                            mPagerAdapter.notifyDataSetChanged();
                        }
                    }else {
                        Toast.makeText(GameListActivity.this, "比赛获取失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(GameListActivity.this, "比赛获取失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(GameListActivity.this, "比赛获取失败，请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
        // Returns before the request completes; callers get the empty list that the callback fills
        // later.
        return list;
    }

    enum InputType {
        NONE,
        LOGIN,
        SIGN_UP;
    }
    @NonNull
    private File copyVideoFile() {
        try {
            // MODE_PRIVATE creates or truncates the file in app-private storage, the same place
            // getFileStreamPath looks.
            FileOutputStream fos = openFileOutput(VIDEO_NAME, Context.MODE_PRIVATE);
            InputStream in = getResources().openRawResource(R.raw.login_video);
            // Copies in 1 KB chunks until read returns -1 at the end of the resource.
            byte[] buff = new byte[1024] ;
            int len ;
            while((len=in.read(buff)) != -1){
                fos.write(buff, 0, len);
            }
            in.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //check file exists
        File videoFile = this.getFileStreamPath(VIDEO_NAME);
        // If the file still does not exist after the copy, a RuntimeException is thrown instead of
        // returning a path to a missing file.
        if (!videoFile.exists()) {
            throw new RuntimeException("video file has problem, are you sure you have welcome_video.mp4 in res/raw folder?");
        }
        return videoFile;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the looping background video when the screen is destroyed.
        mVideoView.stopPlayback();
    }

    /**
     * Play video
     *
     * @param videoFile must be a local file
     */
    private void playVideo(File videoFile) {
        mVideoView.setVideoPath(videoFile.getPath());
        mVideoView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Looping is set once the player is prepared, so the background video restarts at
                // its end until onDestroy stops it.
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        });
    }
    /**
     * play app name animation
     */

    private void playAnim() {
        // app Name
        ObjectAnimator anim = ObjectAnimator.ofFloat(appName, "alpha", 0f, 1f);
        // Fades the app name in over 4 s; the one reversed repeat fades it back out, so the whole
        // run lasts 8 s before onAnimationEnd hides the view.
        anim.setDuration(4 * 1000);
        // 设置动画重复次数
        anim.setRepeatCount(1);
        // 设置动画的重复模式：反转
        anim.setRepeatMode(ValueAnimator.REVERSE);
        // 动画开始执行
        anim.start();

        anim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                appName.setVisibility(View.INVISIBLE); //消失但占用空间
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

    }
}
