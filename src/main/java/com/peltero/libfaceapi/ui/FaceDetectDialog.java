/*
 * Runs a silent face capture in a square activity window. It opens a camera, sizes the preview
 * surface, and passes each preview frame with its geometry to a FaceApiManager loaded by class
 * name. Control flows from startMe, which stores the static listener and launches, to onCreate,
 * which loads the manager and calls initDetect. onResume and surfaceChanged start the preview,
 * onPreviewFrame calls sendData, and onDetectCompletion reports once and finishes. onPause and
 * onStop release the camera.
 */
package com.peltero.libfaceapi.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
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

import org.json.JSONObject;

/**
 * 人脸检测（静默，无动作）界面：正方形窗口，打开前置相机，预览帧经 initDetect/sendData 交给
 * FaceApiManager，检测结束后通过 startMe 设置的静态回调报告一次结果并关闭。
 * FaceDetectTransActivity 继承本类，只改窗口、预览分辨率和回调。
 */
@SuppressWarnings("deprecation")
public class FaceDetectDialog extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.ErrorCallback {
    public static final String TAG = FaceDetectDialog.class.getSimpleName();
    /**
     * 参数 json 的 Intent key；json 交给 FaceConfigParam，并读取其中可选的 "title"
     */
    public static final String FACE_PARAM_JSON = "faceParamJson";
    /**
     * 预览尺寸（相机方向，宽 x 高），如 640x480
     */
    private Rect mPreviewRect = new Rect();
    /**
     * 宽高互换后的预览（竖屏），如 480x640
     */
    private Rect mPreviewRectBaidu = new Rect();
    /**
     * 根布局
     */
    protected View mRootView;
    /**
     * 预览布局，包含 surface
     */
    protected FrameLayout mFrameLayout;
    /**
     * Created in code and added as the only child of mFrameLayout; startPreview depends on that
     * when it reads child 0's layout params.
     */
    protected SurfaceView mSurfaceView;
    protected SurfaceHolder mSurfaceHolder;
    /**
     * 圆形覆层
     */
    protected FaceDetectRoundView2 mFaceDetectRoundView;
    protected TextView mTipsTopView;
    protected TextView mTipsBottomView;
    protected ImageView mSuccessView;
    /**
     * surface 初始大小（像素），由 initWindowSize 设置
     */
    protected int mDisplayWidth = 0;
    protected int mDisplayHeight = 0;
    /**
     * selectPreviewFpsRange turns this into 24000 in the camera's milli-fps units.
     */
    private float mRequestedFps = 24;
    /**
     * Set by open and read by displayOrientation, so the orientation is computed for the camera
     * that was actually opened.
     */
    protected int mCameraId;
    protected Camera mCamera;
    /**
     * Read from the camera on the first startPreview and kept for later calls; onPreviewFrame also
     * reads the preview size back from it.
     */
    protected Camera.Parameters mCameraParam;
    /**
     * 第一次检测结束时置位；之后不再送帧，后续的结束回调也被丢弃
     */
    protected boolean mIsCompletion = false;
    /**
     * 预览缓冲数组 -> 包装它的 ByteBuffer（数组按引用取）
     */
    private Map<byte[], ByteBuffer> mBytesToByteBuffer = new HashMap<>();
    /**
     * The chosen preview size in camera orientation, copied from the result of
     * CameraPreviewUtils.getBestPreview.
     */
    protected int mPreviewWidth;
    protected int mPreviewHight;
    /**
     * The display orientation given to the camera; for a front camera this is the
     * mirror-compensated angle.
     */
    protected int mPreviewDegree;
    /**
     * startMe 在界面创建前保存，直到下一次 startMe
     */
    private static FaceScanResultListener faceScanResultListener;
    /**
     * Stays null if loading by class name fails. onStop checks for that, and onPreviewFrame skips
     * frames while it is null.
     */
    private FaceApiManager faceApiManager;
    /**
     * Raw JSON from the Intent, also passed to the manager through FaceConfigParam; may be null.
     */
    private String faceParamJson;
    /**
     * 前置镜像补偿前的相机到屏幕旋转角，随每帧交给检测器
     */
    private int rotationDegrees;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //关闭屏幕休眠
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.dialog_face_livesess);
        faceParamJson = getIntent().getStringExtra(FACE_PARAM_JSON);
        // Must run before the surface is created below, because it sets mDisplayWidth and
        // mDisplayHeight for the surface's layout params.
        initWindowSize();
        // Touches outside the square window do not close it.
        setFinishOnTouchOutside(false);
        try {
            Log.i(TAG, "反射初始化");
            // 实现类按名字在运行时加载，需有公开的无参构造
            Class managerClass = Class.forName(FaceManagerUtil.getFaceManager());
            Log.i(TAG, FaceManagerUtil.getFaceManager());
            // A wrong class name, a class without an accessible no-arg constructor, or one that
            // does not implement FaceApiManager all end in the catch below.
            faceApiManager = (FaceApiManager) managerClass.newInstance();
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
        mSurfaceView = new SurfaceView(this);
        mSurfaceHolder = mSurfaceView.getHolder();
        // The surface size follows the view's layout params rather than a fixed buffer size.
        mSurfaceHolder.setSizeFromLayout();
        mSurfaceHolder.addCallback(this);
        // Ignored on API 11 and later, where the platform sets the type automatically.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // surface 先按显示区域大小，startPreview 再按预览宽高比改高度
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mDisplayWidth, mDisplayHeight, Gravity.CENTER);
        mSurfaceView.setLayoutParams(layoutParams);
        mFrameLayout.addView(mSurfaceView);
        mRootView.findViewById(R.id.liveness_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 先重置检测器再离开，然后以空消息和 FaceMotion.NONE 报告失败
                faceApiManager.reset();
                // Called directly, so it bypasses the back-key block in onKeyDown and finishes the
                // activity.
                onBackPressed();
                FaceScanResultListener listener = getFaceScanResultListener();
                if (listener != null) {
                    // Only this path reports an empty message; every other failure message is
                    // non-empty, so callers can tell a user close from the others.
                    listener.faceScanFailed("", FaceMotion.NONE);
                }
            }
        });
        // 覆层
        mFaceDetectRoundView = mRootView.findViewById(R.id.liveness_face_round);
        mTipsTopView = mRootView.findViewById(R.id.liveness_top_tips);
        mTipsBottomView = mRootView.findViewById(R.id.liveness_bottom_tips);
        mSuccessView = mRootView.findViewById(R.id.liveness_success_image);

        // The config carries the same JSON the title is read from; a null JSON is passed on as is.
        FaceConfigParam faceConfigParam = new FaceConfigParam();
        faceConfigParam.setFaceParamJson(faceParamJson);
        // FaceApiManagerImpl calls onGuideHint synchronously from initDetect, so the tip views
        // must already be found before this call.
        faceApiManager.initDetect(this, faceConfigParam, new FaceDetectListener() {
            @Override
            public void onGuideHint(String s) {
                Log.i(TAG, "onGuideHint " + s);
                // A guide hint uses its own color and hides the success image; onTipHint errors
                // use a different color.
                mTipsBottomView.setTextColor(Color.parseColor("#15AD67"));
                mTipsBottomView.setText(s);
                onRefreshSuccessView(false);
            }

            @Override
            public void onActionSuccess() {
                onRefreshSuccessView(true);
            }

            @Override
            public void onTipHint(String s) {
                Log.i(TAG, "onTipHint " + s);
                onRefreshSuccessView(false);
                onRefreshView(s);
            }

            @Override
            public void onDetectCompletion(FaceResultEnum result, HashMap<String, String> imageMap, String backMessage, FaceMotion faceMotion, FaceAction[] faceActions) {
                Log.i(TAG, "onDetectCompletion " + result.toString());
                // 只认第一次结束，回调最多一次
                if (mIsCompletion) {
                    return;
                }
                // Set before the listener runs, so frames arriving meanwhile are dropped by
                // onPreviewFrame and any second completion returns early.
                mIsCompletion = true;
                FaceScanResultListener listener = getFaceScanResultListener();
                if (result == FaceResultEnum.OK) {
                    if (listener != null) {
                        // imageMap is dereferenced here, so an OK result must carry a non-null
                        // map; FaceApiManagerImpl supplies one holding bestImage0.
                        Log.i(TAG, "faceResult " + imageMap.size());
                        // 静默检测没有动作序列
                        listener.faceResult(imageMap, "");
                    }
                } else {
                    if (listener != null) {
                        // For example, a timeout from FaceApiManagerImpl reaches the caller as its
                        // fixed message followed by the retry suffix.
                        listener.faceScanFailed(backMessage + "，请重试", faceMotion);
                    }
                }
                // The activity closes on both outcomes, even when no listener is set.
                FaceDetectDialog.this.finish();
            }
        });
        // Runs last because it needs mTipsTopView, which is found above.
        initFaceJson();
    }

    /**
     * 正方形窗口，边长为屏幕宽
     */
    protected void initWindowSize() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // On a 1080 px wide screen, the window and surface both start at 1080 × 1080, whatever the
        // screen height.
        params.width = dm.widthPixels;
        params.height = params.width;
        Log.i(TAG, "LayoutParams " + params.width + " " + params.height);
        mDisplayWidth = params.width;
        mDisplayHeight = params.width;
        getWindow().setAttributes(params);
    }

    /**
     * 期望的预览分辨率，取相机支持的最接近值
     */
    protected Point getPreviewResolution() {
        // Subclasses override this to ask for a different size; the camera may still return
        // another supported one.
        return new Point(640, 480);
    }

    /**
     * 本界面 startMe 设置的回调
     */
    protected FaceScanResultListener getFaceScanResultListener() {
        // Overridable, so a subclass can report to its own listener while reusing the rest of the
        // flow.
        return faceScanResultListener;
    }

    /**
     * 可选的 "title" 替换顶部提示；json 为空、格式错误或 title 为空时保留布局文字
     */
    private void initFaceJson() {
        try {
            if (!TextUtils.isEmpty(faceParamJson)) {
                JSONObject jsonObject = new JSONObject(faceParamJson);
                if (jsonObject.has("title")) {
                    String title = jsonObject.getString("title");
                    if (!TextUtils.isEmpty(title)) {
                        mTipsTopView.setText(title);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While this screen is in front, the volume keys adjust music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Preview is also started from surfaceChanged. The mCamera null check in startPreview
        // stops a second call from opening the camera again.
        startPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera whenever the activity leaves the foreground.
        stopPreview();
    }

    @Override
    public void onStop() {
        // 释放相机前先重置检测器
        if (null != faceApiManager) {
            faceApiManager.reset();
        }
        super.onStop();
        // Usually finds the camera already released by onPause and only removes the surface
        // callback again.
        stopPreview();
    }

    /**
     * 优先第一个前置相机，没有则用 0 号；没有相机返回 null
     */
    private Camera open() {
        Camera camera;
        // Returns null when there are no cameras; Camera.open can still throw, and startPreview
        // catches that.
        int numCameras = Camera.getNumberOfCameras();
        if (numCameras == 0) {
            return null;
        }
        int index = 0;
        // Scans in index order; when no camera faces front, the loop ends with index ==
        // numCameras.
        while (index < numCameras) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(index, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                break;
            }
            index++;
        }
        if (index < numCameras) {
            camera = Camera.open(index);
            mCameraId = index;
        } else {
            // Fallback for devices without a front camera; mCameraId stays in sync for
            // displayOrientation.
            camera = Camera.open(0);
            mCameraId = 0;
        }
        return camera;
    }

    protected void startPreview() {
        // stopPreview 会移除回调，这里重新注册
        if (null != mSurfaceView && null != mSurfaceView.getHolder()) {
            mSurfaceHolder = mSurfaceView.getHolder();
            mSurfaceHolder.addCallback(this);
        }
        if (mCamera == null) {
            try {
                mCamera = open();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Without a camera the method returns quietly and leaves the surface empty. The next
        // onResume or surfaceChanged tries again.
        if (mCamera == null) {
            return;
        }
        if (mCameraParam == null) {
            mCameraParam = mCamera.getParameters();
        }
        mCameraParam.setPictureFormat(ImageFormat.JPEG);
        // Must come after open, because displayOrientation reads the info for mCameraId.
        int degrees = displayOrientation(this);
        mCamera.setDisplayOrientation(degrees);
        // The JPEG rotation parameter gets the same angle as the display orientation.
        mCameraParam.set("rotation", degrees);
        mPreviewDegree = degrees;
        // The size comes from the camera's supported list, so mPreviewWidth and mPreviewHight can
        // differ from the requested 640 × 480.
        Point previewPoint = CameraPreviewUtils.getBestPreview(mCameraParam, getPreviewResolution());
        ViewGroup.LayoutParams layoutParams = mFrameLayout.getChildAt(0).getLayoutParams();
        // 预览是横向的，竖屏显示时高度 = 宽 x (x/y)，避免拉伸
        float corre = (float) previewPoint.x / previewPoint.y;
        // A 1080 px wide surface with a 640 × 480 preview gets height 1080 × 1.333 = 1440. That is
        // taller than the square window, and the surface is centered in the frame layout.
        float v = layoutParams.width * corre;
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(layoutParams.width, (int) v, Gravity.CENTER);
        mSurfaceView.setLayoutParams(layoutParams2);
        mPreviewWidth = previewPoint.x;
        mPreviewHight = previewPoint.y;
        mPreviewRect.set(0, 0, mPreviewWidth, mPreviewHight);
        // The swapped copy for portrait turns 640 × 480 into 480 × 640; onPreviewFrame derives the
        // detector's rectangles from both.
        mPreviewRectBaidu.set(0, 0, mPreviewHight, mPreviewWidth);
        mCameraParam.setPreviewSize(mPreviewWidth, mPreviewHight);
        // Both ends of the chosen range are passed to the camera in milli-fps.
        int[] selectedFpsRange = selectPreviewFpsRange(mCamera, mRequestedFps);
        mCameraParam.setPreviewFpsRange(selectedFpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], selectedFpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        // createPreviewBuffer sizes its buffer for NV21, so both depend on this format.
        mCameraParam.setPreviewFormat(ImageFormat.NV21);
        List<String> supportedFocusModes = mCameraParam.getSupportedFocusModes();
        // Continuous video focus is used only when supported; otherwise the camera keeps its
        // default focus mode.
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            mCameraParam.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        mCamera.setParameters(mCameraParam);
        mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] bytes, Camera camera) {
                // 先把同一个数组还给相机复用，再处理
                camera.addCallbackBuffer(mBytesToByteBuffer.get(bytes).array());
                FaceDetectDialog.this.onPreviewFrame(mBytesToByteBuffer.get(bytes).array(), camera);
            }
        });
        mCamera.addCallbackBuffer(createPreviewBuffer());
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
            // Stopping first means that calling startPreview again, as surfaceChanged does,
            // restarts a preview that is already running.
            mCamera.stopPreview();
            mCamera.setErrorCallback(this);
            // Each preview frame is delivered to this activity's onPreviewFrame.
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (RuntimeException e) {
            e.printStackTrace();
            // 失败则释放相机，下次 startPreview 重新打开
            CameraUtils.releaseCamera(mCamera);
            mCamera = null;
        } catch (Exception e) {
            e.printStackTrace();
            CameraUtils.releaseCamera(mCamera);
            mCamera = null;
        }
    }

    /**
     * NV21 每像素 12 位：640x480 为 460800 字节，再加 1
     */
    private byte[] createPreviewBuffer() {
        int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        // Width × height × bits is divided by 8.0 to keep any fractional byte, which ceil then
        // rounds up.
        byte[] buffer = new byte[((int) Math.ceil(mPreviewWidth * mPreviewHight * bitsPerPixel / 8.0)) + 1];
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        // Checks that the ByteBuffer is backed by exactly this array, because the map is keyed by
        // array identity.
        if (!byteBuffer.hasArray() || byteBuffer.array() != buffer) {
            throw new IllegalStateException("Failed to create valid buffer for camera.");
        }
        mBytesToByteBuffer.put(buffer, byteBuffer);
        return buffer;
    }

    protected void stopPreview() {
        if (mCamera != null) {
            try {
                // Callbacks are detached before stopping, so no frame or error arrives for a
                // camera about to be released.
                mCamera.setErrorCallback(null);
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Release happens even when stopping throws, and mCamera is nulled so the next
                // startPreview opens a fresh camera.
                CameraUtils.releaseCamera(mCamera);
                mCamera = null;
                mBytesToByteBuffer.clear();  // 相机已释放，它的预览缓冲区不再用
            }
        }
        if (mSurfaceHolder != null) {
            // Removing the surface callback keeps surfaceChanged from restarting the camera while
            // paused; startPreview adds it back.
            mSurfaceHolder.removeCallback(this);
        }
    }

    /**
     * 前置：(orientation + rotation) % 360，再镜像补偿 (360 - x) % 360；
     * 后置：(orientation - rotation + 360) % 360
     */
    private int displayOrientation(Context ctx) {
        int degrees = 0;
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        // For a front camera with sensor orientation 270 at ROTATION_0, rotationDegrees becomes
        // (270 + 0) % 360 = 270 and the display angle becomes (360 - 270) % 360 = 90.
        int rotation = wm.getDefaultDisplay().getRotation();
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
            default:
                // Unknown rotation values count as 0 degrees.
                break;
        }
        int result;
        // rotationDegrees is updated only on this branch; otherwise it keeps its last value, which
        // starts at 0.
        if (APIUtils.hasGingerbread()) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (cameraInfo.orientation + degrees) % 360;
                rotationDegrees = result;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                result = (cameraInfo.orientation - degrees + 360) % 360;
                rotationDegrees = result;
            }
        } else {
            // Without camera info, the camera's orientation is treated as 0.
            result = (0 - degrees + 360) % 360;
        }
        return result;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Without a surface there is nothing to draw the preview into.
        if (surfaceHolder.getSurface() == null) {
            return;
        }
        // A size or format change restarts the preview so the camera draws into the current
        // surface.
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        // After completion, frames are dropped here, so the detector receives nothing once a
        // result has been reported.
        if (mIsCompletion) {
            return;
        }
        if (faceApiManager != null) {
            // 圆形覆层布局完成（半径 > 0）之前不送帧
            if (mFaceDetectRoundView == null || mFaceDetectRoundView.getRound() <= 0) {
                return;
            }
            // 横向帧居中的正方形，640x480 时为 (80,0,560,480)
            int left = (mPreviewRect.width() - mPreviewRect.height()) / 2;
            Rect smallDetectRect = new Rect(left, 0, mPreviewRect.right - left, mPreviewRect.bottom);
            // 竖向帧中同样的正方形，480x640 时为 (0,80,480,560)
            int top = (mPreviewRectBaidu.bottom - mPreviewRectBaidu.right) / 2;
            Rect detectRect = new Rect(0, top, mPreviewRectBaidu.right, mPreviewRectBaidu.bottom - top);
            // A new FaceSrcData is built for every frame.
            FaceSrcData faceSrcData = new FaceSrcData();
            faceSrcData.setData(bytes);
            faceSrcData.setPreviewDegree(mPreviewDegree);
            faceSrcData.setSoundEnable(false);
            faceSrcData.setDetectRect(detectRect);
            faceSrcData.setPreviewRect(mPreviewRectBaidu);
            // Uses the size stored in mCameraParam, which matches mPreviewWidth × mPreviewHight.
            faceSrcData.setPreviewSizeWidth(mCameraParam.getPreviewSize().width);
            faceSrcData.setPreviewSizeHeight(mCameraParam.getPreviewSize().height);
            // Unlike mPreviewDegree, this is the camera-to-screen angle before mirror
            // compensation.
            faceSrcData.setRotationDegrees(rotationDegrees);
            // setRect gets the square in landscape frame coordinates; setDetectRect got it in
            // portrait coordinates.
            faceSrcData.setRect(smallDetectRect);
            float s = 0.8f;
            float rs = 0.375f;
            // 半径 = 正方形高 x 0.8 x 0.375，480 时为 144，圆心在正方形中心
            float r = smallDetectRect.height() * s * rs;
            faceSrcData.setFaceBound(new FaceBound(smallDetectRect.centerX(), smallDetectRect.centerY(), (int) r));
            faceApiManager.sendData(faceSrcData);
        }
    }

    private void onRefreshView(String message) {
        // Error tips use their own color, distinct from the guide hint color.
        mTipsBottomView.setTextColor(Color.parseColor("#E74C3C"));
        mTipsBottomView.setText(message);
    }

    private void onRefreshSuccessView(boolean isVisible) {
        // INVISIBLE rather than GONE keeps the image's space, so the tips do not shift.
        mSuccessView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 屏蔽返回键，只能通过关闭按钮或检测结束离开
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming the key also keeps onBackPressed from running for the hardware back
            // button.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onError(int error, Camera camera) {

    }

    public static void startMe(Activity activity, String faceParamJson, FaceScanResultListener listener) {
        // 先保存回调再启动界面
        FaceDetectDialog.faceScanResultListener = listener;
        // Always launches FaceDetectDialog itself, never a subclass.
        Intent intent = new Intent(activity, FaceDetectDialog.class);
        intent.putExtra(FACE_PARAM_JSON, faceParamJson);
        activity.startActivity(intent);
    }

    /**
     * 选取与期望帧率最接近的预览帧率范围（单位为 1/1000 fps）
     */
    private int[] selectPreviewFpsRange(Camera camera, float desiredPreviewFps) {
        // A 24 fps target is 24000. A 15000–30000 range scores 9000 + 6000 = 15000 and 24000–24000
        // scores 0, so the exact range wins. On a tie, the first listed range is kept.
        final int unitsDelta = (int) (desiredPreviewFps * 1000);
        int[] bestRange = null;
        int bestRangeDelta = Integer.MAX_VALUE;
        final Camera.Parameters parameters = camera.getParameters();
        for (final int[] range : parameters.getSupportedPreviewFpsRange()) {
            int deltaMin = unitsDelta - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
            int deltaMax = unitsDelta - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            final int curDelta = Math.abs(deltaMin) + Math.abs(deltaMax);
            if (curDelta < bestRangeDelta) {
                bestRangeDelta = curDelta;
                bestRange = range;
            }
        }
        return bestRange;
    }

}
