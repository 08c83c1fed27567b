/*
 * Runs a front-camera capture screen that sends each photo to a remote body segmentation service,
 * shows the foreground image it returns, and lets the user copy that result into the device's
 * camera album. onResume opens the camera and adds a preview surface; the capture button calls
 * takePicture, whose callback turns the frame upright, saves it as a JPEG and posts it using the
 * access token held by the application object. The decoded result is written as a second JPEG
 * sharing the same timestamp index, which the OK button copies and the cancel button leaves behind
 * while returning to live preview. While the loading image is visible, the capture, OK and cancel
 * handlers all return at once, so it serves as the busy flag.
 */
package robot.kidsmind.com.ai;

import Decoder.BASE64Decoder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONObject;

import robot.kidsmind.com.R;
import robot.kidsmind.com.RobotApplication;
import robot.kidsmind.com.entity.BaiduV2BodySegRespone;
import robot.kidsmind.com.entity.TokenResp;
import robot.kidsmind.com.log.Logger;
import robot.kidsmind.com.utils.Base64ImageUtils;
import robot.kidsmind.com.utils.FileUtils;
import robot.kidsmind.com.utils.GlobalUtil;
import robot.kidsmind.com.utils.GsonUtil;
import robot.kidsmind.com.utils.HttpConnector;
import robot.kidsmind.com.utils.IPostListener;
import robot.kidsmind.com.view.CameraSurfaceView;

public class AIBodySegActivity extends Activity {
    private static final String TAG = "AIBodySegActivity";
    private Camera camera;
    /**
     * openCamera matches this against each device camera's facing value to find the real camera
     * index, and CameraSurfaceView receives it too.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;// 要开启的摄像头的index(0=》后置,1=》前置)
    private RelativeLayout preview;
    private ImageView btn_camera_capture;
    private Button btn_camera_ok;
    private Button btn_camera_cancel;
    private ImageView photo_preview;
    private ImageView ai_loading;
    /**
     * Holds the last captured frame after rotation and flipping; each capture replaces it.
     */
    private Bitmap bitmap;
    /**
     * Working directory for both the raw capture and the segmentation result; onCreate empties it,
     * so its files last only until the next launch of this screen.
     */
    private String saveAiPicPath;
    /**
     * Millisecond timestamp set on each capture, linking the raw file v2body_seg_<n>.jpg to the
     * result v2body_seg_ok_<n>.jpg that the OK button copies; it is null until the first capture.
     */
    private Long currentImageIndex;

    /**
     * Makes the system bars translucent, shifts the title and exit button clear of any notch,
     * clears the working directory, fetches a service token if the application has none, and wires
     * the buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.body_seg_layout);
        final ImageButton exit_btn = (ImageButton) findViewById(R.id.exit_btn);
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Logger.d(TAG, "Is this screen notch = " + notchScreenInfo.hasNotch);
                // For each notch rectangle, the title's top margin becomes the notch height. When
                // the cutout starts within 100 px of the left edge, the exit button moves to 80 px
                // from the left and 10 px below the notch. Example: left 40, height 80 gives a
                // title margin of 80 and an exit button top margin of 90. With several rectangles,
                // the last one's values are the ones that remain.
                if (notchScreenInfo.hasNotch) {
                    RelativeLayout title = (RelativeLayout) findViewById(R.id.title);
                    RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
                    for (Rect rect : notchScreenInfo.notchRects) {
                        int left = rect.left;
                        int notchHeight = rect.height();
                        Logger.d(TAG, "notch screen rect = " + rect.toShortString());
                        Logger.d(TAG, "notch screen rect left = " + left + ", height = " + notchHeight);
                        titleParams.topMargin = notchHeight;
                        if (left < 100) {
                            RelativeLayout.LayoutParams exitBtnParams=(RelativeLayout.LayoutParams)exit_btn.getLayoutParams();
                            exitBtnParams.leftMargin=80;
                            exitBtnParams.topMargin=notchHeight+10;
                            exit_btn.setLayoutParams(exitBtnParams);
                        }
                        title.setLayoutParams(titleParams);
                    }

                }
            }
        });
        preview = (RelativeLayout) findViewById(R.id.camera_preview);
        btn_camera_capture = (ImageView) findViewById(R.id.camera_capture);
        btn_camera_ok = (Button) findViewById(R.id.camera_ok);
        btn_camera_cancel = (Button) findViewById(R.id.camera_cancel);
        photo_preview = (ImageView) findViewById(R.id.photo_preview);
        ai_loading = (ImageView) findViewById(R.id.ai_loading);
        saveAiPicPath = FileUtils.getFilePath(this, "v3detect"); // 人体分析保存路径
        File file = new File(saveAiPicPath);
        // Old captures and results are deleted on every creation so that the directory does not
        // grow across sessions.
        if (file.exists() && file.isDirectory() && file.listFiles().length > 0) {
            GlobalUtil.deleteAll(file);
        }
        // The token is stored on the application object, so it outlives this activity and is
        // requested here only while it is empty.
        if (GlobalUtil.isEmpty(((RobotApplication) this.getApplication()).getBaiduAiApiToken())) {
            requestBaiduApiToken();
        }
        btn_camera_capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap while a capture or request is pending is ignored.
                if (ai_loading.getVisibility() == View.VISIBLE) {
                    return;
                }
                ai_loading.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(AIBodySegActivity.this, R.anim.comm_loop_anim);
                ai_loading.setAnimation(animation);
                // The buttons switch only after takePicture accepts the request; if it throws, the
                // screen keeps the capture button.
                try {
                    camera.takePicture(null, null, pictureCallback);
                } catch (Exception e) {
                    Toast.makeText(AIBodySegActivity.this, "照片保存失败", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    return;
                }
                // OK and cancel appear at once, but their handlers ignore clicks until the loader
                // hides after the service replies.
                btn_camera_capture.setVisibility(View.GONE);
                btn_camera_ok.setVisibility(View.VISIBLE);
                btn_camera_cancel.setVisibility(View.VISIBLE);
            }
        });
        btn_camera_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ai_loading.getVisibility() == View.VISIBLE) {
                    return;
                }
                //保存到系统相册目录
                try {
                    File file = new File(saveAiPicPath + "/v2body_seg_ok_" + String.valueOf(currentImageIndex) + ".jpg");
                    String storageState = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(storageState)) {//已挂载
                        String directoryPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/"; //系统相册目录
                        File directory = new File(directoryPath);
                        if (!directory.exists()) {
                            directory.mkdirs();
                        }
                        File picFile = new File(directoryPath + file.getName());
                        if (!picFile.exists()) {
                            picFile.createNewFile();
                        }
                        GlobalUtil.copyFileUsingFileChannels(file, picFile);
                    } else {
                        throw new IOException("external storage not mounted");
                    }
                    Toast.makeText(AIBodySegActivity.this, R.string.body_seg_save_success, Toast.LENGTH_SHORT).show();
                    // Reuses the cancel handler to go back to live preview; the loader is already
                    // hidden here, so its guard lets the call through.
                    btn_camera_cancel.callOnClick();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(AIBodySegActivity.this, R.string.body_seg_save_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        btn_camera_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ai_loading.getVisibility() == View.VISIBLE) {
                    return;
                }
                // takePicture stops the preview, so it must be restarted here. Exceptions are
                // swallowed so that the buttons still reset even if the camera has been released.
                try {
                    camera.startPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                photo_preview.setVisibility(View.GONE);
                btn_camera_capture.setVisibility(View.VISIBLE);
                btn_camera_ok.setVisibility(View.GONE);
                btn_camera_cancel.setVisibility(View.GONE);
            }
        });
        exit_btn.setOnClickListener(new View.OnClickListener() {            @Override
        public void onClick(View v) {
            ((RobotApplication) AIBodySegActivity.this.getApplication()).playAudio("click.mp3");
            finish();
        }
        });
    }

    /**
     * Runs once per takePicture with the JPEG bytes: it rotates and flips them into a new bitmap,
     * saves that at quality 80 under a fresh timestamp, then starts the upload. Any exception
     * along the way resets the screen the same way a failed request does.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (data == null) {
                Log.i("dbg", "picture taken data: null");
            } else {
                Log.i("dbg", "picture taken data: " + data.length);
            }
            Matrix matrix = new Matrix();
            matrix.postScale(1f, -1f);  //镜像垂直翻转
            // preRotate puts the rotation before the flip, so each point is turned 90 degrees and
            // then mirrored top to bottom. A 1280x720 landscape frame therefore comes out as a
            // 720x1280 portrait bitmap.
            matrix.preRotate(90);
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            try {
                // This one timestamp names both the raw file and, later, the result file.
                currentImageIndex = System.currentTimeMillis();
                String filePath = saveAiPicPath + "/v2body_seg_" + String.valueOf(currentImageIndex) + ".jpg";
                File file = new File(filePath);
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);

                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.close();
                requestBodySegPeople(filePath);
            } catch (Exception e) {
                e.printStackTrace();
                // As when the request fails: the busy indicator goes and the screen is ready for
                // the next capture.
                Toast.makeText(AIBodySegActivity.this, R.string.ai_request_fail, Toast.LENGTH_SHORT).show();
                ai_loading.clearAnimation();
                ai_loading.setVisibility(View.GONE);
                btn_camera_cancel.callOnClick();
            }
        }
    };

    /**
     * Reads the saved JPEG as Base64 and posts it as a form field together with type=foreground,
     * so the service returns only the segmented person. The reply handler either writes and shows
     * the result or returns the screen to capture mode.
     */
    private void requestBodySegPeople(String filePath) {
        Log.i("dbg", "filePath= " + filePath);
        String accessToken = ((RobotApplication) this.getApplication()).getBaiduAiApiToken();
        String requestUrl = "https://aip.baidubce.com/rest/2.0/image-classify/v1/body_seg?access_token=" + accessToken;
        String imgStr = Base64ImageUtils.GetImageStrFromPath(filePath);
        String imgParam = null;
        try {
            // The body is form-urlencoded, and Base64 contains '+', '/' and '=', which would
            // otherwise be misread as form syntax.
            imgParam = URLEncoder.encode(imgStr, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String param = "type=foreground&image=" + imgParam;
        HttpConnector.getInstance().httpPost(requestUrl, param, "application/x-www-form-urlencoded", new IPostListener() {
            @Override
            public void httpReqResult(String response) {
                BaiduV2BodySegRespone bodySegRespone = GsonUtil.parse(response, BaiduV2BodySegRespone.class);
                // A reply that cannot be parsed, or one that has no foreground field, counts as
                // failure. The screen goes back to the capture state: OK and cancel are hidden, so
                // the user must capture again.
                if (bodySegRespone == null || GlobalUtil.isEmpty(bodySegRespone.getForeground())) {
                    //请求失败
                    Toast.makeText(AIBodySegActivity.this, AIBodySegActivity.this.getResources().getString(R.string.ai_request_fail), Toast.LENGTH_SHORT).show();
                    ai_loading.clearAnimation();
                    ai_loading.setVisibility(View.GONE);
                    btn_camera_capture.setVisibility(View.VISIBLE);
                    btn_camera_ok.setVisibility(View.GONE);
                    btn_camera_cancel.setVisibility(View.GONE);
                    // takePicture stopped the preview; it runs again for the next capture.
                    if (camera != null) {
                        camera.startPreview();
                    }
                } else {
                    //请求成功
                    BASE64Decoder decoder = new BASE64Decoder();
                    try {
                        String imagePath = saveAiPicPath + "/v2body_seg_ok_" + String.valueOf(currentImageIndex) + ".jpg";
                        FileOutputStream out = new FileOutputStream(new File(imagePath));
                        byte[] result = decoder.decodeBuffer(bodySegRespone.getForeground());
                        out.write(result);
                        out.close();
                        //加载人体分析结果图片
                        photo_preview.setVisibility(View.VISIBLE);
                        Glide.with(AIBodySegActivity.this).load(imagePath).into(photo_preview);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Hiding the loader in finally releases the busy guard even when writing
                        // the file fails; OK and cancel stay visible either way.
                        ai_loading.clearAnimation();
                        ai_loading.setVisibility(View.GONE);
                    }
                }
            }

            // A transport failure resets the screen exactly as an unusable reply does.
            @Override
            public void doError() {
                //请求失败
                Toast.makeText(AIBodySegActivity.this, AIBodySegActivity.this.getResources().getString(R.string.ai_request_fail), Toast.LENGTH_SHORT).show();
                ai_loading.clearAnimation();
                ai_loading.setVisibility(View.GONE);
                btn_camera_capture.setVisibility(View.VISIBLE);
                btn_camera_ok.setVisibility(View.GONE);
                btn_camera_cancel.setVisibility(View.GONE);
                if (camera != null) {
                    camera.startPreview();
                }
            }
        });
    }

    /**
     * Releases the camera so that other apps can use it, and sets the field to null so that
     * onResume opens it again. The preview surface is removed because it refers to the released
     * camera, and the buttons go back to the capture state. The catch covers a camera that was
     * never opened.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            camera.stopPreview();
            camera.release();
            camera = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        preview.removeAllViews();
        photo_preview.setVisibility(View.GONE);
        btn_camera_capture.setVisibility(View.VISIBLE);
        btn_camera_ok.setVisibility(View.GONE);
        btn_camera_cancel.setVisibility(View.GONE);
    }

    /**
     * Reopens the camera when onPause released it and adds a new surface each time; removeAllViews
     * in onPause keeps just one surface in the layout.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (camera == null) {
                camera = openCamera(cameraFacing);
            }
            CameraSurfaceView surfaceView = new CameraSurfaceView(this, camera, cameraFacing);
            preview.addView(surfaceView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans every device camera and keeps the last index seen for each facing. Example: cameras 0
     * (back) and 1 (front) with type FRONT opens camera 1. Returns null when no camera has the
     * requested facing.
     */
    private Camera openCamera(int type) {
        int frontIndex = -1;
        int backIndex = -1;
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int cameraIndex = 0; cameraIndex < cameraCount; cameraIndex++) {
            Camera.getCameraInfo(cameraIndex, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontIndex = cameraIndex;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backIndex = cameraIndex;
            }
        }
        Logger.i(TAG, "opentype=" + type + ", frontIndex=" + frontIndex + ", backIndex=" + backIndex);
        Camera cam = null;
        if (type == Camera.CameraInfo.CAMERA_FACING_FRONT && frontIndex != -1) {
            cam = Camera.open(frontIndex);
        } else if (type == Camera.CameraInfo.CAMERA_FACING_BACK && backIndex != -1) {
            cam = Camera.open(backIndex);
        }
        return cam;
    }

    /**
     * Requests an access token with a client-credentials grant; the credentials travel in the
     * query string and the body is just an empty JSON object. A token that parses is stored on the
     * application object. On failure only a toast is shown, and the token stays empty, so the next
     * onCreate asks again.
     */
    private void requestBaiduApiToken() {
        JSONObject jsonObject = new JSONObject();
        HttpConnector.getInstance().httpPost("https://aip.baidubce.com/oauth/2.0/token?grant_type=client_credentials&client_id=YOUR_API_KEY&client_secret=YOUR_SECRET_KEY", jsonObject.toString(), null, new IPostListener() {
            @Override
            public void httpReqResult(String response) {
                TokenResp tokenResp = GsonUtil.parse(response, TokenResp.class);
                if (tokenResp != null) {
                    String accessToken = tokenResp.getAccess_token();
                    ((RobotApplication) AIBodySegActivity.this.getApplication()).setBaiduAiApiToken(accessToken);
                    Log.i(TAG, "requestBaiduApiToken, accessToken received");
                } else {
                    Toast.makeText(AIBodySegActivity.this, AIBodySegActivity.this.getResources().getString(R.string.ai_request_fail), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void doError() {
                Toast.makeText(AIBodySegActivity.this, AIBodySegActivity.this.getResources().getString(R.string.ai_request_fail), Toast.LENGTH_SHORT).show();
            }
        });

    }

}
