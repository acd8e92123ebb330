/*
 * Shows a list of road-book lines fetched from the server and lets the user filter them by name.
 * onCreate gets its list from getData, which returns the list at once and fills it when the POST
 * response arrives. It then notifies the adapter built on that list. Each row is a map with image,
 * name, url and mapid keys, and the image URLs are also published in ImagesUrl.Urls in row order.
 * A click on the search icon shows only the rows whose name holds the typed text.
 */
package com.evvito;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.evvito.adapter.RoadBookLineAdapter;
import com.evvito.context.AppContext;
import com.evvito.utils.ImagesUrl;
import com.evvito.view.LineListView;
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

public class RoadBookLineListActivity extends BaseActivity  implements View.OnClickListener {


	private RequestParams params = null;
	private ListView listView = null;
	private List<Map<String, String>> list = null;
	private RoadBookLineAdapter adapter = null;
	private final LineListView lineListView = null;
	private ImageView back;
	private EditText search;
	private String searchvalue;
	private ImageView ivsearch;
	/**
	 * getData appends the current user's ID when a user is set; otherwise the request is sent with
	 * an empty user_id value.
	 */
	private String URL = AppContext.url + "?t=getLushu&user_id=";


	private String[] urls;
	private String gpxpath;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_road_book_line_list);
		listView = (ListView) findViewById(R.id.listView_line_road);
		// The adapter is assigned right after getData returns so that the response callback, which
		// calls notifyDataSetChanged on it, finds it set.
		list = getData();
		adapter = new RoadBookLineAdapter(list, this);

		listView.setAdapter(adapter);


		initView();
	}

	@Override
	public void initView() {
		try {
			initTop(this,getString(R.string.faquir));
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		search = (EditText)findViewById(R.id.ac_ed_login_search);
		searchvalue = search.getText().toString();

		ivsearch = (ImageView)findViewById(R.id.ac_im_login_bg_search);
		ivsearch.setOnClickListener(this);
	}


	
	/**
	 * Returns the new list while it is still empty; rows are appended only in onSuccess, so
	 * callers must keep this same reference to see them.
	 */
	public List<Map<String, String>> getData() {
		list = new ArrayList<Map<String, String>>();
		params = new RequestParams();
		HttpUtils httpUtils = new HttpUtils();
		// An expiry of 0 keeps replies from being served out of the HttpUtils cache, so each call
		// reaches the server.
		httpUtils.configDefaultHttpCacheExpiry(0);
		if (AppContext.getUser_2() != null) {
			URL += AppContext.getUser_2().getUserID();
		}
		httpUtils.send(HttpRequest.HttpMethod.POST, URL,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String s = responseInfo.result;
						System.out.println("s-----------"+s);
						try {
							JSONObject jsonO = new JSONObject(s);
							System.out.println("jsonO---->"+jsonO);
							// Rows are added only when message_code is 1. Any other code leaves
							// the list unchanged, and a JSONException stops parsing at the failing
							// entry.
							if (jsonO.getInt("message_code") == 1) {
								JSONArray jsonArray = jsonO.getJSONArray("data");
								urls = new String[jsonArray.length()];
								for (int i = 0; i < jsonArray.length(); i++) {
									Map<String, String> map = new HashMap<String, String>();
									JSONObject jsonObject = jsonArray
											.getJSONObject(i);
									String image = jsonObject.getString("image");
									urls[i] = image;
									String name = jsonObject.getString("name");
									String mapid = jsonObject.getString("id");
									String url = jsonObject.getString("url");
									map.put("image", urls[i]);
									map.put("name", name);
									map.put("url", url);
									map.put("mapid", mapid);
									list.add(map);
								}
								// urls[i] comes from row i, so ImagesUrl.Urls lines up index by
								// index with list.
								ImagesUrl.Urls = urls;
								adapter.notifyDataSetChanged();
							}

						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException e, String s) {

					}

				});

		return list;
	}

	@Override
	public void updateUi(Message msg) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("line竟然被destroy");
	}


	@Override
	public void onClick(View v) {
		// Keeps rows whose name contains the trimmed text; for example "lake" keeps "West lake
		// loop". An empty box matches every row, since contains("") is true. The matches get a
		// fresh adapter while list stays whole, so each search filters all rows again.
		if (v == ivsearch) {
			searchvalue = search.getText().toString().trim();
			List<Map<String, String>> found = new ArrayList<Map<String, String>>();
			for (Map<String, String> map : list) {
				if (map.get("name").contains(searchvalue)) {
					found.add(map);
				}
			}
			listView.setAdapter(new RoadBookLineAdapter(found, this));
		}
	}

}
