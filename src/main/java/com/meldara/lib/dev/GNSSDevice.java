/*
 * Describes the receiver hardware: which serial device paths and baud rates carry the diff and
 * data traffic, and which board type sits behind them. The static factories first try an external
 * key=value file, and fall back to a table keyed by DeviceType only when that file is absent or
 * cannot be read; some table entries also ask the hardware module check. The capability queries
 * then answer from boardType and deviceType. Serial ports open lazily on the first get and are
 * cached, and when both paths are equal a single SerialPort object serves both roles.
 */
package com.meldara.lib.dev;

import com.meldara.code.dev.DeviceType;
import com.meldara.code.dev.GpsDevice;
import com.meldara.code.dev.SerialPort;
import com.meldara.code.dev.ZHDCode;
import com.meldara.code.dev.ZHDRegister;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.InvalidParameterException;

public class GNSSDevice {

    /**
     * If this file exists and reads without an IOException, its settings replace the built-in
     * table entirely.
     */
    private final static String External_Modular_Config = "/sdcard/zhddevice/ModularConfig";

    public String machineNum;
    public DeviceType deviceType;
    public BoardType boardType;
    private String diff_path;
    private int diff_baurate;
    private String data_path;
    private int data_baurate;

    /**
     * Cached ports stay null until the first get call, and both fields may hold the same object
     * when diff_path equals data_path.
     */
    private SerialPort diffPort;
    private SerialPort dataPort;

    /**
     * Returns null when the registry has no code. Otherwise machineNum is assigned after the
     * factory returns, so the registry value overrides any MachineNum line in the config file.
     */
    public static GNSSDevice getDefualtDevice() {
        ZHDCode code = ZHDRegister.get();
        GNSSDevice dev = null;
        if (code != null) {
            dev = getDefualtDevice(code.type);
            dev.machineNum = code.device;
        }
        return dev;
    }

    public static GNSSDevice getDefualtDevice(DeviceType type) {
        GNSSDevice dev = new GNSSDevice();
        dev.deviceType = type;

        // When the config file is used, any field it does not set keeps its default of null or 0.
        // For example, a file with only a DeviceType line leaves boardType null, so
        // isSupportAutoSbas and isMagellan return false.
        if (getModularConfig(dev)) return dev;

        switch (type) {
            case QpadX3:
            case QpadX3R:
            case QpadX3I:
            case QpadX3T:
            case QpadX3T2D:
            case QpadX3P:
            case QpadX3DM:
            case QpadX3SM:
                dev.diff_path = "/dev/s3c2410_serial1";
                dev.diff_baurate = 115200;
                dev.data_path = "/dev/s3c2410_serial2";
                dev.data_baurate = 115200;
                // If the module check reports 1, the board is MB100 with both ports at 115200.
                // Otherwise it is IT600 and only the data rate drops to 19200, while diff stays at
                // 115200.
                if (dev.isExpansion()) {
                    dev.boardType = BoardType.MB100;
                } else {
                    dev.boardType = BoardType.IT600;
                    dev.data_baurate = 19200;
                }
                break;
            case QpadX3CM:
                dev.diff_path = "/dev/s3c2410_serial1";
                dev.diff_baurate = 115200;
                dev.data_path = "/dev/s3c2410_serial2";
                dev.data_baurate = 115200;
                dev.boardType = BoardType.Novatel;
                break;
            case QpadX3TD:
            case QpadX3RTD:
            case QpadX3ITD:
            case QpadX3TTD:
            case QpadX3T2DTD:
                // Both roles point at serial2 at 9600, so getDiffPort hands back the same
                // SerialPort that getDataPort opened.
                dev.boardType = BoardType.TD;
                dev.diff_path = "/dev/s3c2410_serial2";
                dev.diff_baurate = 9600;
                dev.data_path = "/dev/s3c2410_serial2";
                dev.data_baurate = 9600;
                break;
            case QpadX3CMTD:
                dev.diff_path = "/dev/s3c2410_serial1";
                dev.diff_baurate = 115200;
                dev.data_path = "/dev/s3c2410_serial2";
                dev.data_baurate = 115200;
                dev.boardType = BoardType.Novatel;
                break;
            case QpadX3DMTD:
                dev.diff_path = "/dev/s3c2410_serial1";
                dev.diff_baurate = 115200;
                dev.data_path = "/dev/s3c2410_serial2";
                dev.data_baurate = 115200;
                dev.boardType = BoardType.MB100;
                break;
            case QpadX3HRTD:
            case QpadX3HITD:
            case QpadX3HTTD:
            case QpadX3HT2DTD:
                // These types also split on the module check, but the paths differ here (ttyMT2
                // for diff, ttyMT1 for data), so two separate ports are opened.
                if (dev.isExpansion()){
                dev.boardType = BoardType.MB100;
                dev.diff_path = "/dev/ttyMT2";
                dev.diff_baurate = 115200;
                dev.data_path = "/dev/ttyMT1";
                dev.data_baurate = 115200;
                }else{
                dev.boardType = BoardType.TD;
                dev.diff_path = "/dev/ttyMT2";
                dev.diff_baurate = 9600;
                dev.data_path = "/dev/ttyMT1";
                dev.data_baurate = 9600;}
                break;

            default:
                // Paths stay null for unrecognised types, so getDiffPort and getDataPort return
                // null.
                dev.boardType = BoardType.Unrecognized;
                break;
        }
        return dev;
    }


    /**
     * Parses the config file line by line into dev and returns true once the whole file has been
     * read, whatever keys matched. It returns false only when the file is missing or an
     * IOException occurs.
     */
    public static boolean getModularConfig(GNSSDevice dev) {
        File file = new File(External_Modular_Config);
        if (!file.exists()) {
            return false;
        }

        try (FileReader fr = new FileReader(file)) {
            BufferedReader br = new BufferedReader(fr);
            String buffer;

            // current section: 1 = GNSS, 2 = FRID
            int modular = 0;
            while ((buffer = br.readLine()) != null) {
                if (buffer.startsWith("#")) continue;
                if (buffer.trim().length() == 0) continue;
                // For "DiffPort = 115200" the key is "DiffPort" and the value is "115200". A line
                // like "A=b=c" keeps only "b", because just the first two pieces are used.
                String[] keyvalue = buffer.split("=");

                if (keyvalue == null) continue;
                if (keyvalue.length < 2) continue;

                String key = keyvalue[0].trim();
                String value = keyvalue[1].trim();

                // An unknown DeviceType or BoardType name is ignored and the previous value kept.
                if (key.equals("DeviceType")) {
                    try {
                        dev.deviceType = DeviceType.valueOf(value);
                    } catch (IllegalArgumentException e) {
                    }
                    continue;
                }

                if (key.equals("MachineNum")) {
                    dev.machineNum = value;
                    continue;
                }

                // Sets the current section. An unrecognised value leaves the previous section in
                // force, and the board and port keys below count only while the section is GNSS,
                // so they are ignored before any Modular line and under FRID.
                if (key.equals("Modular")) {
                    if (value.equals("GNSS")) modular = 1;
                    else if (value.equals("FRID")) modular = 2;
                    continue;
                }

                if (modular == 1 && key.equals("BoardType")) {
                    try {
                        dev.boardType = BoardType.valueOf(value);
                    } catch (IllegalArgumentException e) {
                    }
                    continue;
                }

                if (modular == 1 && key.equals("DiffPath")) {
                    dev.diff_path = value;
                    continue;
                }

                // The DiffPort value is stored as the diff baud rate. A non-numeric value keeps
                // the earlier rate, which is 0 if none was set.
                if (modular == 1 && key.equals("DiffPort")) {
                    try {
                        dev.diff_baurate = Integer.valueOf(value);
                    } catch (NumberFormatException e) {
                    }
                    continue;
                }

                if (modular == 1 && key.equals("DataPath")) {
                    dev.data_path = value;
                    continue;
                }

                // DataPort is likewise stored as the data baud rate.
                if (modular == 1 && key.equals("DataPort")) {
                    try {
                        dev.data_baurate = Integer.valueOf(value);
                    } catch (NumberFormatException e) {
                    }
                    continue;
                }
            }
            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns null, after printing the stack trace, when the path is empty, the baud rate is -1,
     * or opening the device fails, so callers must check for null.
     */
    public static SerialPort createPort(String path, int baudrate) {
        try {
            if (path.length() == 0 || baudrate == -1)
                throw new InvalidParameterException();

            return new SerialPort(new File(path), baudrate, 0);
        } catch (InvalidParameterException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isQpadX3() {
        // Checks membership in this fixed list of types only. The other QpadX3 variants used in
        // the factory table, such as QpadX3RTD, return false here.
        if (deviceType == DeviceType.QpadX3 || deviceType == DeviceType.QpadX3CM || deviceType == DeviceType.QpadX3DM || deviceType == DeviceType.QpadX3I || deviceType == DeviceType.QpadX3P || deviceType == DeviceType.QpadX3R || deviceType == DeviceType.QpadX3SM || deviceType == DeviceType.QpadX3T || deviceType == DeviceType.QpadX3T2D || deviceType == DeviceType.QpadX3TD) {
            return true;
        }
        return false;
    }

    public boolean isQpadX3_Quad() {
        switch (deviceType) {
            case QpadX3HRTD:
            case QpadX3HITD:
            case QpadX3HTTD:
            case QpadX3HT2DTD:
                return true;
        }
        return false;
    }

    /**
     * The answer comes from the hardware module read each time it is called, not from deviceType,
     * and is true only when that read returns 1.
     */
    public boolean isExpansion() {
        if (GpsDevice.readGnssmodule() == 1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSupportMoreThanOneSbas() {
        return false;
    }

    /**
     * Returns false for a null device type, a null board, IT600 or TD, and true for every other
     * board, including Unrecognized.
     */
    public boolean isSupportAutoSbas(){
      if(deviceType==null){
          return false;
      }
      if(boardType==null||boardType == BoardType.IT600||boardType==BoardType.TD){
          return false;
      }
      return true;
    }


    /**
     * Same shape as isSupportAutoSbas, but the excluded boards here are MB100 and TD instead of
     * IT600 and TD.
     */
    public boolean isSupportMakeSbas(){
        if(deviceType==null){
            return false;
        }
        if(boardType==null||boardType==BoardType.MB100||boardType==BoardType.TD){
            return false;
        }
        return true;
    }


    public boolean isCSI(){
        return false;
    }

    public boolean isNovatel(){
        return false;
    }


    public boolean isMagellan(){
    if(boardType==BoardType.MB100){
        return true;
    }
        return false;
    }

    public boolean isTD(){
        if(boardType==BoardType.TD){
            return true;
        }
        return false;
    }

    public boolean isSirf(){
      return false;


    }

    public boolean isTrimble(){
         return false;
    }

    /**
     * True only when a device type is set and the board is IT600.
     */
    public boolean isIT600(){
        if(deviceType==null){
            return false;
        }
        if(boardType==BoardType.IT600){
            return true;
        }
        return false;
    }

    /**
     * Returns false for a null device type or for IT600 and Sirf boards. Any other board,
     * including a null one, returns true.
     */
    public boolean IsCanSolLimit(){
        if(deviceType==null){
           return false;
        }
        if(boardType==BoardType.IT600||boardType==BoardType.Sirf){
            return false;
        }
        return true;
    }



    public String getDiffPath() {
        return diff_path;
    }

    public int getDiffBaurate() {
        return diff_baurate;
    }


    public String getDataPath() {
        return data_path;
    }

    public int getDataBaurate() {
        return data_baurate;
    }


    /**
     * When the paths match, the diff port reuses the data port, so it opens at data_baurate and
     * diff_baurate is ignored. With the TD table entry, both calls return one port on serial2 at
     * 9600.
     */
    public SerialPort getDiffPort() {
        if (diff_path == null) return null;
        if (diffPort == null) {

            if (diff_path.equals(data_path)) {
                diffPort = getDataPort();
            } else {
                diffPort = createPort(diff_path, diff_baurate);
            }
        }
        return diffPort;
    }

    /**
     * Closing a shared port also clears dataPort, so the next getDataPort opens a new port instead
     * of returning the closed one.
     */
    public void closeDiffPort() {
        if(diffPort == null)return;
        diffPort.close();
        if (dataPort == diffPort) dataPort = null;
        diffPort = null;
    }


    public SerialPort getDataPort() {
        if (data_path == null) return null;
        if (dataPort == null) {
            dataPort = createPort(data_path, data_baurate);
        }
        return dataPort;
    }

    /**
     * This mirrors closeDiffPort: a shared port is cleared from both fields, so closing either
     * role closes the port for both.
     */
    public void closeDataPort() {
        if(dataPort == null)return;
        dataPort.close();
        if (diffPort == dataPort) diffPort = null;
        dataPort = null;
    }
}
