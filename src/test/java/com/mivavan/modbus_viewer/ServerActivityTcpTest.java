/*
 * Drives the TCP server screen under Robolectric and talks to it over raw loopback sockets. Each
 * test stores settings with a fresh port, opens the server from the start screen, fills its table
 * views and presses start. ask then sends one fixed-layout request on a new connection and returns
 * the reply as hex for comparison. connection retries while the port is not yet accepting, and
 * closeAll runs after every test.
 */
package com.mivavan.modbus_viewer;

import static com.mivavan.modbus_viewer.AppTestHelper.closeAll;
import static com.mivavan.modbus_viewer.AppTestHelper.freePort;
import static com.mivavan.modbus_viewer.AppTestHelper.open;
import static com.mivavan.modbus_viewer.AppTestHelper.settings;
import static com.mivavan.modbus_viewer.AppTestHelper.start;
import static com.mivavan.modbus_viewer.AppTestHelper.waitForText;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/** Job 8: the Modbus TCP server answers plain socket clients from its table or a typed reply. */
@RunWith(RobolectricTestRunner.class)
public class ServerActivityTcpTest {
    /**
     * Set by openServer; connection and ask read it, so openServer must run before either.
     */
    private int port;

    @After
    public void tearDown() {
        closeAll();
    }

    private Activity openServer(String function, String quantity) throws Exception {
        port = freePort();
        settings("Port", Integer.toString(port), "Function_server", function,
                "Start_Address_server", "1", "Quantity_server", quantity);
        return open(start().get(), R.id.buttonMainTcpServer).get();
    }

    /** A new connection, retrying while the server opens its port again. */
    private Socket connection() throws Exception {
        // Up to 201 attempts 20 ms apart before the last ConnectException is rethrown; any other
        // IOException, such as a connect timeout, is not retried.
        for (int attempt = 0; ; attempt++) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
                return socket;
            } catch (ConnectException e) {
                // The failed socket cannot be reused for another connect, so it is closed and a
                // fresh one is made on the next pass.
                socket.close();
                if (attempt == 200) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    /** Sends one request on a new connection. */
    private String ask(int unit, int function, int address, int quantity) throws Exception {
        // Transaction id 0x0009, protocol 0, length 6 (unit through quantity), then unit,
        // function, and address and quantity as high byte 0 plus low byte, so only values up to
        // 255 fit; ask(1, 3, 1, 2) sends 00 09 00 00 00 06 01 03 00 01 00 02.
        byte[] request = {0, 9, 0, 0, 0, 6, (byte) unit, (byte) function, 0, (byte) address, 0, (byte) quantity};
        try (Socket socket = connection()) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(request);
            byte[] buffer = new byte[256];
            // A single read is taken as the whole reply.
            int size = socket.getInputStream().read(buffer);
            return DataType.getHex(Arrays.copyOf(buffer, size));
        }
    }

    @Test
    public void holdingRegistersAreServedFromTheTableUntilStop() throws Exception {
        Activity server = openServer("F03 Holding Register (4x)", "3");
        ((EditText) server.findViewById(1)).setText("5");
        ((EditText) server.findViewById(2)).setText("-2");
        server.findViewById(R.id.buttonServerStart).performClick();
        // A client that closes without a request gets nothing, and the next one is answered.
        Socket silent = connection();
        silent.close();
        // Waiting until the remote address view shows the silent client's local port means that
        // connection has been handled before the next client asks.
        waitForText((TextView) server.findViewById(R.id.textViewRemoteIP), ": " + silent.getLocalPort());
        // Cells 1 and 2 hold 5 and -2, served as 00 05 and FF FE (two's complement); length 7
        // counts unit, function, byte count 04 and four data bytes.
        assertEquals("00 09 00 00 00 07 01 03 04 00 05 FF FE ", ask(1, 3, 1, 2));
        // An empty cell serves 0; the next connection is answered too.
        assertEquals("00 09 00 00 00 07 01 03 04 FF FE 00 00 ", ask(1, 3, 2, 2));
        // The table's edits are served to the next client; a lone minus serves 0.
        ((EditText) server.findViewById(1)).setText("6");
        ((EditText) server.findViewById(2)).setText("-");
        assertEquals("00 09 00 00 00 07 01 03 04 00 06 00 00 ", ask(1, 3, 1, 2));
    }

    @Test
    public void coilsAreServedAsBitsWithExceptionsForBadRequests() throws Exception {
        Activity server = openServer("F01 Coil Status (0x)", "3");
        server.findViewById(2).performClick();
        server.findViewById(R.id.buttonServerStart).performClick();
        // Only box 2 is ticked, so coils 1 to 3 read 0,1,0 and pack least significant bit first
        // into the single byte 02.
        assertEquals("00 09 00 00 00 04 01 01 01 02 ", ask(1, 1, 1, 3));
        // Address 3 with quantity 2 runs past the three coils, so the reply is function 0x81 with
        // exception code 02.
        assertEquals("00 09 00 00 00 03 01 81 02 ", ask(1, 1, 3, 2));
        assertEquals("00 09 00 00 00 03 01 81 07 ", ask(5, 1, 1, 1));
        // A function other than the configured one gets just unit and 0x80, length 2, with no
        // exception code.
        assertEquals("00 09 00 00 00 02 01 80 ", ask(1, 3, 1, 1));
    }

    @Test
    public void myResponseIsSentAsTypedOrTheRequestIsEchoed() throws Exception {
        Activity server = openServer("My response", "1");
        server.findViewById(R.id.buttonServerStart).performClick();
        // With no typed reply the request bytes come back unchanged.
        assertEquals("00 09 00 00 00 06 01 03 00 01 00 02 ", ask(1, 3, 1, 2));
        ((EditText) server.findViewById(R.id.editTextMyResp)).setText("01 02 ab");
        // The typed hex is sent exactly as its bytes, with no MBAP header added; getHex shows them
        // in upper case.
        assertEquals("01 02 AB ", ask(1, 3, 1, 2));
    }
}
