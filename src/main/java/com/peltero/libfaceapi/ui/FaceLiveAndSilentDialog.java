/*
 * Runs a two-phase face check in a small dialog-style activity: first an action-liveness pass,
 * then a silent pass that captures one more frontal image, and reports the outcome through a
 * static listener. The front camera, or camera 0 when there is no front camera, streams NV21
 * frames into onPreviewFrame. That method wraps each frame and rectangles sized from the preview
 * into FaceSrcData and hands it to a FaceApiManager instance loaded by reflection. The stepSilent
 * flag picks sendLiveData or sendData, and mIsCompletion gates frames and completion callbacks so
 * a repeated completion is ignored. Callers go through startMe, which stores the listener and
 * parameter JSON before the activity is created; the camera is opened on resume and released on
 * pause and stop.
 */
package com.peltero.libfaceapi.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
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
import java.util.Map;

/**
 * 人脸检测和意识信息提示的Dialog
 */
public class FaceLiveAndSilentDialog extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback,
        Camera.ErrorCallback {


    public static final String TAG = FaceLiveAndSilentDialog.class.getSimpleName();

    /**
     * 参数的json字符串
     */
    public static final String FACE_PARAM_JSON = "faceParamJson";

    /**
     * SDK框架
     */
    private FaceApiManager faceApiManager;

    /**
     * Preview size in camera orientation, width by height, e.g. 0,0,640,480; set in startPreview
     * and used to center the square detection rectangle sent with liveness frames.
     */
    private Rect mPreviewRect = new Rect();

    /**
     * Same preview size with width and height swapped, e.g. 0,0,480,640, matching the upright
     * frame; passed as the preview rect in both phases and used for their detection rect.
     */
    private Rect mPreviewRectBaidu = new Rect();

    protected FrameLayout mFrameLayout;
    protected View mRootView;
    protected SurfaceView mSurfaceView;
    protected SurfaceHolder mSurfaceHolder;
    protected Camera mCamera;
    protected Camera.Parameters mCameraParam;
    protected int mPreviewWidth;
    protected int mPreviewHight;
    protected int mCameraId;
    protected int mDisplayWidth = 0; //显示区域的宽度
    protected int mDisplayHeight = 0; // 显示区域的高度
    protected int mPreviewDegree; // 摄像头预览时图像方向是横向的，需要旋转到竖向，该变量记录了相机SurfaceView旋转的方向
    protected int mSurfaceWidth = 0;
    protected int mSurfaceHeight = 0;

    protected FaceDetectRoundView2 mFaceDetectRoundView;

    protected ImageView mCloseView;
    protected TextView mTipsTopView;
    protected TextView mTipsBottomView;

    protected Drawable mTipsIcon;
    protected ImageView mSuccessView;
    protected volatile boolean mIsEnableSound = false;

    /**
     * 返回的参数
     */
    protected HashMap<String, String> mBase64ImageMap = new HashMap<String, String>();

    protected boolean mIsCreateSurface = false; // SurfaceView是否创建完成

    /**
     * Set when a phase's completion callback is handled; onPreviewFrame drops frames while it is
     * true and both completion handlers return early on a repeat. silentDetect clears it so frames
     * flow again for the second phase.
     */
    protected boolean mIsCompletion = false; // 是否已经完成采集

    /**
     * Target rate for selectPreviewFpsRange, which compares it in the camera's thousandths units,
     * here 24000.
     */
    private float mRequestedFps = 24.0f;

    /**
     * Camera image rotation before the front-camera mirror compensation, written by
     * displayOrientation and sent with liveness frames; e.g. 270 for a front camera mounted at 270
     * with the display unrotated.
     */
    private int rotationDegrees;

    /**
     * 屏幕密度
     */
    private float density = 2;


    /**
     * Static so startMe can set it before the activity instance exists; the last startMe call
     * wins, and it may be null, which the failure paths check.
     */
    private static FaceScanResultListener faceScanResultListener;

    private String faceParamJson;

    /**
     * False during the action phase and true once silentDetect starts; it selects sendLiveData or
     * sendData for each frame.
     */
    private boolean stepSilent = false;

    /**
     * Lets the first tip of the silent phase be replaced by a fixed prompt to face the screen,
     * shown in the guide color.
     */
    private boolean firstStepSilent = true;

    /**
     * 预览缓冲区与其ByteBuffer的映射
     */
    private Map<byte[], ByteBuffer> mBytesToByteBuffer = new HashMap<byte[], ByteBuffer>();

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置屏幕长亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.dialog_face_livesess_bottom);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;

        //初始化参数json
        faceParamJson = getIntent().getStringExtra(FACE_PARAM_JSON);

        //200dp 映射到像素值
        mDisplayWidth = (int) (200 * density);
        // Square 200dp box: density 2 gives 400 by 400 px. startPreview later keeps this width and
        // stretches the height to the camera aspect ratio.
        mDisplayHeight = mDisplayWidth;

        //设置dialog点击外部不能关闭
        setFinishOnTouchOutside(false);

        //反射初始化FaceApiManager
        try {
            Log.i(TAG, "反射初始化");
            //初始化faceManager
            Class<?> manager = Class.forName(FaceManagerUtil.getFaceManager());
            Log.i(TAG, FaceManagerUtil.getFaceManager());
            faceApiManager = (FaceApiManager) manager.newInstance();
            Log.i(TAG, "反射初始化结束");
        } catch (Exception e) {
            e.printStackTrace();
            // 没有可用的人脸实现时报失败并关闭，不再往下初始化
            if (faceScanResultListener != null) {
                faceScanResultListener.faceScanFailed("人脸识别初始化失败", FaceMotion.NONE);
            }
            // Returning here matters because later steps in onCreate dereference faceApiManager.
            finish();
            return;
        }

        mRootView = findViewById(R.id.liveness_root_layout);
        mFrameLayout = mRootView.findViewById(R.id.liveness_surface_layout);
        mSurfaceView = new SurfaceView(this);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.setSizeFromLayout();
        mSurfaceHolder.addCallback(this);
        // SURFACE_TYPE_PUSH_BUFFERS is deprecated and ignored on newer Android versions, where
        // surfaces set this up automatically.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        FrameLayout.LayoutParams surfaceViewLayoutParams = new FrameLayout.LayoutParams(
                mDisplayWidth,
                mDisplayHeight,
                Gravity.CENTER);

        mSurfaceView.setLayoutParams(surfaceViewLayoutParams);
        mFrameLayout.addView(mSurfaceView);

        mRootView.findViewById(R.id.liveness_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Close resets the SDK, then finishes through onBackPressed, which runs the
                // activity's back handling directly and so is not blocked by onKeyDown, and
                // reports a failure with an empty message.
                faceApiManager.reset();

                FaceLiveAndSilentDialog.this.onBackPressed();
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


        // The map is created at declaration, so this only clears it for the new activity; results
        // reach the caller through the maps passed to the listener callbacks.
        if (mBase64ImageMap != null) {
            mBase64ImageMap.clear();
        }


        final FaceConfigParam faceConfigParam = new FaceConfigParam();
        faceConfigParam.setFaceParamJson(faceParamJson);
        // Starts the action-liveness phase; it receives frames only after onResume opens the
        // camera and onPreviewFrame calls sendLiveData. The listener below drives the bottom tip
        // and the success tick.
        faceApiManager.initLiveness(this,
                faceConfigParam, new FaceDetectListener() {
                    @Override
                    public void onGuideHint(String tip) {
                        Log.i(TAG, "onGuideHint " + tip);
                        // Guide hints use this color and hide the success tick; error tips go
                        // through onRefreshView with a different color.
                        mTipsBottomView.setTextColor(Color.parseColor("#15AD67"));
                        mTipsBottomView.setText(tip);
                        onRefreshSuccessView(false);
                    }


                    @Override
                    public void onActionSuccess() {
                        onRefreshSuccessView(true);
                    }

                    @Override
                    public void onTipHint(String errorMsgTip) {
                        Log.i(TAG, "onTipHint " + errorMsgTip);
                        onRefreshSuccessView(false);
                        onRefreshView(false, errorMsgTip);
                    }

                    @Override
                    public void onDetectCompletion(FaceResultEnum faceResultEnum, final HashMap<String, String> base64ImageMap,
                                                   String errorTip, FaceMotion motion, FaceAction[] faceActions) {
                        Log.i(TAG, "onDetectCompletion " + faceResultEnum.toString());
                        // Only the first completion is handled; setting the flag also stops
                        // onPreviewFrame from sending more frames to this phase.
                        if (mIsCompletion) {
                            return;
                        }
                        //设置为完成
                        mIsCompletion = true;

                        if (faceResultEnum == FaceResultEnum.OK) {
                            if (mIsCompletion) {
                                if (null != faceScanResultListener) {
                                    Log.i("silentDetect", "onDetectCompletion " + base64ImageMap.toString());
                                    // The silent phase starts 500 ms later, posted through the
                                    // root view onto the UI thread; the flag stays true until
                                    // silentDetect clears it, so frames arriving in between are
                                    // dropped.
                                    mRootView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            silentDetect(faceConfigParam, base64ImageMap);
                                        }
                                    }, 500);

                                }
                            }
                        } else {
                            // Any result other than OK ends the whole check: the listener gets the
                            // tip with a retry suffix plus the motion, then the activity finishes.
                            if (faceScanResultListener != null) {
                                faceScanResultListener.faceScanFailed(errorTip + "，请重试", motion);
                            }
                            FaceLiveAndSilentDialog.this.finish();
                        }
                    }
                });
    }

    /**
     * 静默活体检测
     */
    private void silentDetect(FaceConfigParam faceConfigParam, final HashMap<String, String> liveMap) {

        // Drops the action phase's bestImage0 so the remaining count picks the key for the new
        // image below; e.g. a map holding bestImage0 and one other entry has size 1 afterwards.
        if (liveMap.containsKey("bestImage0")) {
            liveMap.remove("bestImage0");
        }
        // 重置完成状态，进入静默检测
        mIsCompletion = false;
        // Clearing mIsCompletion and setting stepSilent before initDetect makes the following
        // preview frames go to sendData instead of sendLiveData.
        stepSilent = true;
        faceApiManager.initDetect(this, faceConfigParam, new FaceDetectListener() {

            @Override
            public void onGuideHint(String guideHint) {
                Log.i(TAG, "onGuideHint " + guideHint);
            }

            @Override
            public void onActionSuccess() {

            }

            @Override
            public void onTipHint(String errorMsgTip) {
                Log.i(TAG, "onTipHint " + errorMsgTip);
                // The first tip of this phase is replaced by a fixed prompt; setTextColor runs
                // after onRefreshView, overriding the error color it just set. Later tips keep the
                // error color.
                if (firstStepSilent) {
                    firstStepSilent = false;
                    onRefreshView(false, "请正视屏幕");
                    mTipsBottomView.setTextColor(Color.parseColor("#15AD67"));
                } else {
                    mTipsBottomView.setTextColor(Color.parseColor("#E74C3C"));
                    onRefreshView(false, errorMsgTip);
                }
                onRefreshSuccessView(false);
            }

            @Override
            public void onDetectCompletion(FaceResultEnum faceResultEnum, HashMap<String, String> base64ImageMap,
                                           String errorMsgTip, FaceMotion motion, FaceAction[] faceActions) {
                Log.i("silentDetect", "onDetectCompletion " + faceResultEnum.toString());
                if (mIsCompletion) {
                    return;
                }

                // On failure the flag stays clear, but the activity finishes at the end in either
                // case.
                if (faceResultEnum == FaceResultEnum.OK) {
                    mIsCompletion = true;
                    // bestImage0 here holds the image captured by the silent phase.
                    String img0 = base64ImageMap.get("bestImage0");
                    Log.i("silentDetect", "img0 length " + img0.length());
                    if (liveMap != null) {
                        int size = liveMap.size();
                        Log.i("silentDetect", "after liveSize " + size);
                        // The slot depends on how many entries liveMap kept: 2 or 3 give
                        // faceImageThird, 1 gives faceImageSecond, and 0 or more than 3 give
                        // faceImageFirst. The listener receives the merged liveMap, not the silent
                        // phase's own map.
                        if (size == 3) {
                            liveMap.put("faceImageThird", img0);
                        } else if (size == 2) {
                            liveMap.put("faceImageThird", img0);
                        } else if (size == 1) {
                            Log.i("silentDetect", "faceImageSecond put ");
                            liveMap.put("faceImageSecond", img0);
                        } else {
                            liveMap.put("faceImageFirst", img0);
                        }
                        Log.i("silentDetect", "faceImageFirst " + liveMap.containsKey("faceImageFirst"));
                        Log.i("silentDetect", "faceImageSecond " + liveMap.containsKey("faceImageSecond"));
                        faceScanResultListener.faceResult(liveMap, "");
                    } else {
                        base64ImageMap.put("faceImageFirst", img0);
                        faceScanResultListener.faceResult(base64ImageMap, "");
                    }
                } else {
                    if (faceScanResultListener != null) {
                        faceScanResultListener.faceScanFailed(errorMsgTip + "，请重试", motion);
                    }
                }
                // Finishing closes the activity after either outcome; onStop then resets the SDK
                // and releases the camera.
                FaceLiveAndSilentDialog.this.finish();
            }
        });
    }

    /**
     * 获得动作的字符串以，分割
     *
     * @param faceActions 动作列表
     * @return 动作列表以,分割
     */
    private String getStringFaceActions(FaceAction[] faceActions) {
        StringBuilder ret = new StringBuilder();
        // Null or empty input gives null rather than an empty string.
        if (faceActions == null || faceActions.length <= 0) {
            return null;
        }
        int i = 0;
        for (; i < faceActions.length; i += 1) {
            if (i > 0) {
                ret.append(",");
            }
            FaceAction fa = faceActions[i];
            // Each action maps to a fixed name; MOUTH and any unlisted action both become
            // OPEN_MOUTH. E.g. BLINK then HEADYAW gives "BLINK,SHAKE_HEAD".
            if (FaceAction.BLINK == fa) {
                ret.append("BLINK");
            } else if (FaceAction.MOUTH == fa) {
                ret.append("OPEN_MOUTH");
            } else if (FaceAction.HEADNOD == fa) {
                ret.append("NOD_HEAD");
            } else if (FaceAction.HEADYAW == fa) {
                ret.append("SHAKE_HEAD");
            } else {
                ret.append("OPEN_MOUTH");
            }
        }
        Log.i(TAG, "getStringFaceActions " + ret.toString());
        return ret.toString();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Volume keys adjust the media stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Opening the camera here pairs with stopPreview in onPause, so the camera is held only
        // while the activity is in the foreground.
        startPreview();
    }


    @Override
    public void onPause() {
        super.onPause();
        stopPreview();
    }

    @Override
    public void onStop() {
        // The SDK is reset before the camera is released. If onPause already released the camera,
        // stopPreview here only removes the surface callback.
        if (faceApiManager != null) {
            //重置SDK
            faceApiManager.reset();
        }
        super.onStop();
        stopPreview();
    }

    @Override
    public void finish() {

        super.finish();

    }


    private Camera open() {
        int numCameras = Camera.getNumberOfCameras();
        // A device without cameras gives null, and startPreview then skips all setup.
        if (numCameras == 0) {
            return null;
        }

        // Scans for the first front-facing camera; index ends at numCameras if there is none.
        // mCameraId is recorded because displayOrientation reads that camera's info.
        int index = 0;
        while (index < numCameras) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(index, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                break;
            }
            index++;
        }
        Camera camera;
        if (index < numCameras) {
            camera = Camera.open(index);
            mCameraId = index;
        } else {
            camera = Camera.open(0); // 若没有前置摄像头，则打开默认摄像头
            mCameraId = 0;
        }
        return camera;
    }

    protected void startPreview() {
        // Re-registers the surface callback that stopPreview removed, so surfaceChanged can call
        // startPreview again after a resume.
        if (mSurfaceView != null && mSurfaceView.getHolder() != null) {
            mSurfaceHolder = mSurfaceView.getHolder();
            mSurfaceHolder.addCallback(this);
        }
        // Camera.open throws a RuntimeException when it cannot connect, for example when the
        // camera is in use; the error is logged and setup stops at the null check below.
        if (mCamera == null) {
            try {
                mCamera = open();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mCamera == null) {
            return;
        }
        // Parameters are fetched once and reused on later calls to this method.
        if (mCameraParam == null) {
            mCameraParam = mCamera.getParameters();
        }

        mCameraParam.setPictureFormat(PixelFormat.JPEG);
        // displayOrientation reads mCameraId, so it must run after open(); its result rotates the
        // on-screen preview and is kept as mPreviewDegree for the frames.
        int rotation = displayOrientation(this);
        mCamera.setDisplayOrientation(rotation);
        mCameraParam.set("rotation", rotation);
        mPreviewDegree = rotation;

        // Chooses a supported preview size against a 640 by 480 target; the worked numbers in this
        // class use 640 by 480.
        Point p = CameraPreviewUtils.getBestPreview(mCameraParam, new Point(640, 480));
        // 修改预览图分辨率至最适合的
        Log.i(TAG, "mRootView " + mRootView.getWidth() + " " + mRootView.getHeight());
        Log.i(TAG, "mFrameLayout " + mFrameLayout.getWidth() + " " + mFrameLayout.getHeight());
        Log.i(TAG, "mSurfaceView " + mSurfaceView.getWidth() + " " + mSurfaceView.getHeight());
        Log.i(TAG, "mFaceDetectRoundView " + mFaceDetectRoundView.getWidth() + " " + mFaceDetectRoundView.getHeight());

        // The surface view is the frame layout's first child; its width stays at the 200dp box and
        // its height becomes width times the camera aspect, e.g. 400 px times 640/480 gives 533
        // px, so the portrait preview keeps its proportions.
        ViewGroup.LayoutParams params = mFrameLayout.getChildAt(0).getLayoutParams();

        float scale = (float) p.x / p.y;//摄像头分辨率的宽高比例
        float viewWH = params.width * scale;
        FrameLayout.LayoutParams surfaceViewLayoutParams = new FrameLayout.LayoutParams(
                params.width,
                (int) (viewWH),
                Gravity.CENTER);
        mSurfaceView.setLayoutParams(surfaceViewLayoutParams);

        mPreviewWidth = p.x;
        mPreviewHight = p.y;
        mPreviewRect.set(0, 0, mPreviewWidth, mPreviewHight);
        mPreviewRectBaidu.set(0, 0, mPreviewHight, mPreviewWidth);

        mCameraParam.setPreviewSize(mPreviewWidth, mPreviewHight);

        // Picks the supported range closest to 24 fps. NV21 is set explicitly because
        // createPreviewBuffer sizes its buffers for that format.
        int[] range = selectPreviewFpsRange(mCamera, mRequestedFps);
        mCameraParam.setPreviewFpsRange(range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        mCameraParam.setPreviewFormat(ImageFormat.NV21);
        // Continuous video focus is applied only when the device lists it.
        if (mCameraParam.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            mCameraParam.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        mCamera.setParameters(mCameraParam);

        // With buffer callbacks the camera fills only arrays queued by addCallbackBuffer; the
        // handler queues the same array again before processing, since the map's ByteBuffer wraps
        // that very array.
        mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                camera.addCallbackBuffer(mBytesToByteBuffer.get(data).array());
                if (FaceLiveAndSilentDialog.this != null) {
                    FaceLiveAndSilentDialog.this.onPreviewFrame(mBytesToByteBuffer.get(data).array(), camera);
                }
            }
        });
        // Queues one buffer sized from the preview size just set; each call to startPreview adds
        // one more.
        mCamera.addCallbackBuffer(createPreviewBuffer());

        // Stopping before starting lets this method run on a camera that is already previewing, as
        // when surfaceChanged calls it after onResume. setPreviewCallback then registers this
        // activity's onPreviewFrame directly.
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.stopPreview();
            mCamera.setErrorCallback(this);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (RuntimeException e) {
            e.printStackTrace();
            // 如果抛出异常，则释放Camera对象
            CameraUtils.releaseCamera(mCamera);
            // Clearing the field makes the next startPreview open a fresh camera.
            mCamera = null;
        } catch (Exception e) {
            e.printStackTrace();
            // 如果抛出异常，则释放Camera对象
            CameraUtils.releaseCamera(mCamera);
            mCamera = null;
        }
    }

    /**
     * 创建预览缓冲区并记录其ByteBuffer
     */
    private byte[] createPreviewBuffer() {

        // NV21 uses 12 bits per pixel, so 640 by 480 gives 3,686,400 bits, or 460,800 bytes, plus
        // one spare byte: 460,801.
        int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        long sizeInBits = mPreviewWidth * mPreviewHight * bitsPerPixel;
        int bufferSize = (int) Math.ceil(sizeInBits / 8.0) + 1;
        byte[] byteArray = new byte[bufferSize];
        ByteBuffer buffer = ByteBuffer.wrap(byteArray);
        // The camera hands back this exact array in the callback, so the ByteBuffer must be backed
        // by byteArray itself; otherwise the check throws.
        if (!buffer.hasArray() || (buffer.array() != byteArray)) {
            throw new IllegalStateException("Failed to create valid buffer for camera.");
        }
        // Each call adds an entry; stopPreview clears the map once the camera is released.
        mBytesToByteBuffer.put(byteArray, buffer);
        return byteArray;
    }

    protected void stopPreview() {

        // 停止预览并释放摄像头
        if (mCamera != null) {
            // Callbacks are cleared before stopping so no frame or error arrives for a camera
            // about to be released; the finally block releases it even if stopPreview throws.
            try {
                // 取消原来摄像头的回调
                mCamera.setErrorCallback(null);
                mCamera.setPreviewCallback(null);

                mCamera.stopPreview();

            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CameraUtils.releaseCamera(mCamera);
                mCamera = null;
                mBytesToByteBuffer.clear();  // 相机已释放，它的预览缓冲区不再用
            }
        }
        // Removing the surface callback pairs with addCallback in startPreview, so surfaceChanged
        // does not restart the camera while the activity is paused.
        if (mSurfaceHolder != null) {
            mSurfaceHolder.removeCallback(this);
        }
    }

    /**
     * 计算相机预览的显示方向
     */
    private int displayOrientation(Context context) {
        int degrees = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // Converts the display rotation constant to degrees; e.g. ROTATION_90 gives 90.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result = 0;
        // Used when APIUtils.hasGingerbread() is false: only the rotation needed to undo the
        // display turn, e.g. 90 gives 270.
        result = (0 - degrees + 360) % 360;
        // Otherwise the sensor orientation is used. A front camera at 270 with the display at 0
        // gives (270 + 0) % 360 = 270 in rotationDegrees and returns (360 - 270) % 360 = 90 to
        // undo the mirror; a back camera at 90 gives 90 for both.
        if (APIUtils.hasGingerbread()) {

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                rotationDegrees = result;
                result = (360 - result) % 360;// compensate the mirror
            } else { // back-facing
                result = (info.orientation - degrees + 360) % 360;
                rotationDegrees = result;
            }
        }
        return result;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // mIsCreateSurface only tracks the surface's lifetime; the camera itself starts from
        // onResume and surfaceChanged.
        mIsCreateSurface = true;
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        mSurfaceWidth = w;
        mSurfaceHeight = h;

        if (holder.getSurface() == null) {
            // preview surface does not exist
            return;
        }
        // Restarts the preview now that the surface has a size; startPreview stops any running
        // preview first.
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mIsCreateSurface = false;
    }

    @Override
    public void onError(int error, Camera camera) {
    }


    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Log.i(TAG, "onPreviewFrame ");
        // Frames are dropped between one phase's completion and the next phase's start, and after
        // the final result.
        if (mIsCompletion) {
            //已经成功了，不采集数据
            return;
        }

        if (stepSilent) {
            // Both branches skip frames until mFaceDetectRoundView.getRound() is positive, so the
            // overlay must be ready before detection begins.
            if (faceApiManager != null && mFaceDetectRoundView != null && mFaceDetectRoundView.getRound() > 0) {

                //变成从左到右都有
                int faceRoundRectPadding = (mPreviewRect.width() - mPreviewRect.height()) / 2;
                Rect faceRoundRect = new Rect(faceRoundRectPadding, 0, mPreviewRect.right - faceRoundRectPadding, mPreviewRect.bottom);
                FaceSrcData faceSrcData = new FaceSrcData();

                //从上到下都有
                int topPadding = (mPreviewRectBaidu.bottom - mPreviewRectBaidu.right) / 2;

                // With a 640 by 480 preview, the swapped 480 by 640 rect gives topPadding (640 -
                // 480) / 2 = 80 and a centered square detection rect 0,80,480,560 in upright
                // coordinates. The silent phase sends only the data, degree, this rect and the
                // preview rect.
                Rect newFaceRoundRect = new Rect(0, topPadding, mPreviewRectBaidu.right, mPreviewRectBaidu.bottom - topPadding);
                faceSrcData.setData(data);
                faceSrcData.setPreviewDegree(mPreviewDegree);
                faceSrcData.setSoundEnable(false);
                faceSrcData.setDetectRect(newFaceRoundRect);
                faceSrcData.setPreviewRect(mPreviewRectBaidu);


                faceApiManager.sendData(faceSrcData);
            }
        } else {
            if (faceApiManager != null && mFaceDetectRoundView != null && mFaceDetectRoundView.getRound() > 0) {

                //变成从左到右都有
                int faceRoundRectPadding = (mPreviewRect.width() - mPreviewRect.height()) / 2;
                // Centered square in camera orientation: padding (640 - 480) / 2 = 80 gives rect
                // 80,0,560,480, which is sent as the liveness rect and used for the face bound
                // below.
                Rect faceRoundRect = new Rect(faceRoundRectPadding, 0, mPreviewRect.right - faceRoundRectPadding, mPreviewRect.bottom);


                //从上到下都有
                int topPadding = (mPreviewRectBaidu.bottom - mPreviewRectBaidu.right) / 2;

                Rect newFaceRoundRect = new Rect(0, topPadding, mPreviewRectBaidu.right, mPreviewRectBaidu.bottom - topPadding);
                FaceSrcData faceSrcData = new FaceSrcData();
                faceSrcData.setData(data);
                faceSrcData.setPreviewDegree(mPreviewDegree);
                faceSrcData.setSoundEnable(false);
                faceSrcData.setDetectRect(newFaceRoundRect);
                faceSrcData.setPreviewRect(mPreviewRectBaidu);
                // The liveness phase also receives the camera's own preview size and the
                // unmirrored rotationDegrees.
                faceSrcData.setPreviewSizeWidth(mCameraParam.getPreviewSize().width);
                faceSrcData.setPreviewSizeHeight(mCameraParam.getPreviewSize().height);
                faceSrcData.setRotationDegrees(rotationDegrees);
                faceSrcData.setRect(faceRoundRect);

                //中心距离顶部比例
                float s = 0.8f;
                //半径占短边比
                float rs = 0.375f;
                // Radius is the square's height times 0.8 times 0.375; for 480 that is 144 px,
                // around the square's center 320,240.
                float r = faceRoundRect.height() * s * rs;
                Log.i(TAG, "sendLiveData s " + s + " rs " + rs + " r " + r);
                faceSrcData.setFaceBound(new FaceBound(faceRoundRect.centerX(), faceRoundRect.centerY(), (int) r));
                faceApiManager.sendLiveData(faceSrcData);

            }
        }
    }

    /**
     * 刷新提示消息view
     */
    private void onRefreshView(boolean isTop, String tips) {
        // Tips go to the bottom view in the error color; callers that want another color set it
        // afterwards, as the silent phase's first tip does.
        mTipsBottomView.setTextColor(Color.parseColor("#E74C3C"));
        mTipsBottomView.setText(tips);
    }

    /**
     * 刷新提示成功view
     */
    private void onRefreshSuccessView(boolean isShow) {
        // INVISIBLE rather than GONE keeps the tick's space in the layout while it is hidden.
        mSuccessView.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        //屏蔽返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming the back key leaves the close button and the detection outcomes as the
            // ways this screen ends.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 跳转到人脸活体Dialog
     */
    public static void startMe(Context context, String faceParamJson, FaceScanResultListener resultListener) {
        // The listener goes into the static field before the launch because the activity reads it
        // from onCreate onward; the JSON travels in the intent under FACE_PARAM_JSON.
        faceScanResultListener = resultListener;
        Intent intent = new Intent(context, FaceLiveAndSilentDialog.class);
        intent.putExtra(FACE_PARAM_JSON, faceParamJson);
        context.startActivity(intent);
    }

    private int[] selectPreviewFpsRange(Camera camera, float expectedFps) {
        // Use Camera.Parameters.getSupportedPreviewFpsRange to enumerate
        // supported ranges. Use the range with minimum and maximum values
        // closest to expectedFps
        int[] selectedFpsRange = null;
        Camera.Parameters parameters = camera.getParameters();
        int expectedFpsInt = (int) (expectedFps * 1000f);
        int bestDiff = Integer.MAX_VALUE;

        // Scores each range by the distance of both ends from the target; e.g. with 24000,
        // [15000,30000] scores 9000 + 6000 = 15000 and [24000,24000] scores 0. The strict
        // less-than keeps the first of equal scores.
        for (int[] range : parameters.getSupportedPreviewFpsRange()) {
            int diffMin = expectedFpsInt - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
            int diffMax = expectedFpsInt - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            int diff = Math.abs(diffMin) + Math.abs(diffMax);

            if (diff < bestDiff) {
                bestDiff = diff;
                selectedFpsRange = range;
            }
        }

        return selectedFpsRange;
    }
}
