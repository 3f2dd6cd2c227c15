/*
 * Scans a QR code from the camera preview and returns its text to the caller as the "result" extra
 * with RESULT_OK, then finishes. The camera is opened in onResume, and once the preview surface
 * exists initCamera sets focus, starts the preview and schedules MESSAGE_DECODE on the main-thread
 * handler. Each MESSAGE_DECODE asks the camera for one frame; onPreviewFrame hands the bytes to a
 * new thread running run(), which decodes them and either schedules another attempt 100 ms later
 * or posts MESSAGE_DECODE_RESULT. mPictureData and mPreviewSize are shared between the camera
 * callback and that decode thread.
 */
package net.garvoto.aiisreturdelete.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.garvoto.android.aiisreturdelete.R;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
        Handler.Callback, Runnable, Camera.PreviewCallback {
    /**
     * True between surfaceCreated and surfaceDestroyed; tells onResume whether it can configure
     * the camera now or must wait for surfaceCreated.
     */
    private boolean hasSurface;
    private Handler mHandler;
    private Camera mCamera;
    private MultiFormatReader mReader;
    private static final int MESSAGE_DECODE = 1;
    private static final int MESSAGE_DECODE_RESULT = 2;
    /**
     * Latest preview frame, written on the main thread by onPreviewFrame and read by run() on the
     * decode thread.
     */
    private byte[] mPictureData;
    /**
     * Read once in initCamera; gives run() the width and height used to wrap the raw frame bytes.
     */
    private Camera.Size mPreviewSize;
    /**
     * True from onResume until onPause or onStop; while false, decode requests are only
     * rescheduled and no frame is requested.
     */
    private boolean mIsForeground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the content view so the screen stays on for the whole scan.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);

        hasSurface = false;
        // The handler is created on the main thread with this activity as its callback, so
        // messages posted from the decode thread are still handled on the main thread.
        mHandler = new Handler(this);
        mReader = new MultiFormatReader();

        Toast.makeText(this, R.string.please_rotate, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        SurfaceView surface = findViewById(R.id.preview_view);
        SurfaceHolder holder = surface.getHolder();
        // With a surface already present the preview can be configured at once; otherwise the
        // camera is opened and surfaceCreated will call initCamera. A camera that can't be opened
        // (busy, or no permission) is reported, as the preview then stays empty.
        if (hasSurface) {
            initCamera(holder);
        } else {
            try {
                mCamera = Camera.open();
                holder.addCallback(this);
            } catch (Exception ex) {
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        mIsForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        mIsForeground = false;
        try {
            // Wrapped in try because mCamera may be null if Camera.open failed; any exception is
            // ignored.
            mCamera.stopPreview();
        } catch (Exception ex) { }
    }

    @Override
    protected void onStop() {
        super.onStop();

        mIsForeground = false;
        try {
            mCamera.stopPreview();
        } catch (Exception ex) { }
        try {
            // Releasing in onStop frees the camera for other apps while this screen is hidden.
            mCamera.release();
        } catch (Exception ex) { }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Guards against repeated creation callbacks so initCamera runs once per surface lifetime.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(surfaceHolder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The preview is stopped and restarted on the new holder, since size or format changes
        // need the preview stopped first; errors are ignored.
        try {
            mCamera.stopPreview();
        } catch (Exception ex) { }

        try {
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();
        } catch (Exception ex) { }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        hasSurface = false;
    }

    /**
     * Uses the current preview size, enables video stabilization when available, prefers
     * continuous-picture focus over auto focus, attaches the holder, starts the preview and
     * schedules the first decode. Any failure only prints a stack trace, so no decode gets
     * scheduled.
     */
    private void initCamera(SurfaceHolder holder) {
        try {
            Camera.Parameters parameters = mCamera.getParameters();

            mPreviewSize = parameters.getPreviewSize();

            try {
                // isVideoStabilizationSupported exists only from API 15; the SDK check plus the
                // Throwable catch keeps older devices from failing here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                        && parameters.isVideoStabilizationSupported()) {
                    parameters.setVideoStabilization(true);
                }
            } catch (Throwable err) { }

            // getSupportedFocusModes may return null; if neither mode is listed the camera keeps
            // its default focus mode.
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            mCamera.setParameters(parameters);

            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();

            // A decode loop left from before a pause is dropped, so only one loop runs.
            mHandler.removeMessages(MESSAGE_DECODE);
            mHandler.sendEmptyMessageDelayed(MESSAGE_DECODE, 100);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Once finishing, pending decode attempts are dropped, which ends the request loop.
        if (isFinishing())
            return false;

        switch (message.what) {
            case MESSAGE_DECODE:
                if (mIsForeground) {
                    // One-shot callback: exactly one frame is delivered per MESSAGE_DECODE, so
                    // frames never queue up faster than they are decoded.
                    mCamera.setOneShotPreviewCallback(this);
                }
                else {
                    mHandler.sendEmptyMessageDelayed(MESSAGE_DECODE, 100);
                }
                break;


            case MESSAGE_DECODE_RESULT:
                // message.obj + "" turns the payload into a String, giving "null" if it is null.
                // The camera may already be released by onStop, so stopPreview may throw.
                try {
                    mCamera.stopPreview();
                } catch (Exception ex) { }
                Intent intent = new Intent();
                intent.putExtra("result", message.obj + "");
                setResult(RESULT_OK, intent);
                finish();
                break;
        }

        return false;
    }

    @Override
    public void run() {
        Result result = null;
        try {
            // TRY_HARDER trades speed for accuracy, and POSSIBLE_FORMATS limits the search to QR
            // codes only.
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

            List<BarcodeFormat> possibleFormats = new ArrayList<BarcodeFormat>();
            possibleFormats.add(BarcodeFormat.QR_CODE);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);

            // The camera's default preview format NV21 begins with the full-size luminance plane,
            // so the frame is read as greyscale with no crop (offsets 0,0, full width and height)
            // and no mirroring.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(mPictureData,
                    mPreviewSize.width, mPreviewSize.height, 0, 0, mPreviewSize.width, mPreviewSize.height, false);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            // decode throws when no code is found; the catch leaves result null.
            result = mReader.decode(bitmap, hints);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Clears the reader's state after every frame, found or not.
            mReader.reset();
        }

        // No code yet: try again in 100 ms; otherwise the decoded text goes to the main thread.
        if (result == null) {
            mHandler.sendEmptyMessageDelayed(MESSAGE_DECODE, 100);
        }
        else {
            Message message = new Message();
            message.what = MESSAGE_DECODE_RESULT;
            message.obj = result.getText() + "";
            mHandler.sendMessage(message);
        }
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        mPictureData = bytes;
        // A new thread per frame keeps decoding off the main thread.
        new Thread(this).start();
    }
}
