/*
 * Android service that takes server and serial-port settings from each start intent and passes the
 * server settings to shared static properties. It then hands a server-connect command to a command
 * executor, and the command reports back through this service's handler. Messages carrying byte
 * arrays are written to a serial port, which is opened on first use from the intent's path and
 * baud rate. Connection results become broadcasts, and other codes show toasts. The port is closed
 * on each new start, on a write failure and on destroy; the command's static socket is also closed
 * on destroy.
 */
package com.meldara.zhdcorsnet;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.meldara.code.dev.SerialPort;
import com.meldara.lib.dev.GNSSDevice;

import java.io.IOException;

import org.etung.Util.AppProperties;
import org.etung.command.CommandExecutor;
import org.etung.command.ConnectMserverCommand;

public class CDWFNetGprsService extends Service {
	public final static String TAG_CDWF_DEVICE_PATH = "cdwf_device_path";
	public final static String TAG_CDWF_DEVICE_BAUDRATE = "cdwf_device_baudrate";				// 接收机波特率
	public final static String TAG_CDWF_DOMIAN_NAME = "cdwf_domain_name";
	public final static String TAG_CDWF_DATA_CENTER_PORT = "cdwf_data_center_port";
	public final static String TAG_CDWF_USER_NAME = "cdwf_user_name";
	public final static String TAG_CDWF_USER_PASSWORD = "cdwf_user_password";
	public final static String TAG_CDWF_IS_RECONNECT = "cdwf_is_reconnect";
	
	public static final String MY_FLAGS_FOR_CORS = "myFlags";
	public static final int FLAG_DATARECEIVE = 0x109;
	public final static String RESULT_NETRESULT = "NetResult";		//连接结果
	public final static String ACTION_SENDRESULT = "sendresult";
	public static final int FLAG_NETRESULT = 0x108;
	
	/**
	 * One intent is reused for every broadcast, and extras put on it stay there, so a data-receive
	 * broadcast still carries the last net result.
	 */
	private Intent intent = new Intent(ACTION_SENDRESULT);
	private String mDevicePath = "";
	private int mDeviceBaudrate = 0;
	private static boolean m_IsReconnect;
	
	private static String m_Ip;
	private static String m_Port;
	private static String m_UserName;
	private static String m_UserPassword;
	
	private SerialPort m_SerialCom1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if( null == intent ) {
    		return START_STICKY;
    	}
    	// The new intent may name another port or baud rate, so the next write opens the port again.
    	closeSerialCom1();
    	
    	try {
    		// A missing or non-numeric baud-rate string sets 0, since parseInt throws
    		// NumberFormatException for null as well as for bad text.
    		mDeviceBaudrate = Integer.parseInt(intent.getExtras().getString(CDWFNetGprsService.TAG_CDWF_DEVICE_BAUDRATE));
    	} catch ( NumberFormatException e ) {
    		mDeviceBaudrate = 0;
    	}
    	mDevicePath = intent.getExtras().getString(CDWFNetGprsService.TAG_CDWF_DEVICE_PATH);
    	m_Ip = intent.getExtras().getString(CDWFNetGprsService.TAG_CDWF_DOMIAN_NAME);  
    	m_Port = intent.getExtras().getString(CDWFNetGprsService.TAG_CDWF_DATA_CENTER_PORT);
    	m_UserName = intent.getExtras().getString(CDWFNetGprsService.TAG_CDWF_USER_NAME); 
    	m_UserPassword = intent.getExtras().getString(CDWFNetGprsService.TAG_CDWF_USER_PASSWORD); 
    	// An absent reconnect extra reads as false.
    	m_IsReconnect = intent.getExtras().getBoolean(CDWFNetGprsService.TAG_CDWF_IS_RECONNECT);
    	
    	// store connection settings, then connect to the server
    	initSetting(m_Ip, m_Port, m_UserName, m_UserPassword);
    	
        // The command receives mHandler, so its outcomes return as the message codes handled
        // below.
        CommandExecutor.getInstance().execute(new ConnectMserverCommand(mHandler));

        return START_STICKY;
    }
	
    @Override
    public void onDestroy() {
    	// release socket
        if (ConnectMserverCommand.mTcpSocket != null) {
            try {
            	ConnectMserverCommand.mTcpSocket.close();
            	// Clearing the static reference stops a later destroy from closing the same socket
            	// again.
            	ConnectMserverCommand.mTcpSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        closeSerialCom1();
    	
    	super.onDestroy();
    }
    
    private void closeSerialCom1() {
    	if ( null != m_SerialCom1 ) {
    		m_SerialCom1.close();
    		m_SerialCom1 = null;
    	}
    }
    
	public void initSetting(String address, String port, String serverUser,
			String serverPass) {
		AppProperties.address = address;
		AppProperties.port = port;
		// Authentication is switched on for every start, whatever the intent holds.
		AppProperties.needAuth = true;
		AppProperties.serverUser = serverUser;
		AppProperties.serverPass = serverPass;
	}
	
	private final Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Code 0 carries raw bytes for the receiver, and codes 65537, 65538 and 65545 become
            // broadcasts flagged FLAG_NETRESULT. The remaining handled codes only show a toast,
            // and unhandled codes are ignored.
            switch (msg.what) {
	            case 0: { 	
	            	// 向接收机发送数据
	            	writeData2Com( (byte[])msg.obj );
	            } break;
            	case 65537: {
            		intent.putExtra(RESULT_NETRESULT, NetResult.Success);
					intent.putExtra(MY_FLAGS_FOR_CORS, FLAG_NETRESULT);
					sendBroadcast(intent);
            	} break;
            	case 65538: {
					// The failure code depends on the flag from the latest start: true sends -2
					// (Fail_And_Reconnection) and false sends -1 (Fail).
					if( m_IsReconnect ) {
						intent.putExtra( RESULT_NETRESULT, NetResult.Fail_And_Reconnection);
					} else {
						intent.putExtra( RESULT_NETRESULT, NetResult.Fail );
					}
					intent.putExtra(MY_FLAGS_FOR_CORS, FLAG_NETRESULT);
					sendBroadcast(intent);
            	} break;
                case 65545: {
                	intent.putExtra( RESULT_NETRESULT, NetResult.GPRS_UserPassword_Fail );
					intent.putExtra(MY_FLAGS_FOR_CORS, FLAG_NETRESULT);
					sendBroadcast(intent);
                } break;
                case 65554: {
                	Toast.makeText(CDWFNetGprsService.this, "终端IMEI非法", Toast.LENGTH_LONG).show();
                } break;
                case 65555: {
                	Toast.makeText(CDWFNetGprsService.this, "十六进制数据不合法", Toast.LENGTH_LONG).show();
                } break;
                case 65556: {
                	Toast.makeText(CDWFNetGprsService.this, "数据位为空", Toast.LENGTH_LONG).show();
                } break;
            }
      

            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });
	
	private void writeData2Com(byte[] aData) {
		try {
			// Null or empty arrays return before any port is opened.
			if (aData == null || 0 >= aData.length) {
   				return;
   			}
			// 创建接收机串口对象
   			if ( null == m_SerialCom1 ) {
    			m_SerialCom1 = GNSSDevice.createPort(mDevicePath, mDeviceBaudrate);
   			}
   			// If the port cannot be created, the data is dropped and creation is tried again on
   			// the next write.
   			if ( null == m_SerialCom1 ) {
   				return;
   			}
   			m_SerialCom1.write(aData, 0, aData.length);
    		// Each successful write is announced with FLAG_DATARECEIVE on the shared intent.
    		intent.putExtra(MY_FLAGS_FOR_CORS, FLAG_DATARECEIVE);
        	sendBroadcast(intent);
		} catch (Exception e) {
            e.printStackTrace();
            // A port that failed is opened again on the next write.
            closeSerialCom1();
		}
	}
}
