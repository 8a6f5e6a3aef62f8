/*
 * Runs a face liveness scan inside a small camera preview and reports the outcome to a
 * caller-supplied listener. startMe stores the listener in a static field and launches the
 * activity with a JSON parameter string. onCreate loads a FaceApiManager implementation by
 * reflection, builds the preview surface and starts liveness with a listener that updates the
 * tips. onResume and surfaceChanged open the front camera and start an NV21 preview, and each
 * frame goes through onPreviewFrame to sendLiveData with crop rectangles and a face bound. The
 * first completion callback reports the result and finishes the screen, and onPause and onStop
 * release the camera.
 */
package com.peltero.libfaceapi.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltero.libfaceapi.FaceAction;
import com.peltero.libfaceapi.FaceApiManager;
import com.peltero.libfaceapi.FaceBound;
import com.peltero.libfaceapi.FaceConfigParam;
import com.peltero.libfaceapi.FaceDetectListener;
import com.peltero.libfaceapi.FaceMotion;
import com.peltero.libfaceapi.FaceResultEnum;
import com.peltero.libfaceapi.FaceSrcData;
import com.peltero.libfaceapi.R;
import com.peltero.libfaceapi.utils.APIUtils;
import com.peltero.libfaceapi.utils.CameraPreviewUtils;
import com.peltero.libfaceapi.utils.CameraUtils;
import com.peltero.libfaceapi.utils.FaceManagerUtil;
import com.peltero.libfaceapi.widget.FaceDetectRoundView2;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 人脸活体检测界面：打开前置相机，将预览帧交给 FaceApiManager 检测，
 * 检测结束后通过 FaceScanResultListener 回调结果
 */
public class FaceLivenessBottomDialog extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.ErrorCallback {
    public static final String TAG = FaceLivenessBottomDialog.class
            .getSimpleName();
    protected ImageView mCloseView;
    protected FrameLayout mFrameLayout;
    protected FaceDetectRoundView2 mFaceDetectRoundView;
    protected SurfaceView mSurfaceView;
    protected SurfaceHolder mSurfaceHolder;
    protected Camera mCamera;
    protected Camera.Parameters mCameraParam;
    protected int mCameraId;
    /**
     * Both are set in onCreate to 200 dp converted to pixels. startPreview later keeps the width
     * and replaces the surface height.
     */
    protected int mDisplayWidth = 0;
    protected int mDisplayHeight = 0;
    /**
     * Preview size as the camera delivers frames, width by height, for example 640x480.
     * onPreviewFrame uses it for the crop rect and the face bound.
     */
    private Rect mPreviewRect = new Rect();
    /**
     * The same size with width and height swapped, for example 480x640, matching the frame once it
     * is turned upright. It serves as the preview rect and as the base of the detect rect.
     */
    private Rect mPreviewRectBaidu = new Rect();
    public static final String FACE_PARAM_JSON = "faceParamJson";
    protected int mSurfaceWidth = 0;
    protected int mSurfaceHeight = 0;
    protected int mPreviewWidth;
    protected int mPreviewHight;

    protected volatile boolean mIsEnableSound = false;
    protected Drawable mTipsIcon;
    protected HashMap<String, String> mBase64ImageMap = new HashMap<>();
    protected View mRootView;
    protected TextView mTipsTopView;
    protected TextView mTipsBottomView;
    protected ImageView mSuccessView;
    protected boolean mIsCreateSurface = false;
    /**
     * Set by the first onDetectCompletion and never cleared. After that, later completions are
     * ignored and onPreviewFrame drops every frame.
     */
    protected boolean mIsCompletion = false;
    protected int mPreviewDegree;
    private FaceApiManager faceApiManager;
    /**
     * Set by startMe before the activity starts and shared by every instance, so a later startMe
     * replaces the listener of an earlier screen. While it is null, results and failures are
     * dropped.
     */
    private static FaceScanResultListener faceScanResultListener;
    private String faceParamJson;
    /**
     * Requested preview rate, passed to selectPreviewFpsRange, which scales it to 24000.
     */
    private float mRequestedFps = 24;
    /**
     * Default only; onCreate overwrites it with the real display density before anything reads it.
     */
    private float density = 2;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen from sleeping while the user holds still for the scan.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.dialog_face_livesess_bottom);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        // getStringExtra returns null when the caller supplied no extra, and that null is passed
        // on unchanged to FaceConfigParam.
        faceParamJson = getIntent().getStringExtra(FACE_PARAM_JSON);
        // Square size in pixels, for example 200 * 2.0 = 400 px, or 600 px at density 3.
        mDisplayWidth = mDisplayHeight = (int) (200 * density);
        // Touches outside the window do not close it. Together with the back key being swallowed
        // in onKeyDown, the only ways out are the close view and a completion.
        setFinishOnTouchOutside(false);
        //反射获取 faceManage
        try {
            Log.i(TAG, "反射初始化");
            // The manager class name comes from FaceManagerUtil. If loading or instantiating it
            // fails, the scan is reported failed and the screen closes.
            Class clz = Class.forName(FaceManagerUtil.getFaceManager());
            Log.i(TAG, FaceManagerUtil.getFaceManager());
            // newInstance needs an accessible no-argument constructor. A class that is not a
            // FaceApiManager throws ClassCastException, which the catch below handles like any
            // other failure.
            faceApiManager = (FaceApiManager) clz.newInstance();
            Log.i(TAG, "反射初始化结束");
        } catch (Exception e) {
            e.printStackTrace();
            // 没有可用的人脸实现时报失败并关闭，不再往下初始化
            if (faceScanResultListener != null) {
                faceScanResultListener.faceScanFailed("人脸识别初始化失败", FaceMotion.NONE);
            }
            finish();
            return;
        }
        mRootView = findViewById(R.id.liveness_root_layout);
        mFrameLayout = mRootView.findViewById(R.id.liveness_surface_layout);
        // startPreview resizes from the layout params of child 0 of mFrameLayout, so that child's
        // width decides the preview height.
        mSurfaceView = new SurfaceView(this);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.setSizeFromLayout();
        // With this activity registered, surfaceChanged restarts the preview once the surface has
        // a real size.
        mSurfaceHolder.addCallback(this);
        // Old Android versions need this type for camera preview; newer versions ignore the call.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Starts as a centered square; startPreview replaces the height once the preview aspect
        // ratio is known.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mDisplayWidth, mDisplayHeight, Gravity.CENTER);

        mSurfaceView.setLayoutParams(lp);
        mFrameLayout.addView(mSurfaceView);

        mRootView.findViewById(R.id.liveness_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order matters: reset stops the engine, onBackPressed finishes the activity
                // (calling it directly bypasses the onKeyDown block), and then a failure is
                // reported. Its empty message sets it apart from init and scan failures, which
                // always carry text.
                faceApiManager.reset();
                FaceLivenessBottomDialog.this.onBackPressed();
                if (faceScanResultListener != null) {
                    faceScanResultListener.faceScanFailed("", FaceMotion.NONE);
                }
            }
        });


        mFaceDetectRoundView = mRootView.findViewById(R.id.liveness_face_round);
        mCloseView = mRootView.findViewById(R.id.liveness_close);
        mTipsTopView = mRootView.findViewById(R.id.liveness_top_tips);
        mTipsBottomView = mRootView.findViewById(R.id.liveness_bottom_tips);
        mSuccessView = mRootView.findViewById(R.id.liveness_success_image);
        if (mBase64ImageMap != null) {
            mBase64ImageMap.clear();
        }

        FaceConfigParam faceConfigParam = new FaceConfigParam();
        faceConfigParam.setFaceParamJson(faceParamJson);
        // The callbacks touch views directly, which Android allows only on the UI thread.
        faceApiManager.initLiveness(this, faceConfigParam, new FaceDetectListener() {
            @Override
            public void onGuideHint(String hint) {
                Log.i(TAG, "onGuideHint " + hint);
                mTipsBottomView.setTextColor(Color.parseColor("#15AD67"));
                mTipsBottomView.setText(hint);
                onRefreshSuccessView(false);
            }

            @Override
            public void onActionSuccess() {
                onRefreshSuccessView(true);
            }

            @Override
            public void onTipHint(String hint) {
                Log.i(TAG, "onTipHint " + hint);
                onRefreshSuccessView(false);
                onRefreshView(false, hint);
            }

            @Override
            public void onDetectCompletion(FaceResultEnum faceResultEnum, HashMap<String, String> faceMap, String failedMessage, FaceMotion failureCode, FaceAction[] faceActions) {
                Log.i(TAG, "onDetectCompletion " + faceResultEnum.toString());
                // Only the first completion is reported; any later call returns here without
                // touching the listener or calling finish again.
                if (mIsCompletion) return;
                mIsCompletion = true;
                if (faceResultEnum == FaceResultEnum.OK && mIsCompletion) {
                    if (faceScanResultListener != null) {
                        Log.i(TAG, "faceResult " + faceMap.size());
                        // faceMap is passed on as received; the actions become a comma-separated
                        // string, or null when there are none.
                        faceScanResultListener.faceResult(faceMap, getStringFaceActions(faceActions));
                    }
                } else {
                    if (faceScanResultListener != null) {
                        // The retry suffix is appended to whatever message the engine gave, and
                        // failureCode is forwarded unchanged.
                        faceScanResultListener.faceScanFailed(failedMessage + "，请重试", failureCode);
                    }
                }
                // Finishing after the report means onPause and onStop run next and release the
                // camera.
                FaceLivenessBottomDialog.this.finish();
            }
        });
    }

    /**
     * Returns null for a null or empty array. Otherwise it returns names joined by commas, for
     * example [BLINK, HEADYAW] gives "BLINK,SHAKE_HEAD", [HEADUP] gives "HEAD_UP". Any action not
     * listed falls back to "OPEN_MOUTH".
     */
    private String getStringFaceActions(FaceAction[] faceActions) {
        StringBuilder st = new StringBuilder();
        if (faceActions == null || faceActions.length <= 0) {
            return null;
        }
        for (int i = 0; i < faceActions.length; i++) {
            // A comma goes before every element except the first, so the result never has a
            // leading or trailing comma.
            if (i > 0) {
                st.append(",");
            }
            FaceAction faceAction = faceActions[i];
            if (FaceAction.BLINK == faceAction) {
                st.append("BLINK");
            } else if (FaceAction.MOUTH == faceAction) {
                st.append("OPEN_MOUTH");
            } else if (FaceAction.HEADNOD == faceAction) {
                st.append("NOD_HEAD");
            } else if (FaceAction.HEADYAW == faceAction) {
                st.append("SHAKE_HEAD");
            } else if (FaceAction.HEADLEFT == faceAction) {
                st.append("HEAD_LEFT");
            } else if (FaceAction.HEADRIGHT == faceAction) {
                st.append("HEAD_RIGHT");
            } else if (FaceAction.HEADUP == faceAction) {
                st.append("HEAD_UP");
            } else if (FaceAction.HEADDOWN == faceAction) {
                st.append("HEAD_DOWN");
            } else {
                st.append("OPEN_MOUTH");
            }
        }
        Log.i(TAG, "getStringFaceActions " + st.toString());
        return st.toString();
    }


    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // While this screen is in front, the volume keys change media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // If the surface is not ready yet, surfaceChanged calls startPreview again later and
        // reuses the camera opened here.
        startPreview();
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // Releasing the camera on pause frees it for other apps; onResume opens it again.
        stopPreview();
    }

    /**
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        // Reset runs before stopPreview. When onPause has already released the camera, stopPreview
        // only removes the holder callback.
        if (faceApiManager != null) {
            faceApiManager.reset();
        }
        super.onStop();
        stopPreview();

    }

    /**
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
        super.finish();
    }

    /**
     * 打开相机
     *
     * @return 相机实例
     */
    private Camera open() {
        int numCameras = Camera.getNumberOfCameras();
        if (numCameras == 0) {
            return null;
        }

        // Picks the first front-facing camera. With cameras [back, front] the loop stops at index
        // 1; if none faces front, index reaches numCameras and camera 0 is used.
        int index = 0;
        while (index < numCameras) {
            CameraInfo cameraInfo = new CameraInfo();
            Camera.getCameraInfo(index, cameraInfo);
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                break;
            }
            index++;
        }

        Camera camera = null;
        if (index < numCameras) {
            // Camera.open throws RuntimeException when the camera is in use or access is denied.
            // startPreview catches it and leaves mCamera null.
            camera = Camera.open(index);
            // displayOrientation reads mCameraId, so open must run before it.
            mCameraId = index;
        } else {
            camera = Camera.open(0);
            mCameraId = 0;
        }

        return camera;
    }

    protected void startPreview() {
        // stopPreview removes this callback, so it is added again on every start.
        if (mSurfaceView != null) {
            if (mSurfaceView.getHolder() != null) {
                mSurfaceHolder = mSurfaceView.getHolder();
                mSurfaceHolder.addCallback(this);
            }
        }
        // An already open camera is reused, for example when surfaceChanged follows onResume.
        if (mCamera == null) {
            try {
                mCamera = open();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // With no camera, or a failed open, the method returns quietly and nothing is reported to
        // the listener.
        if (mCamera == null) {
            return;
        }

        // Parameters are read only while mCameraParam is null. Later calls reuse the object, and
        // onPreviewFrame reads the preview size from it.
        if (mCameraParam == null) {
            mCameraParam = mCamera.getParameters();
        }
        mCameraParam.setPictureFormat(ImageFormat.JPEG);

        // 旋转角度
        int angle = displayOrientation(this);
        mCamera.setDisplayOrientation(angle);
        // The "rotation" key affects captured JPEG pictures. setDisplayOrientation turns only the
        // on-screen preview and leaves frame bytes unrotated, which is why mPreviewDegree and
        // rotationDegrees travel with each frame.
        mCameraParam.set("rotation", angle);
        mPreviewDegree = angle;

        // 设置预览大小
        Point previewSize = CameraPreviewUtils.getBestPreview(mCameraParam, new Point(640, 480));
        Log.i(TAG, "mRootView " + mRootView.getWidth() + " " + mRootView.getHeight());
        Log.i(TAG, "mFrameLayout " + mFrameLayout.getWidth() + " " + mFrameLayout.getHeight());
        Log.i(TAG, "mSurfaceView " + mSurfaceView.getWidth() + " " + mSurfaceView.getHeight());
        Log.i(TAG, "mFaceDetectRoundView " + mFaceDetectRoundView.getWidth() + " " + mFaceDetectRoundView.getHeight());

        ViewGroup.LayoutParams lp1 = mFrameLayout.getChildAt(0).getLayoutParams();
        // Height = width * x / y; for example a 400 px width with a 640x480 preview gives 1.333
        // and 533 px, so the view is taller than wide like the upright frame. Since it is
        // recomputed from the width each time, repeated calls do not compound.
        float ration = (float) previewSize.x / previewSize.y;
        float height = lp1.width * ration;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(lp1.width, (int) height, Gravity.CENTER);
        mSurfaceView.setLayoutParams(lp);

        mPreviewWidth = previewSize.x;
        mPreviewHight = previewSize.y;
        mPreviewRect.set(0, 0, mPreviewWidth, mPreviewHight);
        mPreviewRectBaidu.set(0, 0, mPreviewHight, mPreviewWidth);
        mCameraParam.setPreviewSize(mPreviewWidth, mPreviewHight);
        int[] selectedFpsRange = selectPreviewFpsRange(mCamera, mRequestedFps);
        mCameraParam.setPreviewFpsRange(selectedFpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], selectedFpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        mCameraParam.setPreviewFormat(ImageFormat.NV21);
        // Continuous video focus is used only when the camera lists it; otherwise the camera's
        // default focus mode stays.
        if (mCameraParam.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            mCameraParam.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

        }

        mCamera.setParameters(mCameraParam);
        // Returns the array to the camera's buffer queue, then forwards it. The map is keyed by
        // array identity, because arrays do not override equals or hashCode, so only arrays from
        // createPreviewBuffer are found.
        mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] bytes, Camera camera) {
                camera.addCallbackBuffer(mBytesToByteBuffer.get(bytes).array());
                if (FaceLivenessBottomDialog.this != null) {
                    FaceLivenessBottomDialog.this.onPreviewFrame(mBytesToByteBuffer.get(bytes).array(), camera);
                }
            }
        });
        mCamera.addCallbackBuffer(createPreviewBuffer());
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
            // Stopping first means a call from surfaceChanged restarts a running preview rather
            // than starting it twice.
            mCamera.stopPreview();
            mCamera.setErrorCallback(this);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (RuntimeException e) {
            e.printStackTrace();
            // After a failure the camera is released and nulled, so the next onResume or
            // surfaceChanged opens a fresh one.
            CameraUtils.releaseCamera(mCamera);
            mCamera = null;
        } catch (Exception e) {
            e.printStackTrace();
            CameraUtils.releaseCamera(mCamera);
            mCamera = null;
        }
    }

    // 创建预览数据的回调缓存
    private Map<byte[], ByteBuffer> mBytesToByteBuffer = new HashMap<byte[], ByteBuffer>();

    private byte[] createPreviewBuffer() {
        // NV21 uses 12 bits per pixel; 640 * 480 * 12 = 3,686,400 bits = 460,800 bytes, plus one
        // gives 460,801.
        int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        long sizeInBits = mPreviewWidth * mPreviewHight * bitsPerPixel;
        int bufferSize = (int) Math.ceil(sizeInBits / 8.0) + 1;
        // NOTE: 这儿我们通过 array() 取出里面的 byte[],并且缓存起来.最后通过 mCamera.addCallbackBuffer 添加.
        byte[] byteArray = new byte[bufferSize];
        ByteBuffer buffer = ByteBuffer.wrap(byteArray);
        if (!buffer.hasArray() || (buffer.array() != byteArray)) {
            // The preview content could not be handed on without a backing array.
            throw new IllegalStateException("Failed to create valid buffer for camera.");
        }

        // Stored so the preview callback can find this exact array again by identity.
        mBytesToByteBuffer.put(byteArray, buffer);
        return byteArray;
    }

    protected void stopPreview() {
        if (mCamera != null) {
            try {
                // Callbacks are cleared before stopping, so no frame or error arrives during
                // teardown.
                mCamera.setErrorCallback(null);
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even if stopping throws: the camera is always released and nulled, and the
                // buffer map cleared.
                CameraUtils.releaseCamera(mCamera);
                mCamera = null;
                mBytesToByteBuffer.clear();  // 相机已释放，它的预览缓冲区不再用
            }
        }
        if (mSurfaceHolder != null) {
            // With the callback removed, surface changes while paused do not reopen the camera;
            // startPreview adds it back.
            mSurfaceHolder.removeCallback(this);
        }
    }

    @Override
    public void onError(int error, Camera camera) {

    }

    /**
     * 选择合适的FPS范围
     *
     * @param camera            相机实例
     * @param desiredPreviewFps 预览FPS
     * @return 结果数组(FPS min/max).
     */
    private static int[] selectPreviewFpsRange(Camera camera, float desiredPreviewFps) {
        // The camera API uses integers scaled by a factor of 1000 instead
        // of floating-point frame rates.
        int desiredFpsScaled = (int) (desiredPreviewFps * 1000);

        // The method for selecting the best range is to minimize the sum
        // of the differences between the desired value and the upper and
        // lower bounds of the range.  This may select a range that the
        // desired value is outside of, but this is often preferred.  For
        // example, if the desired framerate is 29.97, the range 30.0 to
        // 30.0 is probably more desirable than the range 15.0 to 30.0.
        int[] selectedFpsRange = null;
        // Example with 24 fps (24000): [15000,30000] scores 9000 + 6000 = 15000, [30000,30000]
        // scores 12000, and [24000,24000] scores 0 and wins.
        int minDiff = Integer.MAX_VALUE;
        // Reads a fresh parameter set from the camera rather than mCameraParam.
        List<int[]> previewFpsRangeList = camera.getParameters().getSupportedPreviewFpsRange();
        for (int[] range : previewFpsRangeList) {
            int deltaMin = desiredFpsScaled - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
            int deltaMax = desiredFpsScaled - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            int diff = Math.abs(deltaMin) + Math.abs(deltaMax);
            // The strict comparison keeps the first of several equally close ranges.
            if (diff < minDiff) {
                selectedFpsRange = range;
                minDiff = diff;
            }
        }
        return selectedFpsRange;
    }

    private int displayOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int degree = 0;
        // Turns the display rotation constant into degrees: 0, 90, 180 or 270.
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
            default:
                break;
        }
        int correctRotation = 0;
        // This result is used only when the camera info branch below is skipped; for example
        // ROTATION_90 gives (0 - 90 + 360) % 360 = 270.
        correctRotation = (correctRotation - degree + 360) % 360;
        if (APIUtils.hasGingerbread()) {
            CameraInfo cameraInfo = new CameraInfo();
            Camera.getCameraInfo(mCameraId, cameraInfo);
            // 如果是前置，进行水平镜像
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                // Front example: sensor orientation 270 with display at 0 gives rotationDegrees
                // 270 and a returned angle of (360 - 270) % 360 = 90.
                rotationDegrees = (cameraInfo.orientation + degree) % 360;
                correctRotation = (360 - rotationDegrees) % 360; // compensate the mirror
            } else { // back-facing
                // Back example: sensor orientation 90 with display at 0 gives (90 - 0 + 360) % 360
                // = 90 for both values.
                correctRotation = (cameraInfo.orientation - degree + 360) % 360;
                rotationDegrees = correctRotation;
            }
        }
        return correctRotation;
    }

    /**
     * Written as a side effect of displayOrientation and sent with every frame; it stays 0 when
     * the camera info branch does not run.
     */
    private int rotationDegrees;

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

        mIsCreateSurface = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The size is stored even when the surface is not yet available.
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        if (surfaceHolder.getSurface() == null) {
            return;
        }
        // Runs on every size change, reapplying the camera settings to the current surface.
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        mIsCreateSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        Log.i(TAG, "onPreviewFrame ");
        // After completion, frames are dropped, so the engine gets no input once a result is out.
        if (mIsCompletion) {
            return;
        }
        if (faceApiManager != null && mFaceDetectRoundView != null) {
            // No frame is sent while getRound() returns zero or less.
            if (mFaceDetectRoundView.getRound() > 0) {
                // Centered square in unrotated frame coordinates: for 640x480, side = (640 - 480)
                // / 2 = 80, giving rect (80, 0, 560, 480).
                int side = (mPreviewRect.width() - mPreviewRect.height()) / 2;
                Rect rect = new Rect(side, 0, mPreviewRect.right - side, mPreviewRect.bottom);
                // The same square in the swapped 480x640 space: offsetSide = (640 - 480) / 2 = 80,
                // giving detectRect (0, 80, 480, 560).
                int offsetSide = (mPreviewRectBaidu.bottom - mPreviewRectBaidu.right) / 2;
                Rect detectRect = new Rect(0, offsetSide, mPreviewRectBaidu.right, mPreviewRectBaidu.bottom - offsetSide);
                FaceSrcData faceSrcData = new FaceSrcData();
                faceSrcData.setData(bytes);
                faceSrcData.setPreviewDegree(mPreviewDegree);
                faceSrcData.setSoundEnable(false);
                faceSrcData.setDetectRect(detectRect);
                faceSrcData.setPreviewRect(mPreviewRectBaidu);
                // The unrotated camera size, for example 640 and 480, as set in startPreview.
                faceSrcData.setPreviewSizeWidth(mCameraParam.getPreviewSize().width);
                faceSrcData.setPreviewSizeHeight(mCameraParam.getPreviewSize().height);
                faceSrcData.setRotationDegrees(rotationDegrees);
                faceSrcData.setRect(rect);
                float ss = 0.8f;
                float rs = 0.375f;
                // Radius is 0.3 of the square's height: 480 * 0.8 * 0.375 = 144, centered at (320,
                // 240) for a 640x480 frame.
                float r = rect.height() * ss * rs;
                Log.i(TAG, "sendLiveData s " + ss + " rs " + rs + " r " + r);
                FaceBound faceBound = new FaceBound(rect.centerX(), rect.centerY(), (int) r);
                faceSrcData.setFaceBound(faceBound);
                Log.i(TAG, "sendLiveData ");
                Log.i(TAG, "previewSize " + mCameraParam.getPreviewSize().width + " " + mCameraParam.getPreviewSize().height);
                Log.i(TAG, "mRootView " + mRootView.getWidth() + " " + mRootView.getHeight());
                Log.i(TAG, "faceBound " + faceBound.toString());
                Log.i(TAG, "mFrameLayout " + mFrameLayout.getWidth() + " " + mFrameLayout.getHeight());
                Log.i(TAG, "mSurfaceView " + mSurfaceView.getWidth() + " " + mSurfaceView.getHeight());
                Log.i(TAG, "mFaceDetectRoundView " + mFaceDetectRoundView.getWidth() + " " + mFaceDetectRoundView.getHeight());
                faceApiManager.sendLiveData(faceSrcData);
            }
        }
    }


    private void onRefreshView(boolean isComplete, String tips) {
        // Tips use a different text colour from the guide hints in onGuideHint.
        mTipsBottomView.setTextColor(Color.parseColor("#E74C3C"));
        mTipsBottomView.setText(tips);
    }

    private void onRefreshSuccessView(boolean isVisibility) {
        // INVISIBLE keeps the icon's layout space, so showing or hiding it does not move the other
        // views.
        mSuccessView.setVisibility((isVisibility ? View.VISIBLE : View.INVISIBLE));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is consumed and does nothing; other keys get the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static void startMe(Context context, String faceParamJson, FaceScanResultListener faceListener) {
        // Stored before the launch so it is already in place when the new activity reports.
        FaceLivenessBottomDialog.faceScanResultListener = faceListener;
        Intent intent = new Intent(context, FaceLivenessBottomDialog.class);
        // onCreate reads this extra and passes it to FaceConfigParam.
        intent.putExtra(FACE_PARAM_JSON, faceParamJson);
        context.startActivity(intent);
    }


}
