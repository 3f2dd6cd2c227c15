/*
 * Checks that CaptureActivity turns a camera preview frame holding a QR code into an OK result
 * whose "result" extra is the code's text. startScan fires the surface callbacks, frame draws an
 * NV21 image at the camera's own preview size, and show passes it to the preview callback
 * registered on Robolectric's camera shadow. Each test then polls the main looper with
 * Screens.await until the activity finishes. Two Camera shadows replace Robolectric's: one whose
 * open throws, and one whose stopPreview throws after release. startScan, frame and show are
 * public so that HomeFragmentTest can drive a scan through them too.
 */
package net.garvoto.aiisreturdelete.activity;

import static net.garvoto.aiisreturdelete.Screens.await;
import static net.garvoto.aiisreturdelete.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import net.garvoto.android.aiisreturdelete.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    /** Starts the scan as the system would: the activity resumes, then its surface is created. */
    public static CaptureActivity startScan(CaptureActivity activity) {
        // The holder is Robolectric's fake one, so nothing calls surfaceCreated by itself; the
        // loop calls it on every callback the activity registered, as the system does once the
        // surface exists.
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) activity.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        // Runs 100 ms of main looper time, so work the activity posts while opening the camera and
        // starting the preview is done before a frame is shown.
        idle(100);
        return activity;
    }

    private static Camera camera(CaptureActivity activity) {
        // The activity keeps its camera in the private field mCamera, read here by reflection; if
        // that field is renamed, every helper that needs the camera fails at this call.
        return ReflectionHelpers.getField(activity, "mCamera");
    }

    /** An NV21 frame at the camera's preview size showing the QR code of text, or nothing. */
    public static byte[] frame(CaptureActivity activity, String text) throws Exception {
        Camera.Size size = camera(activity).getParameters().getPreviewSize();
        // NV21 is a full-size luma plane followed by an interleaved chroma plane half that size.
        // For a 640x480 preview that is 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Luma 255 paints the whole picture white, so only the QR modules drawn below are dark.
        Arrays.fill(nv21, (byte) 255);
        // Chroma 128 is neutral, so the chroma bytes give no colour and the frame is plain grey
        // levels.
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        if (text != null) {
            // The code is encoded at the full preview size, so each matrix cell (x, y) maps to
            // exactly one luma byte at y * width + x.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
            // Each dark module sets its pixel's luma to 0. The chroma plane is left neutral.
            for (int y = 0; y < size.height; y++)
                for (int x = 0; x < size.width; x++)
                    if (code.get(x, y))
                        nv21[y * size.width + x] = 0;
        }
        // With null text the frame stays a blank white page, which the activity should find no
        // code in.
        return nv21;
    }

    /** Hands the frame to the preview callback, once, as a real camera does with a one-shot one. */
    public static void show(CaptureActivity activity, byte[] frame) {
        // Calls whichever preview callback the activity last registered on the camera, with the
        // frame as the data.
        shadowOf(camera(activity)).invokePreviewCallback(frame);
        // Clearing the callback after one delivery makes the shadow act as a one-shot callback. A
        // second frame then reaches the activity only if it registers a callback again.
        camera(activity).setOneShotPreviewCallback(null);
    }

    @Test
    public void frameWithQrCodeReturnsItsText() throws Exception {
        // setup() only resumes the activity; startScan must follow it, or no preview callback is
        // registered for show to call.
        CaptureActivity activity = startScan(Robolectric.buildActivity(CaptureActivity.class).setup().get());
        show(activity, frame(activity, "AB12-0007"));
        // The decoded result arrives through work on the main looper, so the test polls with await
        // rather than checking the result at once.
        await(activity::isFinishing);
        // The result code and the "result" extra are what the caller reads; HomeFragmentTest
        // relies on the same pair.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("AB12-0007", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void frameWithoutCodeBringsNoResultButAnotherRequest() throws Exception {
        // The blank frame must neither finish the activity nor give a result.
        CaptureActivity activity = startScan(Robolectric.buildActivity(CaptureActivity.class).setup().get());
        show(activity, frame(activity, null));
        // The code frame is built once, outside the poll, and handed over again on every attempt.
        byte[] code = frame(activity, "AB12-0008");
        // Frames shown before the activity asks again are lost; the result is the later frame's.
        await(() -> {
            // Each poll step shows the frame again. Once the activity has registered a new
            // callback after the blank frame, one of these calls reaches it.
            show(activity, code);
            return activity.isFinishing();
        });
        // The text is the later frame's, which shows that the blank frame ended nothing early.
        assertEquals("AB12-0008", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    /** A camera held by another app: opening it fails, as on a device. */
    @Implements(Camera.class)
    public static class BusyCamera {
        @Implementation
        protected static Camera open() {
            // The message is the one the test expects to see in the toast, so the activity reports
            // the exception's own message.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void cameraThatCannotOpenIsReported() {
        // The toast is expected after setup alone, with no startScan. So the camera is opened
        // during create, start or resume, before any surface exists.
        Robolectric.buildActivity(CaptureActivity.class).setup();
        assertEquals("Fail to connect to camera service", ShadowToast.getTextOfLatestToast());
    }

    /** Robolectric's camera with a device's rule: stopPreview after release throws. */
    @Implements(Camera.class)
    public static class ReleasingCamera extends ShadowCamera {
        /**
         * Each shadow instance belongs to one Camera, so the flag records whether that camera was
         * released.
         */
        private boolean released;

        @Implementation
        protected void release() {
            // Release only records the call here, so the camera keeps working afterwards apart
            // from stopPreview.
            released = true;
        }

        @Implementation
        protected void stopPreview() {
            // stopPreview passes until release has been called; after that it throws, as a
            // device's camera does.
            if (released)
                throw new RuntimeException("Method called after release()");
        }
    }

    @Test
    @Config(shadows = ReleasingCamera.class)
    public void codeDecodedAfterStopIsStillReturned() throws Exception {
        // The controller is kept so the test can move the activity through pause and stop later.
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        CaptureActivity activity = startScan(controller.get());
        byte[] code = frame(activity, "AB12-0007");
        // The frame is delivered only after pause and stop, when the activity has let go of the
        // camera. A stopPreview after release would throw through ReleasingCamera, and the decoded
        // code must still come back as the result.
        controller.pause().stop();
        show(activity, code);
        await(activity::isFinishing);
        assertEquals("AB12-0007", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }
}
