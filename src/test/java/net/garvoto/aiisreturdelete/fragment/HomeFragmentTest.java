/*
 * Checks the home screen reached after login. The bukti spinner comes from the login reply, and
 * each chosen bukti makes the app post usex and bukti to getBarangRetur.php and fill the barang
 * spinner with the reply. The scan button starts CaptureActivity for a result that lands in the
 * code field. Submit checks the code against the chosen barang before posting to
 * deleteReturCode.php, and go-to-web opens the linxcol address. The MockWebServer rule answers
 * requests in the order replies were queued, and error reply bodies reach the user through an
 * alert, read by Screens.alert.
 */
package net.garvoto.aiisreturdelete.fragment;

import static net.garvoto.aiisreturdelete.Screens.alert;
import static net.garvoto.aiisreturdelete.Screens.await;
import static net.garvoto.aiisreturdelete.Screens.idle;
import static net.garvoto.aiisreturdelete.Screens.loginAs;
import static net.garvoto.aiisreturdelete.Screens.text;
import static net.garvoto.aiisreturdelete.Screens.type;
import static net.garvoto.aiisreturdelete.activity.CaptureActivityTest.frame;
import static net.garvoto.aiisreturdelete.activity.CaptureActivityTest.show;
import static net.garvoto.aiisreturdelete.activity.CaptureActivityTest.startScan;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import net.garvoto.aiisreturdelete.activity.CaptureActivity;
import net.garvoto.aiisreturdelete.activity.MainActivity;
import net.garvoto.aiisreturdelete.model.Barang;
import net.garvoto.android.aiisreturdelete.R;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    @Rule
    public final MockWebServer server = new MockWebServer();

    /** Logs in as gudang with bukti RT-1 and RT-2, RT-1 holding the given barang reply. */
    private MainActivity openHome(String linxcol, MockResponse barangReply) throws Exception {
        // Login reply: user idx 7, the given linxcol, and bukti RT-1 then RT-2. RT-1 is first, so
        // it is the bukti selected on arrival.
        server.enqueue(new MockResponse().setBody("{\"idx\":7,\"linxcol\":\"" + linxcol + "\",\"bukti\":"
                + "[{\"idx\":\"1\",\"bukti\":\"RT-1\"},{\"idx\":\"2\",\"bukti\":\"RT-2\"}]}"));
        // Queued second, this answers the barang request the home screen sends for RT-1 right
        // after login.
        server.enqueue(barangReply);
        // Counting from the current total lets openHome be called twice in one test, as the
        // go-to-web test does.
        int sent = server.getRequestCount();
        MainActivity activity = loginAs(server.url("/aiis/").toString(), "gudang", "rahasia");
        // Waits until both the login and the first barang request have reached the server.
        await(() -> server.getRequestCount() == sent + 2);
        // Consumes the login request, so a test's next takeRequest returns the barang request,
        // since requests come back in arrival order.
        server.takeRequest();
        return activity;
    }

    private static Spinner barang(MainActivity activity) {
        return activity.findViewById(R.id.spBarang);
    }

    @Test
    public void eachChosenBuktiLoadsItsBarang() throws Exception {
        MainActivity activity = openHome("", new MockResponse().setBody("{\"brg\":[{\"barang\":\"AB12\"},{\"barang\":\"CD34\"}]}"));
        // The spinner holds both barang of the reply, AB12 and CD34.
        await(() -> barang(activity).getCount() == 2);
        RecordedRequest request = server.takeRequest();
        assertEquals("/aiis/getBarangRetur.php", request.getPath());
        // The body is form-encoded, and usex carries the logged-in username.
        assertEquals("usex=gudang&bukti=RT-1", request.getBody().readUtf8());

        // The reply is queued before the selection, so it is waiting when the new barang request
        // arrives.
        server.enqueue(new MockResponse().setBody("{\"brg\":[{\"barang\":\"EF56\"}]}"));
        ((Spinner) activity.findViewById(R.id.spBukti)).setSelection(1);
        await(() -> barang(activity).getCount() == 1);
        // Choosing the second bukti sends RT-2 in the same form.
        assertEquals("usex=gudang&bukti=RT-2", server.takeRequest().getBody().readUtf8());
        // mBarang holds the barang name from the reply's "barang" key.
        assertEquals("EF56", ((Barang) barang(activity).getItemAtPosition(0)).mBarang);
    }

    @Test
    public void barangErrorReplyShowsReason() throws Exception {
        // A 404 with a plain-text body must reach the user verbatim as the alert's message.
        openHome("", new MockResponse().setResponseCode(404).setBody("Unknown bukti RT-1"));
        await(() -> alert() != null);
        assertEquals("Unknown bukti RT-1", alert());
    }

    @Test
    public void scannedCodeLandsInCodeFieldAndCancelLeavesIt() throws Exception {
        MainActivity activity = openHome("", new MockResponse().setBody("{\"brg\":[]}"));
        activity.findViewById(R.id.btnScan).performClick();
        // The scan is started for a result, so the returned intent is the key that receiveResult
        // below matches against.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        // CaptureActivity is built from the very intent MainActivity sent, as the system would
        // start it.
        CaptureActivity capture = startScan(Robolectric.buildActivity(CaptureActivity.class, scan).setup().get());
        show(capture, frame(capture, "AB12-0007"));
        await(capture::isFinishing);
        // Hands the capture's result code and data back to MainActivity as the answer to that
        // request.
        shadowOf(activity).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("AB12-0007", text(activity, R.id.txtQRCode));

        // A cancelled scan with no data must leave the earlier code in the field.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("AB12-0007", text(activity, R.id.txtQRCode));
    }

    /** Home with bukti RT-1 holding barang AB12, its reply handled. */
    private MainActivity openHomeWithBarang() throws Exception {
        MainActivity activity = openHome("", new MockResponse().setBody("{\"brg\":[{\"barang\":\"AB12\"}]}"));
        // Waits for the single barang AB12 to load, then consumes its request, so the next
        // takeRequest is the submit.
        await(() -> barang(activity).getCount() == 1);
        server.takeRequest();
        return activity;
    }

    @Test
    public void submitDeletesCodeAndClearsField() throws Exception {
        MainActivity activity = openHomeWithBarang();
        // A successful delete reply carries a JSON message, which is shown as the alert's text.
        server.enqueue(new MockResponse().setBody("{\"message\":\"Code AB12-0007 deleted\"}"));
        type(activity, R.id.txtQRCode, "AB12-0007");
        activity.findViewById(R.id.btnSubmit).performClick();
        await(() -> alert() != null);
        assertEquals("Code AB12-0007 deleted", alert());
        // After a successful delete the field is cleared, ready for the next scan.
        assertEquals("", text(activity, R.id.txtQRCode));
        RecordedRequest request = server.takeRequest();
        assertEquals("/aiis/deleteReturCode.php", request.getPath());
        // The delete form sends usex, bukti, code and barang in that order, with barang being the
        // spinner's current item AB12.
        assertEquals("usex=gudang&bukti=RT-1&code=AB12-0007&barang=AB12", request.getBody().readUtf8());
    }

    @Test
    public void submitRefusesEmptyOrForeignCodeWithoutRequest() throws Exception {
        MainActivity activity = openHomeWithBarang();
        // An empty field is refused with an error set on the field itself, not with an alert.
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals(activity.getString(R.string.please_scan_qr_code),
                ((EditText) activity.findViewById(R.id.txtQRCode)).getError().toString());

        // Both codes are refused with barang AB12 chosen, while AB12-0007 passes in the other
        // tests.
        for (String code : new String[]{"AB1", "XB12-0007"}) {
            // The previous iteration's alert may still be showing; resetting makes alert() read
            // only a dialog this click opens.
            ShadowDialog.reset();
            type(activity, R.id.txtQRCode, code);
            activity.findViewById(R.id.btnSubmit).performClick();
            // idle(0) runs what the click posts, so the alert is up before it is read.
            idle(0);
            assertEquals(activity.getString(R.string.barang_tidak_sesuai), alert());
        }
        // The only requests are the login and barang ones from openHomeWithBarang, so no refused
        // code reached the server.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void submitWithoutBarangIsRefusedWithoutRequest() throws Exception {
        // An empty barang list leaves no barang to match, so every code gets the same refusal.
        MainActivity activity = openHome("", new MockResponse().setBody("{\"brg\":[]}"));
        type(activity, R.id.txtQRCode, "AB12-0007");
        activity.findViewById(R.id.btnSubmit).performClick();
        idle(0);
        assertEquals(activity.getString(R.string.barang_tidak_sesuai), alert());
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void submitErrorShowsReasonAndKeepsCode() throws Exception {
        MainActivity activity = openHomeWithBarang();
        // This code is not accepted by the server, so the error body is shown as the alert.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("Code AB12-0009 is not recorded"));
        type(activity, R.id.txtQRCode, "AB12-0009");
        activity.findViewById(R.id.btnSubmit).performClick();
        await(() -> alert() != null);
        assertEquals("Code AB12-0009 is not recorded", alert());
        // A failed delete keeps the code in the field so the user can try again.
        assertEquals("AB12-0009", text(activity, R.id.txtQRCode));
    }

    @Test
    public void goToWebOpensLinxcolAndIsHiddenWithoutIt() throws Exception {
        // A non-empty linxcol makes the go-to-web button open it with ACTION_VIEW.
        MainActivity activity = openHome("http://127.0.0.1:8080/web/", new MockResponse().setBody("{\"brg\":[]}"));
        activity.findViewById(R.id.btnGoToWeb).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://127.0.0.1:8080/web/", web.getDataString());

        // A second login in the same test, now with an empty linxcol, hides the button completely
        // with GONE.
        activity = openHome("", new MockResponse().setBody("{\"brg\":[]}"));
        assertEquals(View.GONE, activity.findViewById(R.id.btnGoToWeb).getVisibility());
    }
}
