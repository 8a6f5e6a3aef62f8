/*
 * Runs a face liveness check in a square, dialog-style activity and reports the outcome to a
 * static FaceScanResultListener. startMe stores the listener and launches the activity with a JSON
 * parameter string. onCreate sizes the window, loads a FaceApiManager by reflection, builds the
 * preview surface and starts liveness with a callback set. onResume and surfaceChanged open the
 * front camera and start an NV21 preview. Each frame is wrapped in a FaceSrcData with detection
 * rectangles and passed to sendLiveData. The first onDetectCompletion reports success or failure
 * and finishes the activity, while onPause and onStop release the camera.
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

@SuppressWarnings("deprecation")
public class FaceLivenessDialog extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.ErrorCallback {
    public static final String TAG = FaceLivenessDialog.class.getSimpleName();
    public static final String FACE_PARAM_JSON="faceParamJson";
    /**
     * Full preview frame in camera sensor orientation, for example (0,0,640,480); startPreview
     * sets it and onPreviewFrame derives the centred square detection rect from it.
     */
    private Rect mPreviewRect = new Rect();
    /**
     * Same preview size with width and height swapped, for example (0,0,480,640), so it matches
     * the upright portrait frame handed to the face manager.
     */
    private Rect mPreviewRectBaidu=new Rect();
    /**
     * 根布局
     */
    protected View mRootView;
    /**
     * 选择区域，预览布局,包含surface和暂停覆层
     */
    protected FrameLayout mFrameLayout;
    /**
     * 预览布局
     */
    protected SurfaceView mSurfaceView;
    /**
     * 预览布局容器
     */
    protected SurfaceHolder mSurfaceHolder;
    /**
     * 圆形覆层
     */
    protected FaceDetectRoundView2 mFaceDetectRoundView;
    /**
     * 关闭按钮
     */
    protected ImageView mCloseView;
    /**
     * 是否声音播放
     */
    protected ImageView mSoundView;
    /**
     * 顶部提示文本
     */
    protected TextView mTipsTopView;
    /**
     * 顶部提示图标
     */
    protected Drawable mTipsIcon;
    /**
     * 底部提示文本
     */
    protected TextView mTipsBottomView;
    /**
     * 成功提醒图
     */
    protected ImageView mSuccessView;
    /**
     * 设置提示框大小
     */
    protected int mDisplayWidth = 0;
    /**
     * 设置提示框大小
     */
    protected int mDisplayHeight = 0;
    /**
     * 预览个宽度
     */
    protected int mSurfaceWidth = 0;
    /**
     * 预览个高度
     */
    protected int mSurfaceHeight = 0;
    /**
     * 是否有声音
     */
    protected volatile boolean mIsEnableSound = false;
    /**
     * Cleared in onCreate; images from a successful check come from the imageMap argument of
     * onDetectCompletion, not from this map.
     */
    protected HashMap<String, String> mBase64ImageMap = new HashMap<String, String>();
    protected boolean mIsCreateSurface = false;
    /**
     * Target frame rate; selectPreviewFpsRange scales it to 24000 and picks the closest range the
     * camera supports.
     */
    private float mRequestedFps = 24;
    protected int mCameraId;
    protected Camera mCamera;
    protected Camera.Parameters mCameraParam;
    /**
     * Latches true on the first completion. After that, onPreviewFrame drops frames and later
     * completion callbacks return early, so the listener is told only once.
     */
    protected boolean mIsCompletion = false;
    /**
     * Maps each preview buffer array to its ByteBuffer wrapper. byte[] keys use identity, so a
     * lookup only finds the exact array the camera hands back.
     */
    private Map<byte[], ByteBuffer> mBytesToByteBuffer = new HashMap<>();
    protected int mPreviewWidth;
    protected int mPreviewHight;
    protected int mPreviewDegree;
    /**
     * Static so startMe can set it before the activity exists. It stays set after the activity
     * finishes, until startMe replaces it.
     */
    private static FaceScanResultListener faceScanResultListener;
    private FaceApiManager faceApiManager;
    private String faceParamJson;
    /**
     * Set by displayOrientation to the camera-to-display angle before mirror compensation, and
     * passed to the face manager with each frame.
     */
    private int rotationDegrees;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //关闭屏幕休眠
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.dialog_face_livesess);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        faceParamJson= this.getIntent().getStringExtra(FACE_PARAM_JSON);
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        params.width = dm.widthPixels;
        // Makes the window height equal its width, so the dialog is a square as wide as the
        // screen, for example 1080x1080.
        params.height = params.width;
        Log.i(TAG,"LayoutParams "+params.width+" "+params.height);
        mDisplayWidth = params.width;
        mDisplayHeight = params.width;
        this.getWindow().setAttributes(params); // 设置窗口属性
        this.setFinishOnTouchOutside(false);
        try {
            Log.i(TAG,"反射初始化");
            // The manager class name comes from FaceManagerUtil at runtime. Any failure to load or
            // instantiate it lands in the catch below.
            Class managerClass = Class.forName(FaceManagerUtil.getFaceManager());
            Log.i(TAG,FaceManagerUtil.getFaceManager());
            faceApiManager = (FaceApiManager)managerClass.newInstance();
            Log.i(TAG,"反射初始化结束");
        } catch (Exception e) {
            e.printStackTrace();
            // 没有可用的人脸实现时报失败并关闭，不再往下初始化
            if (faceScanResultListener != null) {
                faceScanResultListener.faceScanFailed("人脸识别初始化失败", FaceMotion.NONE);
            }
            finish();
            return;
        }
        // The view lookups start only after the manager exists, because the early return above
        // skips them when reflection fails.
        this.mRootView = this.findViewById(com.peltero.libfaceapi.R.id.liveness_root_layout);
        mFrameLayout = mRootView.findViewById(com.peltero.libfaceapi.R.id.liveness_surface_layout);
        mSurfaceView = new SurfaceView(this);
        mSurfaceHolder = this.mSurfaceView.getHolder();
        mSurfaceHolder.setSizeFromLayout(); //都初始化时候调用
        mSurfaceHolder.addCallback(this);
        // Push buffers let the camera write preview frames straight to this surface.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The surface starts as a square matching the window; startPreview later stretches its
        // height to the preview aspect ratio.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mDisplayWidth, mDisplayHeight, Gravity.CENTER);
        mSurfaceView.setLayoutParams(layoutParams);
        mFrameLayout.addView(mSurfaceView);
        this.mRootView.findViewById(R.id.liveness_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the manager before leaving. onBackPressed finishes the activity through
                // the default handling, which onKeyDown does not intercept, and then the listener
                // gets a failure with an empty message.
                FaceLivenessDialog.this.faceApiManager.reset();
                onBackPressed();
                if(faceScanResultListener!=null){
                    faceScanResultListener.faceScanFailed("",FaceMotion.NONE);
                }
            }
        });
        // 覆层
        mFaceDetectRoundView = mRootView.findViewById(R.id.liveness_face_round);
        mCloseView = mRootView.findViewById(R.id.liveness_close);
        mSoundView = mRootView.findViewById(R.id.liveness_sound);
        // The sound flag starts false, so the disabled-sound icon is shown.
        mSoundView.setImageResource(mIsEnableSound ? R.mipmap.ic_enable_sound_ext : R.mipmap.ic_disable_sound_ext);
        mTipsTopView = mRootView.findViewById(R.id.liveness_top_tips);
        mTipsBottomView = mRootView.findViewById(R.id.liveness_bottom_tips);
        mSuccessView = mRootView.findViewById(R.id.liveness_success_image);

        if (mBase64ImageMap != null) {
            mBase64ImageMap.clear();
        }
        FaceConfigParam faceConfigParam=new FaceConfigParam();
        faceConfigParam.setFaceParamJson(faceParamJson);
        faceApiManager.initLiveness(this, faceConfigParam, new FaceDetectListener() {
            @Override
            public void onGuideHint(String s) {
                Log.i(TAG,"onGuideHint "+s);
                // Guide hints are shown in green and hide the success image. Tip hints go through
                // onRefreshView in red.
                FaceLivenessDialog.this.mTipsBottomView.setTextColor(Color.parseColor("#15AD67"));
                FaceLivenessDialog.this.mTipsBottomView.setText(s);
                onRefreshSuccessView(false);
            }

            @Override
            public void onActionSuccess() {
                onRefreshSuccessView(true);
            }

            @Override
            public void onTipHint(String s) {
                Log.i(TAG,"onTipHint "+s);
                onRefreshSuccessView(false);
                onRefreshView(false, s);
            }

            @Override
            public void onDetectCompletion(FaceResultEnum result, HashMap<String, String> imageMap, String backMessage, FaceMotion faceMotion, FaceAction[] faceActions) {
                Log.i(TAG,"onDetectCompletion "+result.toString());
                if(mIsCompletion){
                    return;
                }
                mIsCompletion=true;
                if (result == FaceResultEnum.OK&&mIsCompletion) {
                    if(faceScanResultListener!=null){
                        Log.i(TAG,"faceResult "+imageMap.size());
                        faceScanResultListener.faceResult(imageMap,getStringFaceActions(faceActions));
                    }
                } else {
                    if(faceScanResultListener!=null){
                        faceScanResultListener.faceScanFailed(backMessage+"，请重试",faceMotion);
                    }
                }
                FaceLivenessDialog.this.finish();

            }
        });
        // Runs after the views are bound, because it writes into mTipsTopView.
        initFaceJson();

    }

    /**
     * Replaces the top tip with the "title" value from the parameter JSON when it is present and
     * non-empty. Empty or unparsable JSON leaves the layout's text as it was, and parse errors are
     * only printed.
     */
    private void initFaceJson(){
        try {
            if(!TextUtils.isEmpty(faceParamJson)){
                JSONObject jsonObject=new JSONObject(faceParamJson);
                if(jsonObject.has("title")){
                    String title=jsonObject.getString("title");
                    if(!TextUtils.isEmpty(title)){
                        mTipsTopView.setText(title);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a comma-separated list of action names, for example [BLINK, HEADYAW] gives
     * "BLINK,SHAKE_HEAD". A null or empty array returns null. Any action not listed below, a null
     * element included, is written as OPEN_MOUTH.
     */
    private String getStringFaceActions(FaceAction[] faceActions){
        StringBuilder sb=new StringBuilder();
        if(faceActions!=null&&faceActions.length>0){
            for (int i=0;i<faceActions.length;i++){
                if(i>0){
                    sb.append(",");
                }
                FaceAction faceAction=faceActions[i];
                if(FaceAction.BLINK==faceAction){
                    sb.append("BLINK");
                }else if(FaceAction.MOUTH==faceAction){
                    sb.append("OPEN_MOUTH");
                }else if(FaceAction.HEADNOD==faceAction){
                    sb.append("NOD_HEAD");
                }else if(FaceAction.HEADYAW==faceAction){
                    sb.append("SHAKE_HEAD");
                }else if(FaceAction.HEADLEFT==faceAction){
                    sb.append("HEAD_LEFT");
                }else if(FaceAction.HEADRIGHT==faceAction){
                    sb.append("HEAD_RIGHT");
                }else if(FaceAction.HEADUP==faceAction){
                    sb.append("HEAD_UP");
                }else if(FaceAction.HEADDOWN==faceAction){
                    sb.append("HEAD_DOWN");
                }else{
                    sb.append("OPEN_MOUTH");
                }
            }
            Log.i(TAG,"getStringFaceActions "+sb.toString());
            return sb.toString();
        }
        return null;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        startPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPreview();
    }

    /**
     * The manager is reset before the camera is released. The null check covers the
     * reflection-failure path, where faceApiManager was never set. If onPause already released the
     * camera, stopPreview here only removes the surface callback.
     */
    @Override
    public void onStop() {
        if (null!=faceApiManager) {
            faceApiManager.reset();
        }
        super.onStop();
        stopPreview();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Returns the first front-facing camera, or camera 0 when none faces front, and records its
     * index in mCameraId for displayOrientation. Returns null when the device reports no cameras.
     * Camera.open can throw, which startPreview catches.
     */
    private Camera open() {
        Camera camera;
        int numCameras = Camera.getNumberOfCameras();
        if (numCameras == 0) {
            return null;
        }
        int index = 0;
        // Search for the front facing camera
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
            camera = Camera.open(0);
            mCameraId = 0;
        }
        return camera;
    }

    /**
     * Can run several times: from onResume and from each surfaceChanged. The camera is reopened
     * only when mCamera is null, and the Parameters object is fetched only once and then reused.
     * If opening fails, it returns quietly with no preview.
     */
    protected void startPreview() {
        if (null!=mSurfaceView&&null!= mSurfaceView.getHolder()) {
            mSurfaceHolder = mSurfaceView.getHolder();
            // Re-registers the surface callback that stopPreview removes, so surface changes
            // restart the preview after a pause.
            mSurfaceHolder.addCallback(this);
        }
        if (mCamera == null) {
            try {
                mCamera = open();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        if (mCamera == null) {
            return;

        }
        if (mCameraParam == null) {
            mCameraParam = mCamera.getParameters ();
        }
        mCameraParam.setPictureFormat(ImageFormat.JPEG);
        int degrees = displayOrientation(this);
        mCamera.setDisplayOrientation(degrees);
        // Sets the JPEG rotation to the same angle as the display orientation, so captured
        // pictures come out upright.
        mCameraParam.set("rotation", degrees);//可使生成的图像方向正确
        mPreviewDegree = degrees;
        // Asks CameraPreviewUtils for a supported preview size, given a 640x480 target.
        Point previewPoint = CameraPreviewUtils.getBestPreview(mCameraParam, new Point(640, 480));
        Log.i(TAG,"mRootView "+mRootView.getWidth()+" "+mRootView.getHeight());
        Log.i(TAG,"mFrameLayout "+mFrameLayout.getWidth()+" "+mFrameLayout.getHeight());
        Log.i(TAG,"mSurfaceView "+mSurfaceView.getWidth()+" "+mSurfaceView.getHeight());
        Log.i(TAG,"mFaceDetectRoundView "+mFaceDetectRoundView.getWidth()+" "+mFaceDetectRoundView.getHeight());
        ViewGroup.LayoutParams layoutParams = mFrameLayout.getChildAt(0).getLayoutParams();
        // Scales the surface height by the preview aspect ratio. With a 1080-pixel-wide surface
        // and a 640x480 preview, corre is 1.333 and the height becomes 1440, so the rotated
        // portrait image is not squashed.
        float corre=(float) previewPoint.x/previewPoint.y;
        float v=layoutParams.width*corre;
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(layoutParams.width,(int)v, Gravity.CENTER);
        mSurfaceView.setLayoutParams(layoutParams2);
        mPreviewWidth = previewPoint.x;
        mPreviewHight = previewPoint.y;
        mPreviewRect.set(0, 0, mPreviewWidth, mPreviewHight);
        mPreviewRectBaidu.set(0,0,mPreviewHight,mPreviewWidth);
        mCameraParam.setPreviewSize(mPreviewWidth, mPreviewHight);
        // The result is indexed directly, so this assumes the camera lists at least one fps range.
        int[] selectedFpsRange = selectPreviewFpsRange(mCamera, mRequestedFps);
        mCameraParam.setPreviewFpsRange(selectedFpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], selectedFpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        mCameraParam.setPreviewFormat(ImageFormat.NV21);
        List<String> supportedFocusModes = mCameraParam.getSupportedFocusModes();
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            mCameraParam.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        mCamera.setParameters(mCameraParam);
        // Each returned buffer is queued back to the camera before the frame is processed, so the
        // camera always has the one buffer it was given to fill.
        mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] bytes, Camera camera) {
                camera.addCallbackBuffer(mBytesToByteBuffer.get(bytes).array());
                if(FaceLivenessDialog.this!=null){
                    FaceLivenessDialog.this.onPreviewFrame(mBytesToByteBuffer.get(bytes).array(), camera);
                }
            }
        });
        // Only one buffer is queued. Frames that arrive while it is in use are dropped by the
        // camera.
        mCamera.addCallbackBuffer(createPreviewBuffer());
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
            // Stops any running preview before restarting it with the new parameters and
            // callbacks, because startPreview may run while the camera is already previewing.
            mCamera.stopPreview();
            mCamera.setErrorCallback(this);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (RuntimeException e) {
            e.printStackTrace();
            CameraUtils.releaseCamera(mCamera);
            mCamera = null;
        } catch (Exception e) {
            e.printStackTrace();
            CameraUtils.releaseCamera(mCamera);
            mCamera = null;
        }
    }

    /**
     * Sizes the buffer for one NV21 frame at the chosen preview size. NV21 uses 12 bits per pixel,
     * so 640x480 needs 460800 bytes, plus one extra byte, giving 460801.
     */
    private byte[] createPreviewBuffer () {
        int bitsPerPixel = ImageFormat.getBitsPerPixel (ImageFormat.NV21);
        byte[] buffer = new byte[((int) Math.ceil(mPreviewWidth * mPreviewHight * bitsPerPixel / 8.0)) + 1];
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        // The identity check guarantees that array() returns this same buffer, which the
        // identity-keyed map lookup in the preview callback depends on.
        if (!byteBuffer.hasArray() || byteBuffer.array() != buffer) {
            throw new IllegalStateException("Failed to create valid buffer for camera.");
        }
        mBytesToByteBuffer.put(buffer, byteBuffer);
        return buffer;
    }

    protected void stopPreview() {
        if (mCamera != null) {
            try {
                mCamera.setErrorCallback(null);
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception ex){
                ex.printStackTrace();
            } finally {
                // Runs in finally, so the camera is released and the field cleared even when
                // stopping the preview throws.
                CameraUtils.releaseCamera(mCamera);
                mCamera = null;
                mBytesToByteBuffer.clear();  // 相机已释放，它的预览缓冲区不再用
            }
        }
        if (mSurfaceHolder != null) {
            // Detaching the callback keeps surfaceChanged from restarting the preview while the
            // activity is paused or stopped.
            mSurfaceHolder.removeCallback(this);
        }
    }



    /**
     * Returns the angle for setDisplayOrientation and stores the unmirrored angle in
     * rotationDegrees. For a front camera mounted at 270 with the screen at rotation 0:
     * (270+0)%360 gives 270, stored, then (360-270)%360 gives 90. For a back camera at 90 the
     * result is (90-0+360)%360, which is 90.
     */
    private int displayOrientation( Context ctx) {
        int degrees = 0;
        WindowManager wm =  (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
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
            default:break;
        }
        int result;
        if (APIUtils.hasGingerbread()) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (cameraInfo.orientation + degrees) % 360;
                rotationDegrees=result;
                // Front camera images are mirrored, so the angle is inverted.
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                result = (cameraInfo.orientation - degrees + 360) % 360;
                rotationDegrees=result;
            }
        } else {
            // On older systems without camera info, only the screen rotation is undone.
            result = (0 - degrees + 360) % 360;
        }
        return  result;
    }


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        mIsCreateSurface = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        if (surfaceHolder.getSurface() == null) {
            return;
        }
        // Starting here covers a surface that becomes ready after onResume has already run
        // startPreview.
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        mIsCreateSurface = false;
    }

    /**
     * Hands each frame to the face manager along with its geometry. With a 640x480 preview,
     * smallDetectRect is the centred 480x480 square (80,0,560,480) in sensor coordinates.
     * detectRect is the same square in the swapped 480x640 frame, (0,80,480,560). The face bound
     * is centred at (320,240).
     */
    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        Log.i(TAG,"onPreviewFrame ");
        if (mIsCompletion) {
            return;
        }
        if (faceApiManager != null) {
            // Frames are skipped until the round overlay reports a positive radius.
            if (mFaceDetectRoundView == null || mFaceDetectRoundView.getRound() <= 0) {
                // 圆形区域信息
                return;
            }
            int left=(mPreviewRect.width()-mPreviewRect.height())/2;
            Rect smallDetectRect = new Rect(left, 0, mPreviewRect.right-left, mPreviewRect.bottom);

            int top=(mPreviewRectBaidu.bottom-mPreviewRectBaidu.right)/2;
            Rect detectRect=new Rect(0,top,mPreviewRectBaidu.right,mPreviewRectBaidu.bottom-top);
            FaceSrcData faceSrcData=new FaceSrcData();
            faceSrcData.setData(bytes);
            faceSrcData.setPreviewDegree(mPreviewDegree);
            faceSrcData.setSoundEnable(false);
            faceSrcData.setDetectRect(detectRect);
            faceSrcData.setPreviewRect(mPreviewRectBaidu);
            // Reads the preview size back from the same Parameters object that was applied to the
            // camera, so it matches the buffer layout.
            faceSrcData.setPreviewSizeWidth(mCameraParam.getPreviewSize().width);
            faceSrcData.setPreviewSizeHeight(mCameraParam.getPreviewSize().height);
            faceSrcData.setRotationDegrees(rotationDegrees);
            faceSrcData.setRect(smallDetectRect);
            float s=0.8f;
            float rs=0.375f;
            // Target face radius is 80% of the detection square's height times 0.375. For a
            // 480-pixel square that is 480 × 0.8 × 0.375 = 144.
            float r=smallDetectRect.height()*s*rs;
            Log.i(TAG,"sendLiveData s "+s+" rs "+rs+" r "+r);
            FaceBound faceBound =new FaceBound(smallDetectRect.centerX(),smallDetectRect.centerY(),(int)r);
            faceSrcData.setFaceBound(faceBound);
            Log.i(TAG,"sendLiveData ");
            Log.i(TAG,"previewSize "+mCameraParam.getPreviewSize().width+" "+mCameraParam.getPreviewSize().height);
            Log.i(TAG,"mRootView "+mRootView.getWidth()+" "+mRootView.getHeight());
            Log.i(TAG,"faceBound "+faceBound.toString());
            Log.i(TAG,"mFrameLayout "+mFrameLayout.getWidth()+" "+mFrameLayout.getHeight());
            Log.i(TAG,"mSurfaceView "+mSurfaceView.getWidth()+" "+mSurfaceView.getHeight());
            Log.i(TAG,"mFaceDetectRoundView "+mFaceDetectRoundView.getWidth()+" "+mFaceDetectRoundView.getHeight());
            faceApiManager.sendLiveData(faceSrcData);
        }

    }


    /**
     * The success argument is ignored; every message is shown in red in the bottom tip.
     */
    private void onRefreshView(boolean success, String message) {
        mTipsBottomView.setTextColor(Color.parseColor("#E74C3C"));
        mTipsBottomView.setText(message);
    }

    private void onRefreshSuccessView(boolean isVisible) {
        mSuccessView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Swallows the back key, so the close button's click handler is the only user path out of the
     * check.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode ==  KeyEvent.KEYCODE_BACK) { //监控返回键
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onError(int error, Camera camera) {

    }

    /**
     * Stores the listener statically before launching, because the activity reads it only once it
     * is running. Starting from a non-activity context may need a new-task flag, which this intent
     * does not add.
     */
    public static void startMe(Context context,String faceParamJson, FaceScanResultListener faceScanResultListener) {
        FaceLivenessDialog.faceScanResultListener = faceScanResultListener;
        Intent intent=new Intent(context,FaceLivenessDialog.class);
        intent.putExtra(FaceLivenessDialog.FACE_PARAM_JSON,faceParamJson);
        context.startActivity(intent);
    }
    /**
     * get the range of prevview fps as close to desired fps as possible.
     *
     * @param camera
     * @param desiredPreviewFps
     * @return range which the closest  be used
     */
    private int[] selectPreviewFpsRange(Camera camera, float desiredPreviewFps) {
        // The desired value is provided as an int. So multiply by 1000.
        final int kFpsToApiUnits = 1000;
        final int unitsDelta = (int) (desiredPreviewFps * kFpsToApiUnits);
        int[] bestRange = null;
        int bestRangeDelta = Integer.MAX_VALUE;
        final Camera.Parameters parameters = camera.getParameters ();
        for (final int[] range : parameters.getSupportedPreviewFpsRange()) {
            int deltaMin = unitsDelta - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
            int deltaMax = unitsDelta - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            final int curDelta = Math.abs(deltaMin) + Math.abs(deltaMax);
            if (curDelta < bestRangeDelta) {
                // Take the delta that is closest to the requested fps.
                bestRangeDelta = curDelta;
                bestRange = range;
            }
        }
        return bestRange;
    }

}
