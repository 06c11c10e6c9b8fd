/*
 * Sends a stored Modbus request to a TCP host in one shot. writeToSocket opens a new socket for
 * each call, connects with a 300 ms timeout, writes and flushes the bytes and closes the socket in
 * finally. No reply is read. IO errors print a stack trace and are not passed on.
 */
package com.mivavan.modbus_viewer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketHelperTcp {
    private String IpAddress;
    private int Port;
    private byte[] request;

    /**
     * Stores the array reference as given, so later changes to that array change what is sent.
     */
    SocketHelperTcp(String ipAddress, int port, byte[] req) {
        IpAddress = ipAddress;
        Port = port;
        request = req;
    }

    public void writeToSocket() {
        Socket socket = null;
        DataOutputStream dataOutputStream;
        try {
            socket = new Socket();
            //connect to ip and port
            socket.connect(new InetSocketAddress(IpAddress, Port), 300); // 300==timeout
            socket.setSoTimeout(100);
            dataOutputStream = new DataOutputStream(socket.getOutputStream());
            //write data to socket
            dataOutputStream.write(request);
            dataOutputStream.flush();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
