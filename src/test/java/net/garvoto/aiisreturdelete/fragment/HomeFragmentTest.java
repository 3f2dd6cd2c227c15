package net.garvoto.aiisreturdelete.fragment;

import static net.garvoto.aiisreturdelete.Screens.alert;
import static net.garvoto.aiisreturdelete.Screens.await;
import static net.garvoto.aiisreturdelete.Screens.startWithServer;
import static net.garvoto.aiisreturdelete.Screens.type;
import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import net.garvoto.aiisreturdelete.activity.MainActivity;
import net.garvoto.aiisreturdelete.model.Barang;
import net.garvoto.android.aiisreturdelete.R;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Logs in as gudang with bukti RT-1 and RT-2, RT-1 holding the given barang reply. */
    private MainActivity openHome(String linxcol, MockResponse barangReply) throws Exception {
        server.enqueue(new MockResponse().setBody("{\"idx\":7,\"linxcol\":\"" + linxcol + "\",\"bukti\":"
                + "[{\"idx\":\"1\",\"bukti\":\"RT-1\"},{\"idx\":\"2\",\"bukti\":\"RT-2\"}]}"));
        server.enqueue(barangReply);
        MainActivity activity = startWithServer(server.url("/aiis/").toString());
        type(activity, R.id.txtUsername, "gudang");
        type(activity, R.id.txtPassword, "rahasia");
        activity.findViewById(R.id.btnLogin).performClick();
        await(() -> server.getRequestCount() == 2);
        server.takeRequest();
        return activity;
    }

    private static Spinner barang(MainActivity activity) {
        return activity.findViewById(R.id.spBarang);
    }

    @Test
    public void eachChosenBuktiLoadsItsBarang() throws Exception {
        MainActivity activity = openHome("", new MockResponse().setBody("{\"brg\":[{\"barang\":\"AB12\"},{\"barang\":\"CD34\"}]}"));
        await(() -> barang(activity).getCount() == 2);
        RecordedRequest request = server.takeRequest();
        assertEquals("/aiis/getBarangRetur.php", request.getPath());
        assertEquals("usex=gudang&bukti=RT-1", request.getBody().readUtf8());

        server.enqueue(new MockResponse().setBody("{\"brg\":[{\"barang\":\"EF56\"}]}"));
        ((Spinner) activity.findViewById(R.id.spBukti)).setSelection(1);
        await(() -> barang(activity).getCount() == 1);
        assertEquals("usex=gudang&bukti=RT-2", server.takeRequest().getBody().readUtf8());
        assertEquals("EF56", ((Barang) barang(activity).getItemAtPosition(0)).mBarang);
    }

    @Test
    public void barangErrorReplyShowsReason() throws Exception {
        openHome("", new MockResponse().setResponseCode(404).setBody("Unknown bukti RT-1"));
        await(() -> alert() != null);
        assertEquals("Unknown bukti RT-1", alert());
    }
}
