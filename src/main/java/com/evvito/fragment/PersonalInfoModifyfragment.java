/*
 * Shows a screen where the signed-in user edits their nickname, head image and clothing colour,
 * over a looping background video and a fading title. onViewCreated first starts the video
 * (copying it from a raw resource into private storage if needed) and the fade. Only when
 * AppContext.getUser_2() is non-null does it call initView, which fills the views from that user
 * object and attaches every click handler. A photo from the camera or the gallery comes back
 * through onActivityResult, which shrinks it, re-encodes it as a JPEG and keeps the new file's
 * path in imageFilePath. saveModify posts user_id, nickname, the flipper's current index and, if
 * present, that file. On success it copies the returned user fields into the shared user object
 * and finishes the activity.
 */
package com.evvito.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.evvito.R;
import com.evvito.context.AppContext;
import com.evvito.utils.ImageLoaderUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is its own click listener only for the two arrow buttons; the photo and save views get
 * their own anonymous listeners in initView.
 */
public class PersonalInfoModifyfragment extends Fragment implements View.OnClickListener {

    /**
     * File name in the app's private files directory; getFileStreamPath and openFileOutput both
     * resolve it there, so the copy and the existence check refer to the same file.
     */
    public static final String VIDEO_NAME = "login_video.mp4";
    private boolean scrolling = false;
    private Calendar c;
    private List<String> mListType = new ArrayList<String>();
    private RoundedImageView person_pic;
    private File file;
    private VideoView mVideoView;
    private TextView appName, person_city, save, contxt;
    private ImageButton leftbtn, rightbtn;

    private EditText person_name;
    private String YEARstr = "", MONTHstr = "", user_id, namestr;
    private Context context;
    private DatePickerDialog datedialog;
    /**
     * Path of the compressed JPEG to upload. It is null before any picture is chosen and is set
     * back to null when compression fails; saveModify attaches a file only when this is non-null
     * and non-empty.
     */
    private String imageFilePath;
    /**
     * Set just before the camera intent is launched and read again in the 102 branch, because the
     * camera writes its output to this location instead of returning the image in the result
     * intent.
     */
    private Uri imageFileUri;
    private int age = 0;
    /**
     * Update endpoint built from AppContext.url plus the "?t=update" query when the fragment
     * object is created.
     */
    private String URL = AppContext.url + "?t=update";
    private String url;
    /**
     * Replaced in onViewCreated and again at the start of every saveModify, so parameters from an
     * earlier attempt are never sent twice.
     */
    RequestParams params;

    private ViewFlipper viewFlipper;
    private ImageView colorview;

    enum InputType {
        NONE, LOGIN, SIGN_UP
    }

    private InputType inputType = InputType.NONE;
    private SharedPreferences sp;
    private ImageView back;
    private Button button_ok;
    int height;
    int width;
    /**
     * Added to the flipper in this order, so a flipper child index is a position in this array.
     * The same index picks the swatch from colorresources, is sent as gamer_clothes and is stored
     * as the user's cloth.
     */
    private int[] resources = new int[]{
            R.mipmap.cloth_red,
            R.mipmap.cloth_green,
            R.mipmap.cloth_yellow,
            R.mipmap.cloth_blue,
            R.mipmap.cloth_orange
    };
    /**
     * Must keep the same length and order as resources, because both arrays are read with the same
     * flipper index.
     */
    private int[] colorresources = new int[]{
            R.drawable.shape_clothred,
            R.drawable.shape_clothgreen,
            R.drawable.shape_clothyellow,
            R.drawable.shape_clothblue,
            R.drawable.shape_clothorange

    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_personal_info_modify, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //隐藏状态栏
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        sp = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        context = getActivity();
        //视频播放
        File videoFile = getActivity().getFileStreamPath(VIDEO_NAME);

        mVideoView = (VideoView) getActivity().findViewById(R.id.videoView);
        appName = (TextView) getActivity().findViewById(R.id.app_Name);

        //老的video不删除
        if (!videoFile.exists()) {
            videoFile = copyVideoFile();
        }
        playVideo(videoFile);
        // The fade starts while the video is still preparing; neither waits for the other.
        playAnim();

        //请求流
        params = new RequestParams();
        // Without a user object no click handlers are attached and the flipper stays empty.
        if (AppContext.getUser_2() != null) {
            initView();
        }

    }

    public void initView() {
        person_pic = (RoundedImageView) getActivity().findViewById(R.id.ac_iv_person_pic);
        //加载图片
        url = AppContext.getUser_2().getHeadimg();
        setImageForImageView(url, person_pic);

        viewFlipper = (ViewFlipper) getActivity().findViewById(R.id.viewflipper);
        colorview = (ImageView) getActivity().findViewById(R.id.colorview);
        // One full-screen cropped image per entry in resources, so the flipper ends up with
        // exactly resources.length children.
        for (int i = 0; i < resources.length; i++) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageResource(resources[i]);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewFlipper.addView(imageView);
        }
        // cloth is used directly as an index into colorresources and as a flipper child, so it has
        // to be between 0 and resources.length - 1.
        if (AppContext.getUser_2() != null) {
            int cloth = AppContext.getUser_2().getCloth();
            colorview.setBackgroundResource(colorresources[cloth]);
            viewFlipper.setDisplayedChild(cloth);
            Log.d("PersonnalInfoModify", "initView: " + cloth);
        }
        leftbtn = (ImageButton) getActivity().findViewById(R.id.imagebutton_left);
        leftbtn.setOnClickListener(this);
        rightbtn = (ImageButton) getActivity().findViewById(R.id.imagebutton_right);
        rightbtn.setOnClickListener(this);

        // 更换照片
        person_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                String[] items = new String[]{getString(R.string.takephoto), getString(R.string.localpic)};
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == 0) {
                            //拍照
                            if (Environment.getExternalStorageState().equals(
                                    Environment.MEDIA_MOUNTED)) {
                                // 用来保存照片和视频的位置
                                String photoPath = Environment
                                        .getExternalStorageDirectory().getAbsolutePath()
                                        + "/filename"
                                        + System.currentTimeMillis() + ".jpg";
                                // 用来给intent对象传递uri数据的
                                File temp = new File(photoPath);
                                System.out.println("imageFilePath-----拍照" + photoPath);
                                imageFileUri = Uri.fromFile(temp);
                                Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // 传递uri信息
                                it.putExtra(MediaStore.EXTRA_OUTPUT,
                                        imageFileUri);
                                // Request code 102 selects the camera branch in onActivityResult.
                                startActivityForResult(it, 102);
                            } else {
                                Toast.makeText(getActivity(), "拍照失败", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            //选择本地图片
                            Intent albumIntent = new Intent(
                                    Intent.ACTION_PICK, null);
                            // The pick intent is limited to image MIME types in the external
                            // images collection, and request code 101 selects the gallery branch.
                            albumIntent.setDataAndType(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    "image/*");
                            startActivityForResult(albumIntent, 101);
                        }
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        person_name = (EditText) getActivity().findViewById(R.id.ac_ed_person_name);
        // The text box starts with the stored nickname, so saving unchanged sends the current
        // nickname again.
        person_name.setText(AppContext.getUser_2().getNickname());
        save = (TextView) getActivity().findViewById(R.id.bt_personal_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveModify();
            }
        });
    }

    private void setImageForImageView(String imageUrl, ImageView imageView) {
        {
            // Loading is handed to ImageLoaderUtil with the remote head image address taken from
            // the user object.
            ImageLoaderUtil.courseImageLoader(imageView, imageUrl);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the looping video when the view is torn down.
        mVideoView.stopPlayback();
    }

    private void playVideo(File videoFile) {
        mVideoView.setVideoPath(videoFile.getPath());
        mVideoView.setLayoutParams(
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Playback starts only once the player is prepared, and looping makes the background video
        // repeat indefinitely.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                mp.start();
            }
        });

    }

    private void playAnim() {
        // Fades the title from 0 to 1 over 4000 ms; repeat count 1 with REVERSE then plays it back
        // from 1 to 0, so the whole run lasts 8000 ms.
        ObjectAnimator anim = ObjectAnimator.ofFloat(appName, "alpha", 0f, 1f);
        anim.setDuration(4000);
        anim.setRepeatCount(1);
        anim.setRepeatMode(ObjectAnimator.REVERSE);
        anim.start();
        // The listener is added after start but still fires, because the end comes about 8000 ms
        // later; at that point the title is hidden.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                appName.setVisibility(View.INVISIBLE);
            }
        });
    }

    @NonNull
    private File copyVideoFile() {

        FileOutputStream fos = null;
        //视频拷贝
        try {
            fos = getActivity().openFileOutput(VIDEO_NAME, Context.MODE_PRIVATE);
            InputStream in = getResources().openRawResource(R.raw.login_video);
            // The copy runs in 1024-byte chunks, and only len bytes are written each time because
            // the last chunk is usually shorter than the buffer.
            byte[] buff = new byte[1024];
            int len;
            while ((len = in.read(buff)) != -1) {
                fos.write(buff, 0, len);
            }
            fos.close();
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        File videoFile = getActivity().getFileStreamPath(VIDEO_NAME);
        if (!videoFile.exists()) {
            throw new RuntimeException("video file has problem, are you sure you have welcome_video.mp4 in res/raw folder?");
        }
        return videoFile;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes come from the dialog in initView: 101 is the gallery pick and 102 is the
        // camera capture.
        switch (requestCode) {
            case 101:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    String path = uri.toString();
                    if (path.substring(0, 7).equals("content")) {
                        System.out.println("content路径");
                        imageFilePath = getRealPathFromUri(getActivity(), uri);
                    } else {
                        System.out.println("file路径");
                        imageFilePath = path.substring(7);
                    }
                    try {
                        // The original file is decoded at full size for the preview, and a
                        // separate downsampled copy is written for upload.
                        Bitmap bmp = BitmapFactory.decodeFile(imageFilePath);
                        person_pic.setImageBitmap(bmp);

                        //图片压缩
                        String filepath = AppContext.dirpath + "filename"
                                + System.currentTimeMillis() + ".jpg";
                        // A null result means decoding or writing failed; the path is cleared so
                        // saveModify sends no image.
                        if (compressImage_Bitmap(imageFilePath, filepath, 80) == null) {
                            Toast.makeText(getActivity(), "图片处理失败", Toast.LENGTH_SHORT).show();
                            filepath = null;
                        }
                        // From here on imageFilePath points at the compressed copy, not at the
                        // picked original.
                        imageFilePath = filepath;
                        //压缩完成
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 102:
                if (resultCode == Activity.RESULT_OK) {
                    // 显示当亲照相的照片信息
                    System.out.println("显示图片路径" + imageFileUri.getPath());
                    // 压缩图片



                    String filepath = AppContext.dirpath + "filename"
                            + System.currentTimeMillis() + ".jpg";
                    // The source is the file the camera wrote to imageFileUri, compressed to JPEG
                    // quality 80 in AppContext.dirpath.
                    if (compressImage_Bitmap(imageFileUri.getPath(), filepath, 80) == null) {
                        Toast.makeText(getActivity(), "图片处理失败", Toast.LENGTH_SHORT).show();
                        filepath = null;
                    }
                    imageFilePath = filepath;
                    System.out.println("压缩后图片路径" + imageFilePath);
                    // The preview here is the compressed copy, whereas the gallery branch shows
                    // the original.
                    Bitmap bmp = BitmapFactory.decodeFile(imageFilePath);
                    person_pic.setImageBitmap(bmp);

                }
                break;

        }
        // Passes the result on to the base Fragment after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the MediaStore DATA column of the first row for the given URI; the finally block
     * closes the cursor whether a path is returned or an exception is thrown.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 通过Bitmap压缩图片
     *
     * @return 压缩之后的bm
     */
    public static Bitmap compressImage_Bitmap(String filePath, String targetPath,
                                              int quality) {
        // Decoding downsampled first means the JPEG is written at reduced dimensions and not only
        // at lower quality.
        Bitmap bm = getSmallBitmap(filePath);
        File outputFile = new File(targetPath);
        try {
            // Creates missing parent directories for a new target, or deletes an existing target
            // so the stream writes a fresh file.
            if (!outputFile.exists()) {
                outputFile.getParentFile().mkdirs();
            } else {
                outputFile.delete();
            }
            FileOutputStream out = new FileOutputStream(outputFile);
            // compress returns false when encoding fails, and that also turns the result into
            // null.
            if (!bm.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                bm = null;
            }
            out.close();
        } catch (Exception e) {
            bm = null;
        }
        return bm;
    }

    /**
     * 从路径中获取图片并压缩
     */
    public static Bitmap getSmallBitmap(String filePath) {
        // 获取图片的高度和宽度不把图片读到内存中
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decoding only fills outWidth and outHeight and allocates no
        // pixels.
        options.inJustDecodeBounds = true;
        // This first pass returns no bitmap. Its measured size is checked against a 480 x 800
        // target to choose inSampleSize before the real decode.
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, 480, 800);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // The second pass decodes the pixels, reduced by the chosen sample size.
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * 计算需要压缩的比例值
     *
     * @param reqWidth  需要的宽
     * @param reqHeight 需要的高
     * @return 压缩的比率
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images that fit inside the target keep sample size 1. Example: 3000 x 4000 gives
        // heightRatio round(4000/800) = 5 and widthRatio round(3000/480 = 6.25) = 6.
        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            // The smaller ratio is kept, so in the example 5 is chosen and the decode is about 600
            // x 800. BitmapFactory may round the value down to a power of two.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    private void saveModify() {
        params = new RequestParams();
        // A blank or whitespace-only nickname stops here with the nicknameempty toast and sends no
        // request.
        if (person_name.getText().toString() != null && !person_name.getText().toString().trim().equals("")) {
            namestr = person_name.getText().toString();
            user_id = AppContext.getUser_2().getUserID();
            if (namestr == null || namestr.trim().equals("")) {
                Toast.makeText(getActivity(), getString(R.string.nicknamenotfill), Toast.LENGTH_SHORT).show();
            } else {
                //可能结果返回的 图片 是 空的
                params.addBodyParameter("user_id", user_id);

                if (imageFilePath != null && !imageFilePath.equals("")) {
                    System.out.println("图片地址" + imageFilePath);
                    // Sent as a multipart file part with content type image/jpg.
                    params.addBodyParameter("headimg", new File(imageFilePath), "image/jpg");
                }
                params.addBodyParameter("nickname", namestr);
                // The flipper's current child index, as a decimal string, is the chosen clothing
                // colour.
                params.addBodyParameter("gamer_clothes",viewFlipper.getDisplayedChild()+"");
                // Requests time out after 30000 ms.
                HttpUtils httpUtils = new HttpUtils(30000);
                httpUtils.configDefaultHttpCacheExpiry(0); //设置为不需要缓存
                httpUtils.send(HttpRequest.HttpMethod.POST, URL, params, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String s = responseInfo.result;
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // Only message_code "1" counts as success; any other code shows the
                            // server's message_info as a toast.
                            if (jsonObject.getString("message_code").equals("1")) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                // Each field is copied from the response in turn. A missing key
                                // throws JSONException, which is caught below; fields after that
                                // key keep their old values and the activity stays open.
                                AppContext.getUser_2().setUserID(data.getString("id"));
                                AppContext.getUser_2().setUsername(data.getString("username"));
                                AppContext.getUser_2().setPassword(data.getString("password"));
                                AppContext.getUser_2().setNickname(data.getString("nickname"));
                                AppContext.getUser_2().setScore(data.getString("score"));
                                AppContext.getUser_2().setHeadimg(data.getString("headimg"));
                                AppContext.getUser_2().setSex(data.getString("sex"));
                                AppContext.getUser_2().setAge(data.getString("age"));
                                AppContext.getUser_2().setYear(data.getString("year"));
                                AppContext.getUser_2().setMonth(data.getString("month"));
                                AppContext.getUser_2().setWeight(data.getString("weight"));
                                AppContext.getUser_2().setHeight(data.getString("height"));
                                AppContext.getUser_2().setProvince(data.getString("province"));
                                AppContext.getUser_2().setCity(data.getString("city"));
                                AppContext.getUser_2().setAddress(data.getString("address"));
                                AppContext.getUser_2().setQq(data.getString("qq"));
                                AppContext.getUser_2().setYy(data.getString("yy"));
                                AppContext.getUser_2().setCreate_time(data.getString("create_time"));
                                AppContext.getUser_2().setUpdate_time(data.getString("update_time"));
                                AppContext.getUser_2().setMedal(data.getString("medal"));
                                AppContext.getUser_2().setRideyuan(Integer.parseInt(data.getString("rideyuan")));
                                AppContext.getUser_2().setGrade(Integer.parseInt(data.getString("grade")));
                                AppContext.getUser_2().setMileage(data.getString("mileage"));
                                // cloth comes from the local flipper, not from the response.
                                AppContext.getUser_2().setCloth(viewFlipper.getDisplayedChild());

                                // The response arrives asynchronously, so the fragment may no
                                // longer be attached; without an activity, nothing more is done.
                                if (getActivity() != null) {
                                    // RESULT_OK tells the calling activity that the profile was
                                    // changed.
                                    getActivity().setResult(Activity.RESULT_OK);
                                    //隐藏输入框
                                    InputMethodManager imm = (InputMethodManager) person_pic.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(person_pic.getWindowToken(), 0);

                                    getActivity().finish();
                                }

                            } else {
                                Toast.makeText(getActivity(), jsonObject.getString("message_info"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // Failure is only printed; the user sees no message and stays on the
                        // screen.
                        System.out.println("异常s-------------------" + s);
                    }
                });
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.nicknameempty), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        // Buttons are matched by identity. ViewFlipper's showPrevious and showNext wrap around, so
        // the index stays within 0 to 4 and always maps to a swatch in colorresources.
        if (view == leftbtn) {
            viewFlipper.showPrevious();
            Log.d("PersonnalInfoModify", "onClickleftbtn: " + viewFlipper.getDisplayedChild());
            colorview.setBackgroundResource(colorresources[viewFlipper.getDisplayedChild()]);
        } else if (view == rightbtn) {
            viewFlipper.showNext();
            Log.d("PersonnalInfoModify", "onClickrightbtn: " + viewFlipper.getDisplayedChild());
            colorview.setBackgroundResource(colorresources[viewFlipper.getDisplayedChild()]);
        }
    }
}
