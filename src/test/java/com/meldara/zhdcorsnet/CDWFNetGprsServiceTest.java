/*
 * Each test starts an Mserver on a free loopback port, then starts CDWFNetGprsService with an
 * intent naming that server, the login and a fresh temporary device file. It then pumps the main
 * looper until the expected broadcasts or toasts appear. Each broadcast is recorded as
 * "flagsHex:result", so a whole sequence compares as one list. The test then checks which bytes
 * reached the device file. ConnectMserverCommand.mTcpSocket is static, so tests read it to tell
 * whether a connection is still open.
 */
package com.meldara.zhdcorsnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BooleanSupplier;

import mserver.Mserver;

import org.etung.command.ConnectMserverCommand;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the service as Android would, against the Mserver data center stand-in on loopback, with
 * a temporary file standing for the receiver's serial port.
 */
@RunWith(RobolectricTestRunner.class)
public class CDWFNetGprsServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Mserver server;
    private ServiceController<CDWFNetGprsService> controller;
    /**
     * Replaced on every startService, so a restarted service writes to a new file; one test keeps
     * the first file to check it.
     */
    private File device;
    /** Each broadcast's myFlags and NetResult, read as it is sent. */
    private final List<String> broadcasts = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        // A test that destroys the service itself sets controller to null, so teardown skips it.
        if (controller != null) controller.destroy();
        if (server != null) server.close();
    }

    /**
     * The users file holds one account, surveyor with password survey123, and each data line
     * becomes one DATA line sent after a good login.
     */
    private int startServer(String... dataLines) throws Exception {
        File users = tmp.newFile();
        Files.write(users.toPath(), Arrays.asList("surveyor survey123"));
        File data = tmp.newFile();
        Files.write(data.toPath(), Arrays.asList(dataLines));
        // Port 0 lets the system choose a free port, which getPort then reports.
        server = new Mserver(0, users.getPath(), data.getPath());
        return server.getPort();
    }

    private void startService(int port, String user, String password, String baudrate, boolean reconnect) throws Exception {
        device = tmp.newFile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CDWFNetGprsService.class);
        intent.putExtra(CDWFNetGprsService.TAG_CDWF_DEVICE_PATH, device.getPath());
        intent.putExtra(CDWFNetGprsService.TAG_CDWF_DEVICE_BAUDRATE, baudrate);
        intent.putExtra(CDWFNetGprsService.TAG_CDWF_DOMIAN_NAME, "localhost");
        intent.putExtra(CDWFNetGprsService.TAG_CDWF_DATA_CENTER_PORT, String.valueOf(port));
        intent.putExtra(CDWFNetGprsService.TAG_CDWF_USER_NAME, user);
        intent.putExtra(CDWFNetGprsService.TAG_CDWF_USER_PASSWORD, password);
        intent.putExtra(CDWFNetGprsService.TAG_CDWF_IS_RECONNECT, reconnect);
        // The service is built only once, so a second call sends a new start command to the same
        // running instance, as Android does for a running service.
        if (controller == null) controller = Robolectric.buildService(CDWFNetGprsService.class, intent).create();
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** Runs the service's messages one at a time until done holds, noting each broadcast. */
    private void runUntil(BooleanSupplier done) throws Exception {
        // The loop reads sent again on each pass, so it relies on this list growing as broadcasts
        // go out.
        List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // After five seconds the test fails, listing the broadcasts seen so far.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; broadcasts " + broadcasts, System.currentTimeMillis() < end);
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // The connection runs on a background thread and posts to the main looper, so an idle
            // looper only means nothing has arrived yet; running one task at a time lets each new
            // broadcast be caught as the last one sent.
            if (looper.isIdle()) Thread.sleep(10);
            else looper.runOneTask();
            if (sent.size() > broadcasts.size()) {
                Intent last = sent.get(sent.size() - 1);
                assertEquals(CDWFNetGprsService.ACTION_SENDRESULT, last.getAction());
                // Flags 0x108 with result 1, for example, become "108:1".
                broadcasts.add(Integer.toHexString(last.getIntExtra(CDWFNetGprsService.MY_FLAGS_FOR_CORS, 0))
                        + ":" + last.getIntExtra(CDWFNetGprsService.RESULT_NETRESULT, 0));
            }
        }
    }

    private byte[] deviceBytes() throws Exception {
        return Files.readAllBytes(device.toPath());
    }

    @Test
    public void goodLoginForwardsEachDataLineToTheReceiverUntilDestroyed() throws Exception {
        startService(startServer("D30013", "2F8A40C1"), "surveyor", "survey123", "115200", false);
        runUntil(() -> broadcasts.size() == 3);

        // Expected are one 108 broadcast for the login and one 109 broadcast for each of the two
        // data lines, with the decoded lines written to the device back to back.
        assertEquals(Arrays.asList("108:1", "109:1", "109:1"), broadcasts);
        assertArrayEquals(HexFormat.of().parseHex("D300132F8A40C1"), deviceBytes());

        // Read before destroy, since destroy is expected to clear the static field.
        Socket socket = ConnectMserverCommand.mTcpSocket;
        controller.destroy();
        controller = null;
        assertTrue(socket.isClosed());
        assertNull(ConnectMserverCommand.mTcpSocket);
    }

    @Test
    public void refusedLoginsReportPasswordFailureOrIllegalTerminal() throws Exception {
        // One server serves both logins; the second start reuses the running service.
        int port = startServer("D300");
        startService(port, "surveyor", "wrong", "115200", false);
        runUntil(() -> broadcasts.size() == 1);
        // A wrong password is expected to give result -4.
        assertEquals("108:-4", broadcasts.get(0));

        startService(port, "stranger", "survey123", "115200", false);
        // An unknown user gets ERR,IMEI from the server; that is expected to show this toast and
        // send no broadcast, so the wait is on the toast.
        runUntil(() -> ShadowToast.showedToast("终端IMEI非法"));
        // This second start made a new device file, and nothing may reach it.
        assertEquals(0, deviceBytes().length);
    }

    @Test
    public void failedConnectReportsFailOrFailAndReconnection() throws Exception {
        int port;
        // Binding and then closing yields a port with no listener, so connecting is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        startService(port, "surveyor", "survey123", "115200", false);
        runUntil(() -> broadcasts.size() == 1);
        startService(port, "surveyor", "survey123", "115200", true);
        runUntil(() -> broadcasts.size() == 2);
        // A failed connect gives -1 without reconnection and -2 with it.
        assertEquals(Arrays.asList("108:-1", "108:-2"), broadcasts);
    }

    @Test
    public void badDataLinesToastAndGoodLinesAroundThemStillFlow() throws Exception {
        // "ZZ" is not hex, "ABC" has an odd number of digits and "" is empty, so three toasts are
        // expected, while the login and the two good lines give the three broadcasts.
        startService(startServer("D300", "ZZ", "", "ABC", "2F8A"), "surveyor", "survey123", "115200", false);
        runUntil(() -> broadcasts.size() == 3 && ShadowToast.shownToastCount() == 3);

        // The bad-hex toast is expected twice (for ZZ and ABC) and the empty toast once, which
        // makes the count of three above.
        assertTrue(ShadowToast.showedToast("十六进制数据不合法"));
        assertTrue(ShadowToast.showedToast("数据位为空"));
        assertArrayEquals(HexFormat.of().parseHex("D3002F8A"), deviceBytes());
    }

    @Test
    public void nonNumericBaudrateIsTakenAsZeroAndARestartWritesToItsNewPort() throws Exception {
        int port = startServer("D300");
        // A speed of "fast" should still open the port and deliver data, giving the login and data
        // broadcasts.
        startService(port, "surveyor", "survey123", "fast", false);
        runUntil(() -> broadcasts.size() == 2);
        File first = device;
        startService(port, "surveyor", "survey123", "115200", false);
        runUntil(() -> broadcasts.size() == 4);
        // Each start wrote D300 to its own file, so the first port got its data before the
        // restart, and the second connection's data went only to the new file.
        assertArrayEquals(HexFormat.of().parseHex("D300"), Files.readAllBytes(first.toPath()));
        assertArrayEquals(HexFormat.of().parseHex("D300"), deviceBytes());
    }

    @Test
    public void restartWithNullIntentKeepsStickyAndOpensNoConnection() throws Exception {
        controller = Robolectric.buildService(CDWFNetGprsService.class).create();
        // Called directly with a null intent, as after a restart by the system; the service must
        // still ask to be sticky.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1));
        // Gives any wrongly started background connection time to post before the looper is
        // drained.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ConnectMserverCommand.mTcpSocket);
        assertEquals(0, shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }
}
