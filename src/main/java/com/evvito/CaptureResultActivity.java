/*
 * Shows a live ride dashboard whose figures come from static AppContext fields: speed, cadence,
 * heart rate, a three-bar power chart, slope, elapsed time and distance. Self-reposting runnables
 * on handlerThis refresh the values once a second, and each refresh is routed as message 0 through
 * handler to updateUi. A scan result in onActivityResult opens a TCP socket on a background thread
 * and starts the chronometer that accumulates distance. It also starts runnable, which each second
 * calls sendData on a fresh thread; sendData writes the current values as JSON and reads back a
 * slope. The fields scanType and isShowFailureToast and the AppContext connection flags are shared
 * by the UI thread and these worker threads.
 */
package com.evvito;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.context.AppContext;
import com.evvito.utils.MyVideoView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptureResultActivity extends Activity {
	private BarChart powerchart;
	private Handler handler;
	private Handler handlerThis;
	private Socket socket;
	private BarEntry barEntry_zero;
	private BarEntry barEntry_one;
	private BarEntry barEntry_two;
	private Context context;
	private Chronometer yongshi;

	/**
	 * Elapsed milliseconds since the chronometer base, set on every tick; sendData sends it as
	 * whole seconds, for example 65432 becomes 65. It stays null until the first tick after a
	 * scan.
	 */
	private Long t;
	private int heart = 0;
	/**
	 * Sample counts used as divisors for the averages; each is incremented before its average is
	 * computed, so the divisor is at least 1.
	 */
	private int heartcount = 0;
	private int tapincount = 0;
	private int maxpower = 0;
	/**
	 * Shared by Avgspeed and Avgpower and incremented once per updateUi call, so it counts
	 * message-0 refreshes rather than seconds.
	 */
	private int count = 0;
	private int sumpower = 0;
	/**
	 * Highest heart-rate value seen so far.
	 */
	private int max = 0;
	private int maxSpeed = 0;
	private int sumsudu = 0;
	private int tapinmax = 0;
	private int sumtapin = 0;
	private int sumheart = 0;

	/**
	 * Running distance, reset to 0 on every accepted scan result and grown by the chronometer tick
	 * listener.
	 */
	private double licheng = 0;
	private XAxis xAxis;
	private ArrayList<BarEntry> yValues;
	private ArrayList<String> xValues;
	private BarDataSet bardataset;
	private ArrayList<IBarDataSet> IbarDataSet;
	private BarData barData;
	private ImageView saoma;
	private ImageView back;
	private ImageView computer;
	private ImageView lanya;
	private TextView zuli;
	private TextView zulivalue;//坡度值：
	private TextView speedtxt;
	private TextView speedavg;
	private TextView speedmax;
	private TextView altitudetxt;
	private TextView altitudeavg;
	private TextView altitudemax;
	private TextView tapintxt;
	private TextView maxtapin;
	private TextView avgtapin;
	private TextView hearttext;
	private TextView heartmax;
	private TextView heartavg;

	private TextView mileage;

	private TextView speedtag;
	private TextView tapintag;
	private TextView hearttag;
	private TextView altitudetag;

	/**
	 * Selects the branch in sendData: 1 after a scan with a code other than 0 or 1, 0 after the
	 * colon-separated form. It is set back to 0 when a write fails, when the computer icon
	 * disconnects, and in onResume while not connected.
	 */
	private int scanType= 0;
	enum InputType {
		NONE, LOGIN, SIGN_UP
	}
	private String ip; // IP地址
	private String port; // 端口号
	/**
	 * Holds the scan's code; the colon-separated form stores 0.
	 */
	private int tag;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; any other result code leaves every field as it was, and
		// requestCode is not checked.
		switch (resultCode) {
		case RESULT_OK:
			zulivalue.setVisibility(View.INVISIBLE);
			//开始计时
			yongshi.setBase(SystemClock.elapsedRealtime());//计时器清零
			// Run right after setBase, so elapsed time is about 0 and the integer division gives
			// 0, making the format "00:%s".
			int hour = (int) ((SystemClock.elapsedRealtime() - yongshi.getBase()) / 1000 / 60);
			yongshi.setFormat("0" + String.valueOf(hour) + ":%s");
			licheng = 0;
			yongshi.start();
			yongshi.setOnChronometerTickListener(new OnChronometerTickListener() {
				@Override
				public void onChronometerTick(Chronometer ch) {

					// Each tick republishes elapsed time and distance to AppContext, which
					// sendData reads when it builds the payload.
					t = SystemClock.elapsedRealtime() - yongshi.getBase();
					AppContext.min = t;//计时
					DecimalFormat df = new DecimalFormat("######0.0");
					// 0.0002778 is about 1/3600, so each tick adds speed/3600; at speed 36, for
					// example, each tick adds 0.01 and the label shows one decimal place.
					licheng += AppContext.speed * 0.0002778;
					mileage.setText("" + df.format(licheng));
					AppContext.mileage2d = licheng;
				}
			});

			// An empty "str" means the scan data arrives as separate "code", "ip" and "port"
			// extras; a non-empty one is parsed as "ip:port".
			String str = data.getExtras().getString("str");//获取的内容
			if (str.equals("")) {
				// Code 0 connects and starts sending without touching scanType, code 1 only shows
				// a "not supported yet" toast, and every other code connects and sets scanType to
				// 1.
				if (data.getExtras().getInt("code") == 0) {
					tag = data.getExtras().getInt("code");
					ip = data.getExtras().getString("ip");
					port = data.getExtras().getString("port");
					System.out.println("ip----------" + ip + "port---------" + port);
					// The socket is opened off the main thread because Android forbids network
					// calls on it; message 0 then refreshes the icons and slope state in updateUi.
					new Thread() {
						public void run() {
							try {
								socket = new Socket(ip, Integer.parseInt(port));
								AppContext.socket = socket;
								socket.setSoTimeout(10000);
								// A connect failure throws before this check and is only printed,
								// so isConnectPC keeps its previous value.
								if (socket.isConnected()) {
									AppContext.isConnectPC = true;
									handler.sendEmptyMessage(0);
								}else{
									AppContext.isConnectPC = false;
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						};
					}.start();
					// Starts the once-a-second send loop, in place of any loop an earlier scan left.
					// scanType keeps its current value on this branch.
					handlerThis.removeCallbacks(runnable);
					handlerThis.postDelayed(runnable, 1000);
				} else if(data.getExtras().getInt("code") == 1) {
					Toast.makeText(this, "暂不支持", Toast.LENGTH_SHORT).show();
				}else {
					tag = data.getExtras().getInt("code");
					ip = data.getExtras().getString("ip");
					port = data.getExtras().getString("port");
					System.out.println("二维码赛场课程ip----------" + ip + "二维码赛场课程port---------" + port);
					new Thread() {
						public void run() {
							try {
								socket = new Socket(ip, Integer.parseInt(port));
								AppContext.socket = socket;
								socket.setSoTimeout(10000);
								if (socket.isConnected()) {
									AppContext.isConnectPC = true;
									handler.sendEmptyMessage(0);
								}else{
									AppContext.isConnectPC = false;
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						};
					}.start();
					// Set right after the connect thread is started, without waiting for it to
					// finish.
					scanType = 1;
					handlerThis.removeCallbacks(runnable);
					handlerThis.postDelayed(runnable, 1000);
				}
			} else {
				// A value like "host:9000" splits into ip "host" and port "9000"; with fewer than
				// two parts, nothing is connected, but the chronometer has already been restarted.
				tag = 0;
				String[] strarry = data.getExtras().getString("str").split(":");
				if (strarry.length > 1) {
					System.out.println("旧版strarry数组" + strarry);
					ip = strarry[0];
					port = strarry[1];
					System.out.println("旧版ip----------" + ip + "旧版port---------" + port);
					new Thread() {

						public void run() {
							try {
								Log.d("GifHeaderParser", "run:开始连接旧版socket1");
								socket = new Socket(ip, Integer.parseInt(port));
								AppContext.socket = socket;
								// This path uses a 1-second read timeout instead of 10 seconds and
								// catches any Exception, including a port that fails to parse.
								socket.setSoTimeout(1000);
								try {
									if (socket.isConnected()) {
										AppContext.isConnectPC = true;
										handler.sendEmptyMessage(0);
									}else{
										AppContext.isConnectPC = false;
									}
								}catch (Exception e){
									e.printStackTrace();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						};
					}.start();
					// Set right after the connect thread is started, without waiting for it to
					// finish.
					scanType = 0;
					handlerThis.removeCallbacks(runnable);
					handlerThis.postDelayed(runnable, 1000);
				}
			}
			break;
		}
	}

	/**
	 * Once started, this loop runs every second until removeCallbacks is called from the computer
	 * icon, from onDestroy or from the next scan.
	 */
	Runnable runnable=new Runnable() {
		@Override
		public void run() {
			// Each send runs on its own thread so that socket writes and reads stay off the main
			// thread.
			new Thread() {
				public void run() {
					// While the flag is set, ticks do nothing; if isConnectPC is false when a tick
					// runs, including before the connect thread has finished, one toast is shown
					// and later ticks stay idle until the flag is cleared.
					if(!isShowFailureToast) {
						if(AppContext.isConnectPC) {
							sendData(scanType);
						} else {
							// Message 1 makes handlerThis show the computer-network toast on the
							// main thread.
							Message message = new Message();
							isShowFailureToast = true;
							message.what = 1;
							handlerThis.sendMessage(message);
						}
					}
				}
			}.start();
			// Reposted unconditionally, so the loop does not stop on its own when sending is
			// skipped.
			handlerThis.postDelayed(runnable, 1000);
		}
	};

	/**
	 * 1 lets the slope button open DragActivity, 2 shows "please connect the trainer first", and 3
	 * shows "please disconnect the computer first"; updateUi sets it on every refresh.
	 */
	private int zulistate = 2;
	/**
	 * Limits the not-connected toast to once until a reset point (disconnect, onResume, back press
	 * or failed write) clears it.
	 */
	private boolean isShowFailureToast;

	/**
	 * 发送数据
	 */
	public void sendData(int scanType) {
		try {
			String s = "";
			//构建发送json数据格式
			JSONArray jsonArray = new JSONArray();
			// qxType "00", "01" or "02" adds one device code each; any other value, or null, adds
			// nothing. Each connected sensor flag below then appends its own code.
			if (AppContext.qxType!=null){
				if (AppContext.qxType.equals("00")){
					jsonArray.put(0x20);
				}else if (AppContext.qxType.equals("01")){
					jsonArray.put(0x1F);
				}else if (AppContext.qxType.equals("02")){
					jsonArray.put(0x21);
				}
			}
			if(AppContext.isConnectHeart){
				jsonArray.put(0x0D);
			}
			if(AppContext.isConnectMS){
				jsonArray.put(0x15);
			}
			if(AppContext.isConnectMC){
				jsonArray.put(0x16);
			}
			if(AppContext.isConnectPower){
				jsonArray.put(0x0E);
			}
			if (AppContext.isConnectDonggan) {
				jsonArray.put(0x16);
			}
			// Both branches build the same JSON text. scanType 1 builds it even when isConnectPC
			// is false; otherwise s stays empty, zero bytes are written and only flush runs.
			if(scanType==1){
				s = "{\"speed\":" + AppContext.speed + ",\"cadence\":" + AppContext.cadence + ",\"power\":" + AppContext.power
						+ ",\"heart\":" + AppContext.heart+",\"devices\":"+jsonArray.toString()
						+",\"nickname\":"+JSONObject.quote(AppContext.getUser_2().getNickname())+",\"user_id\":"+AppContext.getUser_2().getUserID()+
						",\"time\":"+(int)(t/1000)+",\"totalmileage\":"+new DecimalFormat("0.00").format(AppContext.mileage2d)+
						",\"headimg\":\""+AppContext.getUser_2().getHeadimg()+"\"}";
				System.out.println("发送结果是s2:"+s);
			}
      else if (AppContext.isConnectPC){
					s = "{\"speed\":" + AppContext.speed + ",\"cadence\":" + AppContext.cadence + ",\"power\":" + AppContext.power
							+ ",\"heart\":" + AppContext.heart+",\"devices\":"+jsonArray.toString()
							+",\"nickname\":"+JSONObject.quote(AppContext.getUser_2().getNickname())+",\"user_id\":"+AppContext.getUser_2().getUserID()+
							",\"time\":"+(int)(t/1000)+",\"totalmileage\":"+new DecimalFormat("0.00").format(AppContext.mileage2d)+
							",\"headimg\":\""+AppContext.getUser_2().getHeadimg()+"\"}";
				System.out.println("发送结果是s1:"+s);
			}
			// The text is copied through a 4096-byte buffer, so a payload shorter than that is
			// written in a single chunk.
			InputStream input = new ByteArrayInputStream(s.getBytes("UTF-8"));
			//发送数据
			if (socket == null || socket.getOutputStream() == null) {
				return;
			}
			OutputStream outputStream = socket.getOutputStream();
			byte[] buf = new byte[4096];
			int temp;
			while ((temp = input.read(buf)) != -1) {
				// The parameter shadows the field, so after a failure sets this.scanType to 0, the
				// remaining chunks of this call still take the same branch.
				if (scanType == 1) {
					try {
						outputStream.write(buf, 0, temp);
					} catch (IOException e) {
						AppContext.isConnectPC = false;
						// Marks the link down and clears the toast flag so the next tick can
						// report it; message 0 makes updateUi switch the icon and slope state.
						this.scanType  = 0;
						isShowFailureToast=false;
						AppContext.slope=0;
						try {
							if (AppContext.socket != null) {
								AppContext.socket.close();
							}
						} catch (IOException ee) {
							ee.printStackTrace();
						}
						handler.sendEmptyMessage(0);
						e.printStackTrace();
						// Moves on to the next chunk; with a single-chunk payload the loop then
						// ends and flush runs on the failed stream.
						continue;
					}
				} else {
					try {
						outputStream.write(buf, 0, temp);
					} catch (SocketException E) {
						AppContext.isConnectPC = false;
						AppContext.slope=0;
						this.scanType  = 0;
						isShowFailureToast=false;
						if (AppContext.socket != null) {

							AppContext.socket.close();
						}
						handler.sendEmptyMessage(0);
					}
				}
			}
			outputStream.flush();
			System.out.println("发送结束");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 接收数据

		if (socket != null) {
			try {
				if (!socket.isClosed()) {
					DataInputStream dis;
					dis = new DataInputStream(socket.getInputStream());
					// new String(b) decodes with the platform default charset.
					byte[] b = new byte[dis.available()];
					if (b.length != 0) {
						System.out.println("length=" + b.length);
						dis.read(b);
						String reply = new String(b);
						JSONObject json = null;
						try {
							json = new JSONObject(reply);
							// The reply's "slope" string is scaled by 100 and rounded, so "0.05"
							// becomes 5; a reply that is not JSON or has no slope key is only
							// printed, and the slope keeps its previous value.
							AppContext.slope = Math.round(Float.parseFloat(json.getString("slope"))*100);
							System.out.println("AppContext.slope:"+Float.parseFloat(json.getString("slope"))*100+","+AppContext.slope);

						} catch (JSONException e) {
							e.printStackTrace();
						}
						System.out.println("内容=" + reply);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_datashow);
		initView();
	}


	/**
	 * Views must be bound and yValues created before drawBar, and handler is assigned last, about
	 * a second before runnablesudu first uses it.
	 */
	private void initView() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Resets the shared slope so the label starts at 0% on each new screen.
		AppContext.slope = 0;
		context = CaptureResultActivity.this;
		zulivalue= (TextView) findViewById(R.id.ad_zuli_value);
		zulivalue.setText(getResources().getString(R.string.slope)+":"+AppContext.slope+"%");
		Log.i("GifHeaderParser", "zulivalue: "+zulivalue.getText());
		mileage = (TextView) findViewById(R.id.ad_licheng1);
		yongshi = (Chronometer) findViewById(R.id.ad_yongshi1);
		powerchart = (BarChart) findViewById(R.id.power_chartmap);
		int hour = (int) ((SystemClock.elapsedRealtime() - yongshi.getBase()) / 1000 / 60);
		yValues = new ArrayList<>();
		xValues = new ArrayList<>();
		back= (ImageView) findViewById(R.id.ad_back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		speedmax = (TextView) findViewById(R.id.ad_sudu1_max);
		speedtxt = (TextView) findViewById(R.id.ad_sudu1);
		speedavg = (TextView) findViewById(R.id.ad_sudu1_avg);

		altitudetxt = (TextView) findViewById(R.id.ad_haiba1);
		altitudeavg = (TextView) findViewById(R.id.ad_haiba1_avg);
		altitudemax = (TextView) findViewById(R.id.ad_haiba1_max);


		// Created on the main thread, so every runnable posted to it runs there and may touch
		// views.
		handlerThis = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 1:
						Toast.makeText(context,getString(R.string.pcnetwork), Toast.LENGTH_SHORT).show();
						break;
				}
			}
		};
		
		//速度
		runnablesudu=new Runnable() {
			@Override
			public void run() {
				// Reposts itself before signalling, then sends message 0, so updateUi runs every
				// second whether or not a computer is connected.
				handlerThis.postDelayed(runnablesudu, 1000);
				handler.sendEmptyMessage(0);
			}
		};
		handlerThis.postDelayed(runnablesudu, 1000);
		mVideoView = (MyVideoView) findViewById(R.id.videoView);
		appName = (TextView) findViewById(R.id.app_Name);
		// The raw video is copied into private storage only on first use; later launches reuse
		// that file.
		File video = getFileStreamPath(VIDEO_NAME);
		if (!video.exists()) {
			video = copyVideoFile();
		}
		playVideo(video);
		playAnim();
		hearttext = (TextView) findViewById(R.id.ad_xinlv1);
		heartmax = (TextView) findViewById(R.id.ad_xinlv1_max);
		heartavg = (TextView) findViewById(R.id.ad_xinlv1_avg);
		//心率
		runnableheart=new Runnable() {
			@Override
			public void run() {

				hearttext.setText(""+AppContext.heart);
				// Counted before Avgheart so the divisor is at least 1. Readings 120 and 131 give
				// sum 251 over 2, which truncates to 125.
				heartcount++;
				Maxheart(AppContext.heart);
				Avgheart(AppContext.heart);

				handlerThis.postDelayed(runnableheart, 1000);
			}
		};
		handlerThis.postDelayed(runnableheart, 1000);

		tapintxt = (TextView) findViewById(R.id.ad_tapin1);
		maxtapin = (TextView) findViewById(R.id.ad_taping1_max);
		avgtapin = (TextView) findViewById(R.id.ad_tapin1_avg);
		speedtag = (TextView) findViewById(R.id.ad_sudutag);
		tapintag = (TextView) findViewById(R.id.ad_tapintag);
		altitudetag = (TextView) findViewById(R.id.ad_altitudetag);
		hearttag = (TextView) findViewById(R.id.ad_hearttag);
		changeAllTypeFace();
		//踏频
		runnabletapin=new Runnable() {
			@Override
			public void run() {

				tapintxt.setText(""+AppContext.cadence);
				tapincount++;
				Maxtapin(AppContext.cadence);
				Avgtapin(AppContext.cadence);
				handlerThis.postDelayed(runnabletapin, 1000);
			}
		};
		handlerThis.postDelayed(runnabletapin, 1000);

		zuli = (TextView) findViewById(R.id.ad_zuli);
		zuli.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent ;
				// zulistate is decided in updateUi; with no matching case, for example before the
				// first refresh, a click does nothing.
				switch (zulistate){
					case 1:
						intent = new Intent();
						intent.setClass(context, DragActivity.class);
						startActivity(intent);
						break;
					case 2:
						Toast.makeText(context, "请先连接骑行台", Toast.LENGTH_SHORT).show();
						break;
					case 3:
						Toast.makeText(context, "请先断开电脑连接", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		});

		saoma = (ImageView) findViewById(R.id.btn_saoma);
		// Scanning is refused while connected and needs an active, available network; the result
		// comes back through onActivityResult.
		saoma.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(AppContext.isConnectPC){
					Toast.makeText(CaptureResultActivity.this, "请先断开电脑连接", Toast.LENGTH_SHORT).show();
					return;
				}else{
					Intent intent = new Intent();
					// No active network (a null getActiveNetworkInfo) counts as no connection.
					boolean isNetConn = false;
					ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					if (connManager.getActiveNetworkInfo() != null) {
						isNetConn = connManager.getActiveNetworkInfo().isAvailable();
					}
					if(isNetConn == false){
						Toast.makeText(CaptureResultActivity.this, getString(R.string.network), Toast.LENGTH_SHORT).show();
						return;
					}
					intent.setClass(context, CaptureActivity.class);
					startActivityForResult(intent, 0);
				}
			}
		});
		computer = (ImageView) findViewById(R.id.iv_actionbar_com);
		if(AppContext.isConnectPC){
			computer.setBackgroundResource(R.drawable.selector_connect_computer);
		}else{
			computer.setBackgroundResource(R.drawable.selector_unconnect_computer);
		}
		lanya = (ImageView) findViewById(R.id.iv_actionbar_lanya);
		// Acts only when connected and the shared socket exists. Because close runs first, an
		// IOException there skips every reset below.
		computer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
				if (AppContext.isConnectPC) {
					if (AppContext.socket != null) {
						AppContext.socket.close();
						yongshi.stop();
				   		handlerThis.removeCallbacks(runnable);
						AppContext.isConnectPC = false;
						AppContext.slope=0;
						scanType = 0;
						isShowFailureToast=false;
						// Replaces handler with one that behaves the same, routing message 0 to
						// updateUi.
						handler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								if (msg.what == 0) {
									updateUi(msg);
								}
							}
						};
						if (AppContext.horSeekBar != null) {
							AppContext.horSeekBar.setProgress(0);
						}
						computer.setBackgroundResource(R.drawable.selector_unconnect_computer);
						Toast.makeText(context,getString(R.string.computerdisconnected),
								Toast.LENGTH_SHORT).show();

					}
				} else {
					Toast.makeText(context, getString(R.string.pleasescan), Toast.LENGTH_SHORT).show();
				}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		// Builds the zero-valued chart before any refresh can call updateData.
		drawBar();
		//不断刷新界面数据
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					updateUi(msg);
				}
			}
		};
	}

	/**
	 *  控制字体文字样式
	 */
	private void changeAllTypeFace() {
		changeTypeFace(speedmax);
		changeTypeFace(speedavg);
		changeTypeFace(speedtxt);
		changeTypeFace(tapintxt);
		changeTypeFace(avgtapin);
		changeTypeFace(maxtapin);
		changeTypeFace(hearttext);
		changeTypeFace(heartavg);
		changeTypeFace(heartmax);
		changeTypeFace(altitudeavg);
		changeTypeFace(altitudemax);
		changeTypeFace(altitudetxt);
		changeTypeFace(speedtag);
		changeTypeFace(tapintag);
		changeTypeFace(hearttag);
		changeTypeFace(altitudetag);
	}

	/**
	 * Loads the font asset again on every call; the sixteen calls in changeAllTypeFace each load
	 * it.
	 */
	private void changeTypeFace(TextView text) {
		Typeface mFace = Typeface.createFromAsset(context.getAssets(),
				"OCRAStd.otf");
		text.setTypeface(mFace);

	}

	// 最大功率值
	public int Maxpower(int t) {
		// Caps the stored peak at 1500: with a peak of 900, a reading of 1800 stores 1500, and
		// after that nothing can raise it.
		if (t > maxpower) {
			if(t > 1500){
				maxpower = 1500;
			}else{
				maxpower = t;
			}
		}
		return maxpower;
	}

	// 平均功率值
	public double Avgpower(int i) {
		sumpower += i;
		// Integer division happens before widening, so sum 301 over count 2 gives 150.0, not
		// 150.5. Only updateUi calls this, after count++.
		double avgpower = sumpower / count;
		return avgpower;
	}

	// 最大心率值
	public void Maxheart(int t) {
		// Shows the running peak on every call, even when it is unchanged.
		if(t>max){
			max=t;
		}
		heartmax.setText("" + max);
	}
	// 平均心率值
	public void Avgheart(int i) {
		sumheart += i;
		// heartcount is incremented before this call, so it is never zero here.
		int avgheart =(sumheart/heartcount);
		heartavg.setText("" + avgheart);
	}

	// 最大速度值
	public void Maxspeed(int t) {
		if(t>maxSpeed){
			maxSpeed=t;
		}
		speedmax.setText("" + maxSpeed);
	}
	// 平均速度值
	public void Avgspeed(int i) {
		sumsudu += i;
		// The int quotient is already truncated before Math.round, so sum 25 over count 2 shows
		// 12.
		int avgspeed = Math.round(sumsudu / count);
		speedavg.setText("" + avgspeed);
	}
	// 最大踏频
	public void Maxtapin(int t) {
		if(t >tapinmax){
			tapinmax=t;
		}
		maxtapin.setText("" + tapinmax);
	}

	// 平均踏频
	public void Avgtapin(int i) {
		sumtapin=sumtapin+i;
		// tapincount is incremented just before this call, so the division cannot be by zero.
		int avgt=sumtapin/tapincount;
		avgtapin.setText("" +  avgt);
	}

	private MyVideoView mVideoView;
	private TextView appName;

	private Runnable runnablesudu, runnableheart, runnabletapin;//动态更新收数据	

	// 动态更新
	private void updateUi(Message msg) {
		speedtxt.setText("" + AppContext.speed);
		// Incremented before the averages because Avgspeed and Avgpower divide by count.
		count++;
		Maxspeed(AppContext.speed);
		Avgspeed(AppContext.speed);

		Log.i("GifHeaderParser", "AppContext.power2: " + AppContext.power);
		int powers = (int) Math.round(AppContext.power);
		Log.i("GifHeaderParser", "powers: "+powers );
		int maxpowerValue = Maxpower(powers);
		Log.i("GifHeaderParser", "maxpowerValue"+maxpowerValue );
		double avgpower = Avgpower(powers);
		updateData(maxpowerValue, powers, avgpower);
		zulivalue.setText(getString(R.string.slope)+":"+AppContext.slope+"%");
		Log.i("GifHeaderParser", "zulivalue(2): "+zulivalue.getText());
		if (AppContext.isConnectPC) {
			computer.setBackgroundResource(R.drawable.selector_connect_computer);
		} else {
			computer.setBackgroundResource(R.drawable.selector_unconnect_computer);
		}
		// Connected hides the slope button (state 3); disconnected shows it, with state 1 when
		// qxType is known and state 2 otherwise.
		if (AppContext.isConnectPC) {
			zuli.setVisibility(View.INVISIBLE);
			zulistate=3;
			zulivalue.setVisibility(View.VISIBLE);
			zulivalue.setText(getResources().getString(R.string.slope)+":"+AppContext.slope+"%");
			Log.i("GifHeaderParser", "zulivalue(3): "+zulivalue.getText());
		} else {
			zulivalue.setVisibility(View.VISIBLE);
			zulivalue.setText(getResources().getString(R.string.slope)+":"+AppContext.slope+"%");
			Log.i("GifHeaderParser", "zulivalue(4): "+zulivalue.getText());
			if (AppContext.qxType != null) {
				zuli.setVisibility(View.VISIBLE);
				zulistate=1;
			} else {
				zuli.setVisibility(View.VISIBLE);
				zulistate=2;
			}
		}
	}

	// 更新功率柱状图
	private void updateData(int intMaxglk, int zhisu, double AvgGlk) {
		// Refills the same yValues list object that drawBar handed to bardataset; with qxType
		// null, all three bars are drawn at 0.
		yValues.clear();
		xValues.clear();
		xValues.add("最大功率");
		xValues.add("功率W");
		xValues.add("平均功率");
		if (AppContext.qxType!=null){
			barEntry_zero = new BarEntry(intMaxglk, 0);
			barEntry_one = new BarEntry(zhisu, 1);
			barEntry_two = new BarEntry((int)AvgGlk, 2);
			yValues.add(0,barEntry_zero) ;
			yValues.add(1,barEntry_one) ;
			yValues.add(2,barEntry_two) ;
		}else{
			yValues.add(new BarEntry(0,0));
			yValues.add(new BarEntry(0,1));
			yValues.add(new BarEntry(0,2));
		}

		// Zero-length animation, so each refresh redraws without the one-second rise used in
		// showchart.
		powerchart.animateY(0);


		if (powerchart != null) {
			try {
				// The notify calls run only once drawBar has built both the data set and the chart
				// data.
				if (bardataset != null && barData != null && powerchart.getData() != null && powerchart != null) {
					bardataset.notifyDataSetChanged();
					barData.notifyDataChanged();
					powerchart.getData().notifyDataChanged();
					powerchart.notifyDataSetChanged();
				}
			} catch (NullPointerException ex) {
				ex.printStackTrace();
				// A NullPointerException during the refresh closes the activity.
				finish();
			}
		}
	}

	private void drawBar() {
		// Bar positions 0, 1 and 2 match the three x labels, and each color applies to the bar at
		// the same position.
		yValues.clear();
		xValues.clear();
		IbarDataSet = new ArrayList<>();
		xValues.add("最大功率");
		xValues.add("功率W");
		xValues.add("平均功率");
		barEntry_zero = new BarEntry(0, 0);
		barEntry_one = new BarEntry(0, 1);
		barEntry_two = new BarEntry(0, 2);
		yValues.add(0,barEntry_zero) ;
		yValues.add(1,barEntry_one) ;
		yValues.add(2,barEntry_two) ;
		bardataset = new BarDataSet(yValues, "");
		bardataset.setColors(new int[]{Color.rgb(181,2,32), Color.rgb(212,237,250),Color.rgb(73,114,183)});


		bardataset.setValueFormatter(new ValueFormatter() {

			@Override
			public String getFormattedValue(float v, Entry entry, int i, ViewPortHandler viewPortHandler) {
				// Labels drop the fraction, so 152.7 is shown as "152".
				int m = (int) v;
				return m + "";
			}
		});
		Typeface mtf = Typeface.createFromAsset(context.getAssets(),
				"OCRAStd.otf");
		bardataset.setValueTypeface(mtf);
		bardataset.setDrawValues(true);
		bardataset.setBarSpacePercent(50f);
		IbarDataSet.add(bardataset);
		barData = new BarData(xValues, IbarDataSet);
		barData.setValueTextSize(18f);
		barData.setValueTextColor(getResources().getColor(R.color.white));
		powerchart.setData(barData);
		powerchart.getAxisLeft().setStartAtZero(true);
		xAxis = powerchart.getXAxis();
		xAxis.setDrawAxisLine(true);
		xAxis.setDrawGridLines(false);
		xAxis.setTextSize(10f);
		xAxis.setTextColor(getResources().getColor(R.color.white));
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);//x轴显示在底部

		showchart(powerchart);
	}

	private void showchart(BarChart powerchart) {
		// The legend is configured here but then hidden at the end of the method.
		Legend l = powerchart.getLegend();
		l.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);//为图例设置位置
		l.setForm(Legend.LegendForm.SQUARE);// 样式
		l.setFormSize(9f);// 图例形状大小
		l.setTextSize(11f);// 字体大小
		l.setXEntrySpace(4f);// 间距
		powerchart.setDrawGridBackground(false);
		powerchart.getAxisLeft().setDrawAxisLine(false);
		// With touch disabled, the chart ignores user gestures.
		powerchart.setTouchEnabled(false);// 设置是否可以触摸
		powerchart.setDragEnabled(true);// 是否可以拖拽
		powerchart.setScaleEnabled(true);// 是否可以缩放
		powerchart.setDescription("");
		powerchart.getAxisLeft().setEnabled(false);
		powerchart.getAxisRight().setEnabled(false);
		Legend legend = powerchart.getLegend();//隐藏图例
		legend.setEnabled(false);
		powerchart.animateY(1000);//设置Y轴动画效果
	}


	/**
	 * File name used both for the private copy and for the check in initView.
	 */
	public static final String VIDEO_NAME = "login_video.mp4";

	@NonNull
	private File copyVideoFile() {
		try {
			// Copies in 1024-byte chunks; copy errors are only printed, and the existence check
			// below decides the outcome.
			FileOutputStream fos = openFileOutput(VIDEO_NAME, MODE_PRIVATE);


			InputStream in = getResources().openRawResource(R.raw.login_video);
			byte[] buff = new byte[1024];
			int len = 0;
			while ((len = in.read(buff)) != -1) {
				fos.write(buff, 0, len);
			}
			in.close();
			fos.close();


		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		File video = getFileStreamPath(VIDEO_NAME);

		// Throws if no file exists after the copy attempt, which stops initView before the video
		// plays.
		if (!video.exists()) {
			throw new RuntimeException("video file has problem, are you sure you have welcome_video.mp4 in res/raw folder?");
		}
		return video;
	}


	private void playVideo(File video) {
		mVideoView.setVideoPath(video.getPath());
		mVideoView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Playback starts only once the player is prepared and then loops indefinitely.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setLooping(true);
				mp.start();
			}
		});
	}


	private void playAnim() {
		// Fades the title in over 4 s, repeats once in reverse back to transparent, then hides it
		// about 8 s after starting.
		ObjectAnimator anim = ObjectAnimator.ofFloat(appName, "alpha", 0f, 1f);
		anim.setDuration(4000);
		anim.setRepeatCount(1);
		anim.setRepeatMode(ValueAnimator.REVERSE);
		anim.start();
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				appName.setVisibility(View.INVISIBLE);
			}
		});
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Cleanup happens only if this screen opened a socket; an exception, for example from
		// close, skips the remaining resets. The repeating runnables are removed in onDestroy.
		if (socket!=null) {
			try {
				socket.close();
				AppContext.isConnectPC = false;
				AppContext.speed = 0;
				AppContext.cadence = 0;
				AppContext.heart = 0;
				isShowFailureToast = false;
				powerchart.clear();
				handler.removeMessages(0);
				handlerThis.removeMessages(0);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops all four once-a-second loops so none keeps posting after the activity is gone.
		handlerThis.removeCallbacks(runnable);
		handlerThis.removeCallbacks(runnabletapin);
		handlerThis.removeCallbacks(runnablesudu);
		handlerThis.removeCallbacks(runnableheart);
		mVideoView.stopPlayback();
		if (AppContext.horSeekBar != null) {
			AppContext.horSeekBar.setProgress(0);
		}
		System.out.println("CaptureResult被关闭了");
	}

	@Override
	public void onResume() {
		super.onResume();
		if(AppContext.isConnectPC){
			System.out.println("AppContext.isConnectPC" + AppContext.isConnectPC);
			computer.setBackgroundResource(R.drawable.selector_connect_computer);
		}else{
			computer.setBackgroundResource(R.drawable.selector_unconnect_computer);
			// When not connected, clears the send mode and toast flag so the next scan starts from
			// a clean state.
			scanType = 0;
			isShowFailureToast=false;
		}
		if(AppContext.isConnectBlueDevice){
			lanya.setBackgroundResource(R.mipmap.bt_lanya_sel);
		}else{
			lanya.setBackgroundResource(R.mipmap.bt_lanya);
		}
	}
}
