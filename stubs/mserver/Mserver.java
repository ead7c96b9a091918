package mserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the CORS data center, on the loopback address. Each connection logs in with
 * "LOGIN,user,password" and is answered from the users file ("user password" a line): ERR,IMEI
 * for an unknown user, ERR,PASSWORD for a wrong password, else OK followed by every line of the
 * data file as "DATA,line". The connection is kept until the terminal closes it.
 * Usage: java -cp target/classes mserver.Mserver PORT USERS_FILE DATA_FILE
 */
public class Mserver {
    private final ServerSocket mServer;
    private final Map<String, String> mUsers = new HashMap<>();
    private final List<String> mData;

    public static void main(String[] args) throws IOException {
        Mserver server = new Mserver(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Mserver listening on " + server.getPort());
    }

    public Mserver(int port, String usersFile, String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(usersFile))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2) mUsers.put(fields[0], fields[1]);
        }
        mData = Files.readAllLines(Paths.get(dataFile));
        mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept).start();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    public void close() throws IOException {
        mServer.close();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = mServer.accept();
                new Thread(() -> serve(socket)).start();
            }
        } catch (IOException e) {
            // the server was closed
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = socket.getOutputStream();
            String[] login = String.valueOf(in.readLine()).split(",", -1);
            String password = login.length == 3 && login[0].equals("LOGIN") ? mUsers.get(login[1]) : null;
            if (password == null) {
                send(out, "ERR,IMEI");
                return;
            }
            if (!password.equals(login[2])) {
                send(out, "ERR,PASSWORD");
                return;
            }
            send(out, "OK");
            for (String line : mData) {
                send(out, "DATA," + line);
            }
            while (in.read() != -1) {
                // keep the connection until the terminal closes it
            }
        } catch (IOException e) {
            // the terminal went away
        }
    }

    private static void send(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
