/*
 * Runs a camera screen that photographs a scene, sends the photo to the Baidu image-classify
 * service and shows the top guess in a panel over the frozen preview. onResume opens the camera
 * and adds a CameraSurfaceView, and onPause stops and releases it, so the camera field is null
 * while the activity is paused. A capture tap goes to takePicture, whose callback rotates the
 * JPEG, saves it under saveAiPicPath and hands the path to requestImageClassify. That request
 * reads the access token stored on RobotApplication, which onCreate fetches only when none is
 * stored.
 */
package robot.kidsmind.com.ai;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONObject;

import robot.kidsmind.com.R;
import robot.kidsmind.com.RobotApplication;
import robot.kidsmind.com.entity.TokenResp;
import robot.kidsmind.com.entity.image_classify.ImageClassifyResponse;
import robot.kidsmind.com.entity.image_classify.Result;
import robot.kidsmind.com.log.Logger;
import robot.kidsmind.com.utils.Base64ImageUtils;
import robot.kidsmind.com.utils.FileUtils;
import robot.kidsmind.com.utils.GlobalUtil;
import robot.kidsmind.com.utils.GsonUtil;
import robot.kidsmind.com.utils.HttpConnector;
import robot.kidsmind.com.utils.IPostListener;
import robot.kidsmind.com.view.CameraSurfaceView;

public class AIImageClassifyActivity extends Activity {
    private final static String TAG = "AIImageClassifyActivity";
    private RelativeLayout preview;
    private LinearLayout tips_cover_layout;
    private ImageView btn_camera_capture;
    /**
     * Picks which lens openCamera looks for and whether pictureCallback mirrors the shot; nothing
     * in this class reassigns it, so the back camera is always used.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private Camera camera;
    /**
     * Folder for captured JPEGs, emptied in onCreate so earlier captures do not pile up.
     */
    private String saveAiPicPath;
    /**
     * A fresh random UUID per capture, used in the file name so every shot gets its own file.
     */
    private String currentImageIndex;
    private ImageView ai_loading;
    private TextView score;
    private TextView keyword;
    private TextView description;
    private TextView root;
    private Button close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置状态栏颜色为透明，让activity全屏显示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.image_classify_layout);
        ImageButton exit_btn = (ImageButton) findViewById(R.id.exit_btn);
        //设置刘海屏处理
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        // For each notch rectangle, the title's top margin becomes the notch height, and a notch
        // starting less than 100 px from the left edge also moves the exit button. Example: a rect
        // with left 40 and height 90 gives a title topMargin of 90 and an exit button with
        // leftMargin 80 and topMargin 100. With several rects, the last one's height wins.
        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Logger.d(TAG, "Is this screen notch = " + notchScreenInfo.hasNotch);
                if (notchScreenInfo.hasNotch) {
                    RelativeLayout title_layout = (RelativeLayout) findViewById(R.id.title);
                    RelativeLayout.LayoutParams title_params = (RelativeLayout.LayoutParams) title_layout.getLayoutParams();
                    for (Rect rect : notchScreenInfo.notchRects) {
                        int left = rect.left;
                        int notchHeight = rect.height();
                        Logger.d(TAG, "notch screen rect = " + rect.toShortString());
                        Logger.d(TAG, "notch screen rect left = " + left + ", height = " + notchHeight);
                        title_params.topMargin = notchHeight;
                        if (left < 100) {
                            RelativeLayout.LayoutParams exit_params = (RelativeLayout.LayoutParams) exit_btn.getLayoutParams();
                            exit_params.leftMargin = 80;
                            exit_params.topMargin = notchHeight + 10;
                            exit_btn.setLayoutParams(exit_params);
                        }
                        title_layout.setLayoutParams(title_params);
                    }
                }
            }
        });
        preview = (RelativeLayout) findViewById(R.id.camera_preview);
        tips_cover_layout = (LinearLayout) findViewById(R.id.tips_cover_layout);
        btn_camera_capture = (ImageView) findViewById(R.id.camera_capture);
        score = (TextView) findViewById(R.id.score);
        keyword = (TextView) findViewById(R.id.keyword);
        description = (TextView) findViewById(R.id.description);
        root = (TextView) findViewById(R.id.root);
        close = (Button) findViewById(R.id.close);
        // Dismisses the result panel and restarts the preview that httpReqResult stopped when it
        // showed a result.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //启动预览窗口,图像采集
                camera.startPreview();
                tips_cover_layout.setVisibility(View.GONE);
            }
        });
        ai_loading = (ImageView) findViewById(R.id.ai_loading);
        saveAiPicPath = FileUtils.getFilePath(this, "v3detect");
        File storeFloder = new File(saveAiPicPath);
        // Files from an earlier session are deleted; deleteAll runs only when the folder exists
        // and holds at least one entry.
        if (storeFloder.exists() && storeFloder.isDirectory()) {
            //先清空已经保存的图片信息
            File[] files = storeFloder.listFiles();
            if (files != null && files.length > 0) {
                GlobalUtil.deleteAll(storeFloder);
            }
        }
        // Token is fetched only when the application holds none, so later visits reuse the stored
        // one.
        if (GlobalUtil.isEmpty(((RobotApplication) getApplication()).getBaiduAiApiToken())) {
            //需要去获取access_token
            requestBaiduApiToken();
        }
        btn_camera_capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                   // Only the JPEG callback is given; takePicture halts the preview until
                   // startPreview is called again. Any exception here, including a null camera,
                   // ends in the toast.
                   camera.takePicture(null,null,pictureCallback);
                } catch (Exception e) {
                    Toast.makeText(AIImageClassifyActivity.this, "照片保存失败", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });
        exit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RobotApplication)getApplication()).playAudio("click.mp3");
                finish();
            }
        });
    }

    /**
     * Turns a captured JPEG into an upright bitmap, saves it and starts classification; on a save
     * failure it hides the spinner and restarts the preview.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if(data == null){
                Log.i("liqy","picture taken data: null");
            }else{
                Log.i("liqy","picture taken data: "+data.length);
            }
            //解析JPEG 数据流
            Bitmap bmp = BitmapFactory.decodeByteArray(data,0,data.length);
            // preRotate puts the 90 degree rotation ahead of any scale, so a front-camera shot is
            // rotated first and then flipped on the y axis. A 1920x1080 sensor frame comes out as
            // a 1080x1920 portrait bitmap.
            Matrix mtx = new Matrix();
            // Only the front-facing camera is mirrored.
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                //x=x,y=-y
                mtx.postScale(1, -1);
            }
            //旋转90度
            mtx.preRotate(90);
            // Builds the transformed copy with filtering on, which smooths the rotated pixels.
            bmp = Bitmap.createBitmap(bmp, 0,0, bmp.getWidth(), bmp.getHeight(), mtx,true);
            //开始加载动画
            ai_loading.setVisibility(View.VISIBLE);
            Animation rotationAmin = AnimationUtils.loadAnimation(AIImageClassifyActivity.this, R.anim.comm_loop_anim);
            ai_loading.setAnimation(rotationAmin);
            try {
                currentImageIndex = UUID.randomUUID().toString();
                // Example path: saveAiPicPath + "/v2body_seg_" + a UUID + ".jpg".
                String filepath = saveAiPicPath + "/v2body_seg_"+currentImageIndex+".jpg";
                File file =new File(filepath);
                file.createNewFile();

                FileOutputStream fos=new FileOutputStream(file);
                // Re-encodes at JPEG quality 80; the stream is closed before the request so the
                // file is complete when it is read back.
                bmp.compress(Bitmap.CompressFormat.JPEG,80,fos);
                fos.close();
                requestImageClassify(filepath);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(AIImageClassifyActivity.this, getResources().getString(R.string.ai_request_fail), Toast.LENGTH_SHORT).show();
                ai_loading.clearAnimation();
                ai_loading.setVisibility(View.GONE);
                camera.startPreview();
            }
        }
    };

    /**
     * 调用图像识别api
     *
     * @param filePath 图文件路径
     */
    private void requestImageClassify(final String filePath) {
        Log.i("liqy","filePath= "+filePath);
        // The access token goes in the query string; the image goes in the POST body.
        String api = "https://aip.baidubce.com/rest/2.0/image-classify/v2/advanced_general?access_token=" + ((RobotApplication) getApplication()).getBaiduAiApiToken();
        String imageBase64Str = Base64ImageUtils.GetImageStrFromPath(filePath);
        String encodeImageStr = null;
        try {
            // The body is form-urlencoded, so the '+', '/' and '=' of Base64 must be
            // percent-encoded or the server would read them as form syntax.
            encodeImageStr = URLEncoder.encode(imageBase64Str, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // baike_num=1 is sent with the image, and the success path reads the baike description of
        // the first result.
        HttpConnector.getInstance().httpPost(api, "baike_num=1&image=" + encodeImageStr, "application/x-www-form-urlencoded", new IPostListener() {

            @Override
            public void httpReqResult(String result) {
                ImageClassifyResponse response = GsonUtil.parse(result, ImageClassifyResponse.class);
                // Only a parsed response with at least one result fills the panel; a parse failure
                // or zero results falls to the toast branch.
                if (response != null && response.getResult_num() > 0) {
                    // Stopping the preview keeps the captured scene frozen behind the panel until
                    // the close button restarts it.
                    camera.stopPreview();
                    ai_loading.clearAnimation();
                    ai_loading.setVisibility(View.GONE);
                    tips_cover_layout.setVisibility(View.VISIBLE);

                    // The first list entry is shown as the answer; the score is turned into text
                    // by string concatenation.
                    Result topResult = response.getResult().get(0);
                    score.setText(""+topResult.getScore());
                    keyword.setText(topResult.getKeyword());
                    root.setText(topResult.getRoot());
                    description.setText(topResult.getBaike_info().getDescription());

                } else {
                    Toast.makeText(AIImageClassifyActivity.this, getResources().getString(R.string.ai_request_fail), Toast.LENGTH_SHORT).show();
                    ai_loading.clearAnimation();
                    ai_loading.setVisibility(View.GONE);
                    // takePicture stopped the preview; it runs again for the next capture.
                    if (camera != null) {
                        camera.startPreview();
                    }
                }
            }
            @Override
            public void doError() {
                Toast.makeText(AIImageClassifyActivity.this, getResources().getString(R.string.ai_request_fail), Toast.LENGTH_SHORT).show();
                ai_loading.clearAnimation();
                ai_loading.setVisibility(View.GONE);
                if (camera != null) {
                    camera.startPreview();
                }
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Releasing in onPause frees the camera for other apps and leaves the field null, so
        // onResume opens it again.
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.release();
                camera = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Dropping the old surface view means onResume adds exactly one fresh CameraSurfaceView
        // each time.
        preview.removeAllViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            //open摄像头
            if (camera == null) {
                camera = openCamera(cameraFacing);
            }
            preview.addView(new CameraSurfaceView(this, camera, cameraFacing));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Scans every camera, keeping the last index seen for each facing, and opens the one matching
     * opentype. Example: camera 0 faces back and camera 1 faces front; opentype back opens camera
     * 0. Returns null when no camera has the requested facing.
     */
    private Camera openCamera(int opentype) {
        int fronIdx = -1;
        int backIdx = -1;
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int cameraIndex = 0; cameraIndex < cameraCount; cameraIndex++) {
            Camera.getCameraInfo(cameraIndex, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                fronIdx = cameraIndex;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backIdx = cameraIndex;
            }
        }
        Logger.i(TAG, "opentype=" + opentype + ", frontIndex=" + fronIdx + ", backIndex=" + backIdx);
        if (opentype == Camera.CameraInfo.CAMERA_FACING_FRONT && fronIdx != -1) {
            return Camera.open(fronIdx);
        } else if (opentype == Camera.CameraInfo.CAMERA_FACING_BACK && backIdx != -1) {
            return Camera.open(backIdx);
        }
        return null;
    }

    /**
     * 获取百度AI的access_token
     */
    private void requestBaiduApiToken() {
        // Client-credentials token request; the body is an empty JSON object and no content type
        // is passed.
        String api = "https://aip.baidubce.com/oauth/2.0/token?grant_type=client_credentials&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
        JSONObject object = new JSONObject();
        HttpConnector.getInstance().httpPost(api, object.toString(), null, new IPostListener() {
            @Override
            public void httpReqResult(String result) {
                TokenResp tokenResp = GsonUtil.parse(result, TokenResp.class);
                // The token is stored on the application for requestImageClassify to read; on
                // failure none is stored, so the next onCreate asks again.
                if (tokenResp != null) {
                    String accessToken = tokenResp.getAccess_token();
                    ((RobotApplication) getApplication()).setBaiduAiApiToken(accessToken);
                    Log.i(TAG, "requestBaiduApiToken, accessToken received");
                } else {
                    Toast.makeText(AIImageClassifyActivity.this, getResources().getString(R.string.ai_request_fail), Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void doError() {
                Toast.makeText(AIImageClassifyActivity.this, getResources().getString(R.string.ai_request_fail), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
