/*
 * Runs a timed recognition loop on the front camera for as long as the screen is resumed. onResume
 * opens the camera and posts capture after recognitionDelay. capture takes a JPEG, pictureCallback
 * saves it, and recognize posts it as Base64 for either gesture or emotion recognition. The reply
 * is parsed to a label, which doAction maps through ACTION_LABELS to an index into the parallel
 * actionCodes and actionNames arrays. Every path then ends in nextRound, which restarts the
 * preview and posts capture again. onPause removes the pending capture and releases the camera,
 * and a null camera makes nextRound stop the loop.
 */
package robot.kidsmind.com.ai;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

import robot.kidsmind.com.R;
import robot.kidsmind.com.RobotApplication;
import robot.kidsmind.com.entity.BaiduV2GestureRespone;
import robot.kidsmind.com.entity.BaiduV3DetectRequest;
import robot.kidsmind.com.entity.BaiduV3DetectResponse;
import robot.kidsmind.com.log.Logger;
import robot.kidsmind.com.utils.Base64ImageUtils;
import robot.kidsmind.com.utils.Constants;
import robot.kidsmind.com.utils.FileUtils;
import robot.kidsmind.com.utils.GlobalUtil;
import robot.kidsmind.com.utils.GsonUtil;
import robot.kidsmind.com.utils.HttpConnector;
import robot.kidsmind.com.utils.IPostListener;
import robot.kidsmind.com.view.CameraSurfaceView;

/**
 * Camera loop of the gesture and emotion control screens: every few seconds a frame from the front
 * camera goes to the recognition service, and the label it answers picks action 0, 1 or 2, whose
 * name is shown and whose code goes to the robot.
 */
public abstract class AICameraActivity extends Activity {
    private static final String TAG = "AICameraActivity";
    /**
     * These values also serve as the row index into ACTION_LABELS, whose row 0 is empty, so
     * getAiType has to return one of these two.
     */
    protected static final int TYPE_GESTURE = 1;
    protected static final int TYPE_EMOTION = 2;
    /**
     * Labels picking action 0, 1 and 2, per recognition type.
     */
    private static final String[][] ACTION_LABELS = {{}, {"Thumb_up", "Fist", "OK"}, {"happy", "sad", "neutral"}};
    /**
     * The same facing is used to pick the camera to open and is passed to the surface view.
     */
    private static final int CAMERA_FACING = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * Index i of both arrays is the action picked by label i of the current ACTION_LABELS row.
     */
    protected String[] actionCodes;
    protected String[] actionNames;
    /**
     * Milliseconds the preview runs before the next frame is recognised.
     */
    protected int recognitionDelay = 2000;
    /**
     * Null while paused or when no front camera could be opened; nextRound checks it to decide
     * whether the loop goes on.
     */
    private Camera camera;
    private RelativeLayout preview;
    private ImageView ai_loading;
    private TextView keyword;
    /**
     * Folder holding the saved frames; it is emptied on every create, and each round adds one
     * timestamped file.
     */
    private String saveAiPicPath;
    /**
     * Built with no looper, so it posts to the thread that constructs the activity, and capture
     * runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Chooses the request built in recognize, the parser used on the reply, the ACTION_LABELS row
     * and the screen title.
     */
    protected abstract int getAiType();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loop runs without touch input, so the screen is kept on for as long as it runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ai_camera_layout);
        ((TextView) findViewById(R.id.title_text)).setText(getAiType() == TYPE_GESTURE ? R.string.ai_gesture_title : R.string.ai_emotion_title);
        preview = (RelativeLayout) findViewById(R.id.camera_preview);
        ai_loading = (ImageView) findViewById(R.id.ai_loading);
        keyword = (TextView) findViewById(R.id.keyword);
        findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                finish();
            }
        });
        saveAiPicPath = FileUtils.getFilePath(this, "v3detect");
        GlobalUtil.deleteAll(new File(saveAiPicPath));
        // The token is shared through the application; it is asked for when none is held yet.
        if (GlobalUtil.isEmpty(((RobotApplication) getApplication()).getBaiduAiApiToken())) {
            ((RobotApplication) getApplication()).requestBaiduApiToken();
        }
        // Subclasses may override this; the servo screens replace it with loadServoActions, which
        // also changes recognitionDelay.
        loadActions();
    }

    /**
     * Actions from the setup screen: "!"-joined codes and names, or for robot 0 only a speed, from
     * which the insect's forward, back and stop frames are built as PathControlActivity does.
     */
    protected void loadActions() {
        String codes = getIntent().getStringExtra("actionCodeStr");
        if (codes != null) {
            actionCodes = codes.split("!");
            // A name list is expected whenever codes are passed; it is split on the same separator
            // so its indexes match the codes.
            actionNames = getIntent().getStringExtra("actionNameStr").split("!");
            return;
        }
        // With no codes passed, the insect frames are built from the passed speed, defaulting to
        // 200.
        actionCodes = AIActionSender.insectCodes(getIntent().getIntExtra("speed", 200));
        actionNames = AIActionSender.defaultNames(this);
    }

    /**
     * Actions of the servo robot: its forward, back and stop frames; the speed (1 to 10) sets how
     * often a frame is recognised, from every 5 s down to every 0.5 s.
     */
    protected void loadServoActions() {
        actionCodes = new String[]{Constants.code_forward, Constants.code_back, Constants.code_stop_motor_ab};
        actionNames = AIActionSender.defaultNames(this);
        // Worked values: speed 10 gives (11 - 10) * 500 = 500 ms, speed 5 gives 3000 ms, and speed
        // 1, or 0 after the clamp, gives 5000 ms. Only the lower bound is clamped.
        recognitionDelay = (11 - Math.max(1, getIntent().getIntExtra("speed", 10))) * 500;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened on each resume and released in onPause, so another app can use it
        // while this screen is in the background.
        camera = openCamera();
        // The surface view is added before the null check; onPause removes it again with
        // removeAllViews.
        preview.addView(new CameraSurfaceView(this, camera, CAMERA_FACING));
        if (camera == null) {
            Toast.makeText(this, R.string.ai_camera_init_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        // The first frame is taken only after one full delay, so the preview is running before it.
        handler.postDelayed(capture, recognitionDelay);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This drops a capture that has not run yet. A reply that arrives later calls nextRound,
        // which schedules nothing once camera is null.
        handler.removeCallbacks(capture);
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        preview.removeAllViews();
    }

    private Camera openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the first front camera that opens; if opening one throws, the loop tries the next.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == CAMERA_FACING) {
                try {
                    return Camera.open(i);
                } catch (RuntimeException e) {
                    Logger.i(TAG, "open camera failed: " + e.getMessage());
                }
            }
        }
        return null;
    }

    private final Runnable capture = new Runnable() {
        @Override
        public void run() {
            // The spinner marks a round in progress; nextRound clears it whichever way the round
            // ends.
            ai_loading.setVisibility(View.VISIBLE);
            ai_loading.startAnimation(AnimationUtils.loadAnimation(AICameraActivity.this, R.anim.comm_loop_anim));
            try {
                // takePicture stops the preview, which is why nextRound calls startPreview before
                // the next round.
                camera.takePicture(null, null, pictureCallback);
            } catch (RuntimeException e) {
                Logger.i(TAG, "takePicture failed: " + e.getMessage());
                // A failed shot still schedules the next round, so one error does not end the
                // loop.
                nextRound();
            }
        }
    };

    private final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The millisecond timestamp gives each round its own file name.
            String path = saveAiPicPath + "/v3detect_" + System.currentTimeMillis() + ".jpg";
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(data);
            } catch (Exception e) {
                Logger.i(TAG, "saving the frame failed: " + e.getMessage());
                // A frame that cannot be written skips recognition but keeps the loop going.
                nextRound();
                return;
            }
            recognize(path);
        }
    };

    private void recognize(String path) {
        // The token is read again each round, so one that arrives after onCreate is used from the
        // next frame on.
        String token = ((RobotApplication) getApplication()).getBaiduAiApiToken();
        String image = Base64ImageUtils.GetImageStrFromPath(path);
        String url;
        String body;
        String contentType = null;
        // Gesture recognition takes a form body; face detection takes the JSON body built below,
        // and its content type stays null.
        if (getAiType() == TYPE_GESTURE) {
            url = "https://aip.baidubce.com/rest/2.0/image-classify/v1/gesture?access_token=" + token;
            try {
                // The Base64 text can contain '+', '/' and '=', which have other meanings in a
                // form body, so it is URL-encoded.
                body = "image=" + URLEncoder.encode(image, "UTF-8");
            } catch (Exception e) {
                // If encoding fails, the request still goes out with an empty image field.
                body = "image=";
            }
            contentType = "application/x-www-form-urlencoded";
        } else {
            url = "https://aip.baidubce.com/rest/2.0/face/v3/detect?access_token=" + token;
            BaiduV3DetectRequest request = new BaiduV3DetectRequest();
            request.setImage(image);
            request.setImage_type("BASE64");
            request.setFace_field("emotion");
            // Only one face is asked for, and parseEmotion reads only the first entry of the face
            // list.
            request.setMax_face_num(1);
            request.setFace_type("LIVE");
            request.setLiveness_control("NONE");
            body = request.toJsonString();
        }
        HttpConnector.getInstance().httpPost(url, body, contentType, new IPostListener() {
            @Override
            public void httpReqResult(String result) {
                // Replies that arrive while the screen is finishing are dropped without touching
                // the views.
                if (isFinishing()) {
                    return;
                }
                String label = getAiType() == TYPE_GESTURE ? parseGesture(result) : parseEmotion(result);
                if (label == null) {
                    keyword.setText(R.string.no_data);
                    Toast.makeText(AICameraActivity.this, getAiType() == TYPE_GESTURE ? R.string.ai_response_no_gesture_toast : R.string.ai_response_no_face_toast, Toast.LENGTH_SHORT).show();
                } else {
                    doAction(label);
                }
                // Both the no-label and the action branch schedule the next frame.
                nextRound();
            }

            @Override
            public void doError() {
                if (isFinishing()) {
                    return;
                }
                Toast.makeText(AICameraActivity.this, R.string.ai_request_fail, Toast.LENGTH_SHORT).show();
                // A failed request shows a toast and the loop carries on with the next frame.
                nextRound();
            }
        });
    }

    /**
     * The first class seen, skipping a face found alongside the hand; null when nothing was seen.
     */
    static String parseGesture(String result) {
        BaiduV2GestureRespone response = GsonUtil.parse(result, BaiduV2GestureRespone.class);
        // A null parse result, a non-positive count or a missing or empty list all give null,
        // which the caller shows as no data.
        if (response == null || response.getResult_num() <= 0 || response.getResult() == null || response.getResult().isEmpty()) {
            return null;
        }
        String label = response.getResult().get(0).getClassname();
        // Example: classes [face, OK] give OK, while [face] alone gives null.
        if ("face".equalsIgnoreCase(label)) {
            label = response.getResult().size() > 1 ? response.getResult().get(1).getClassname() : null;
        }
        return label;
    }

    /**
     * The first face's emotion; null on an error reply or when no face was found.
     */
    static String parseEmotion(String result) {
        BaiduV3DetectResponse response = GsonUtil.parse(result, BaiduV3DetectResponse.class);
        // Any non-zero error code, or a reply with no face list, gives null before the first face
        // is read.
        if (response == null || response.getError_code() != 0 || response.getResult() == null
                || response.getResult().getFace_num() <= 0 || response.getResult().getFace_list() == null
                || response.getResult().getFace_list().isEmpty()) {
            return null;
        }
        return response.getResult().getFace_list().get(0).getEmotion().getType();
    }

    /**
     * A label with an action shows the action's name and sends its code; any other is only shown.
     */
    private void doAction(String label) {
        // Labels are compared case-insensitively in order, and the first match wins.
        String[] labels = ACTION_LABELS[getAiType()];
        for (int i = 0; i < labels.length; i++) {
            // The i < actionCodes.length test leaves labels with no configured action to the
            // plain-label path below. Example: emotion "sad" is i = 1, so actionNames[1] is shown
            // and actionCodes[1] is sent.
            if (labels[i].equalsIgnoreCase(label) && i < actionCodes.length) {
                keyword.setText(actionNames[i]);
                AIActionSender.send(this, actionCodes[i]);
                return;
            }
        }
        // Other labels, such as a gesture outside the three listed, are only shown.
        keyword.setText(label);
    }

    private void nextRound() {
        ai_loading.clearAnimation();
        ai_loading.setVisibility(View.GONE);
        // With the camera released in onPause, nothing is posted here; onResume starts the loop
        // again.
        if (camera != null) {
            camera.startPreview();
            handler.postDelayed(capture, recognitionDelay);
        }
    }
}
