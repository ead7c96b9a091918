/*
 * Checks how GNSSDevice picks a device's board and its serial paths and speeds. These come either
 * from a table keyed on DeviceType and the gnss.module property, or from a modular config file
 * that overrides the table. Other tests cover createPort, one SerialPort being shared when the
 * diff and data paths match, and the capability answers derived from deviceType and boardType. The
 * config test writes to a real absolute path, so it must clean up that file and any directories it
 * made, even when an assertion fails.
 */
package com.meldara.lib.dev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.meldara.code.dev.DeviceType;
import com.meldara.code.dev.SerialPort;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GNSSDeviceTest {
    /**
     * Absolute path, so the test touches the real filesystem rather than the temporary folder.
     */
    private static final File CONFIG = new File("/sdcard/zhddevice/ModularConfig");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // System properties live for the whole JVM, so clearing this stops one test's module
        // choice from leaking into the next.
        System.clearProperty("gnss.module");
    }

    private static GNSSDevice device(DeviceType type, String gnssModule) {
        // The property must be set before the lookup, since the module is read during
        // getDefualtDevice; for QpadX3, "1" gives MB100 and "0" gives IT600.
        System.setProperty("gnss.module", gnssModule);
        return GNSSDevice.getDefualtDevice(type);
    }

    private static String ports(GNSSDevice dev) {
        // Gives board, diff path@speed and data path@speed, e.g. "TD /dev/ttyMT2@9600
        // /dev/ttyMT1@9600" for QpadX3HRTD with module 0.
        return dev.boardType + " " + dev.getDiffPath() + "@" + dev.getDiffBaurate() + " " + dev.getDataPath() + "@" + dev.getDataBaurate();
    }

    @Test
    public void deviceTableGivesEachTypeItsBoardAndPorts() {
        // The no-argument lookup is expected to find no device in this environment.
        assertNull(GNSSDevice.getDefualtDevice());
        assertEquals("Novatel /dev/s3c2410_serial1@115200 /dev/s3c2410_serial2@115200", ports(device(DeviceType.QpadX3CM, "0")));
        // TD types use one path for both diff and data, both at 9600.
        assertEquals("TD /dev/s3c2410_serial2@9600 /dev/s3c2410_serial2@9600", ports(device(DeviceType.QpadX3TD, "0")));
        assertEquals("MB100 /dev/s3c2410_serial1@115200 /dev/s3c2410_serial2@115200", ports(device(DeviceType.QpadX3, "1")));
        // The same type with module 0 gets IT600 instead, and its data port drops to 19200.
        assertEquals("IT600 /dev/s3c2410_serial1@115200 /dev/s3c2410_serial2@19200", ports(device(DeviceType.QpadX3, "0")));
        assertEquals("MB100 /dev/ttyMT2@115200 /dev/ttyMT1@115200", ports(device(DeviceType.QpadX3HRTD, "1")));
        assertEquals("TD /dev/ttyMT2@9600 /dev/ttyMT1@9600", ports(device(DeviceType.QpadX3HRTD, "0")));
    }

    @Test
    public void modularConfigOverridesTheTableAndSharedPathsShareOnePort() throws Exception {
        File port = tmp.newFile();
        // mkdirs returns true only when it created something, so the finally block removes
        // directories only in that case.
        boolean madeDirs = CONFIG.getParentFile().mkdirs();
        try {
            // By the assertions below, the # line and the blank line have no effect, and QpadX3CM
            // is kept over the unknown QpadX9. Board and port keys count only after Modular =
            // GNSS, so TD and /dev/before-gnss before it and DataPort = 1 after Modular = FRID are
            // ignored. The later MB200 and fast lines leave MB100 and 38400 in place.
            Files.write(CONFIG.toPath(), Arrays.asList(
                    "# DeviceType = QpadX3",
                    "DeviceType = QpadX3CM",
                    "DeviceType = QpadX9",
                    "",
                    "BoardType = TD",
                    "DataPath = /dev/before-gnss",
                    "Modular = GNSS",
                    "MachineNum = 12345",
                    "BoardType = MB100",
                    "BoardType = MB200",
                    "DiffPath = " + port,
                    "DiffPort = 38400",
                    "DiffPort = fast",
                    "DataPath = " + port,
                    "DataPort = 9600",
                    "Modular = FRID",
                    "DataPort = 1"));
            // QpadX3 is passed in, but the config's DeviceType is expected to replace it.
            GNSSDevice dev = GNSSDevice.getDefualtDevice(DeviceType.QpadX3);

            assertEquals(DeviceType.QpadX3CM, dev.deviceType);
            assertEquals("12345", dev.machineNum);
            assertEquals("MB100 " + port + "@38400 " + port + "@9600", ports(dev));

            // Diff and data name the same temporary file, so both getters must hand out one shared
            // SerialPort.
            SerialPort data = dev.getDataPort();
            assertNotNull(data);
            assertSame(data, dev.getDiffPort());
            // Closing through either getter drops the shared port; the next get of either kind
            // opens a new one, which then serves both.
            dev.closeDiffPort();
            SerialPort reopened = dev.getDataPort();
            assertNotSame(data, reopened);
            assertSame(reopened, dev.getDiffPort());
            dev.closeDataPort();
            assertNotSame(reopened, dev.getDiffPort());
            // The temporary file starts empty, so after this write it must hold exactly these two
            // bytes.
            dev.getDiffPort().write(new byte[] {1, 2}, 0, 2);
            assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(port.toPath()));
        } finally {
            // Runs even when an assertion fails, so a leftover config cannot alter later runs.
            CONFIG.delete();
            if (madeDirs) {
                CONFIG.getParentFile().delete();
                CONFIG.getParentFile().getParentFile().delete();
            }
        }
    }

    @Test
    public void createPortWritesThroughAndRefusesBadArguments() throws Exception {
        File node = tmp.newFile();
        SerialPort port = GNSSDevice.createPort(node.getPath(), 115200);
        // Offset 1 and length 2 skip the first byte, so only 0 and 0x13 reach the file.
        port.write(new byte[] {(byte) 0xD3, 0, 0x13}, 1, 2);
        port.close();
        assertArrayEquals(new byte[] {0, 0x13}, Files.readAllBytes(node.toPath()));

        // An empty path, a negative speed and a missing file all give null rather than an
        // exception, and the missing file is not created.
        assertNull(GNSSDevice.createPort("", 115200));
        assertNull(GNSSDevice.createPort(node.getPath(), -1));
        File missing = new File(tmp.getRoot(), "missing");
        assertNull(GNSSDevice.createPort(missing.getPath(), 115200));
        assertFalse(missing.exists());
    }

    private static GNSSDevice board(DeviceType type, BoardType board) {
        // Fields are set directly, bypassing the table, so each board's rules are checked alone.
        GNSSDevice dev = new GNSSDevice();
        dev.deviceType = type;
        dev.boardType = board;
        return dev;
    }

    /** Each board's answers: auto SBAS, make SBAS, IT600, solution limit. */
    private static String rules(GNSSDevice dev) {
        // The leading "" makes + join the four booleans as text in order, e.g.
        // "truefalsefalsetrue".
        return "" + dev.isSupportAutoSbas() + dev.isSupportMakeSbas() + dev.isIT600() + dev.IsCanSolLimit();
    }

    @Test
    public void capabilityRulesFollowTheBoardAndNeedADeviceType() {
        // Without a deviceType every answer is false, even for a known board.
        assertEquals("falsefalsefalsefalse", rules(board(null, BoardType.IT600)));
        assertEquals("truetruefalsetrue", rules(board(DeviceType.QpadX3CM, BoardType.Novatel)));
        assertEquals("falsetruetruefalse", rules(board(DeviceType.QpadX3, BoardType.IT600)));
        assertEquals("truefalsefalsetrue", rules(board(DeviceType.QpadX3, BoardType.MB100)));
        assertEquals("falsefalsefalsetrue", rules(board(DeviceType.QpadX3TD, BoardType.TD)));
        assertEquals("truetruefalsefalse", rules(board(DeviceType.QpadX3, BoardType.Sirf)));
        // With no board, only the solution limit holds.
        assertEquals("falsefalsefalsetrue", rules(board(DeviceType.QpadX3, null)));

        // Within the TD family, isQpadX3 accepts QpadX3TD but not QpadX3RTD, and isQpadX3_Quad
        // accepts QpadX3HTTD but not QpadX3TD.
        assertTrue(board(DeviceType.QpadX3TD, null).isQpadX3());
        assertFalse(board(DeviceType.QpadX3RTD, null).isQpadX3());
        assertTrue(board(DeviceType.QpadX3HTTD, null).isQpadX3_Quad());
        assertFalse(board(DeviceType.QpadX3TD, null).isQpadX3_Quad());
    }
}
