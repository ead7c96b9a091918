package org.etung.command;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.etung.Util.AppProperties;

/**
 * Stand-in for the org.etung library's data center connection. It connects to
 * AppProperties.address:port, logs in with "LOGIN,user,password", then forwards each "DATA,hex"
 * line to the handler. Lines are ASCII and end with CRLF.
 * Messages: 65537 logged in, 65538 connect failed or no login answer, 65545 wrong password,
 * 65554 unknown terminal user, 65555 data that is not hex, 65556 empty data, 0 the decoded bytes.
 */
public class ConnectMserverCommand implements Runnable {
    public static Socket mTcpSocket;

    private final Handler mHandler;

    public ConnectMserverCommand(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void run() {
        BufferedReader in = null;
        String answer;
        try {
            mTcpSocket = new Socket(AppProperties.address, Integer.parseInt(AppProperties.port));
            in = new BufferedReader(new InputStreamReader(mTcpSocket.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = mTcpSocket.getOutputStream();
            String login = "LOGIN," + AppProperties.serverUser + "," + AppProperties.serverPass + "\r\n";
            out.write(login.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            answer = in.readLine();
        } catch (IOException | NumberFormatException e) {
            answer = null;
        }
        if ("ERR,IMEI".equals(answer)) {
            send(65554, null);
        } else if ("ERR,PASSWORD".equals(answer)) {
            send(65545, null);
        } else if (!"OK".equals(answer)) {
            send(65538, null);
        } else {
            send(65537, null);
            readData(in);
        }
    }

    private void readData(BufferedReader in) {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.startsWith("DATA,")) continue;
                String hex = line.substring(5);
                if (hex.isEmpty()) {
                    send(65556, null);
                    continue;
                }
                try {
                    send(0, HexFormat.of().parseHex(hex));
                } catch (IllegalArgumentException e) {
                    send(65555, null);
                }
            }
        } catch (IOException e) {
            // the socket was closed
        }
    }

    private void send(int what, Object obj) {
        mHandler.obtainMessage(what, obj).sendToTarget();
    }
}
