/*
 * Opens the start screen under Robolectric and clicks each of its three buttons. It checks that
 * every button starts its own screen class and that the screen is built from the Intent it fired.
 * tearDown destroys every screen opened.
 */
package com.mivavan.modbus_viewer;

import static com.mivavan.modbus_viewer.AppTestHelper.closeAll;
import static com.mivavan.modbus_viewer.AppTestHelper.open;
import static com.mivavan.modbus_viewer.AppTestHelper.start;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.mivavan.modbus_viewer.Serial.MainActivitySerial;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void eachButtonOpensItsScreen() throws Exception {
        Activity main = start().get();
        // The two arrays are parallel: buttons[i] must open screens[i].
        int[] buttons = {R.id.buttonMainTcpClient, R.id.buttonMainTcpServer, R.id.buttonMainSerial};
        Class<?>[] screens = {MainActivityTcp.class, ServerActivityTcp.class, MainActivitySerial.class};
        for (int i = 0; i < buttons.length; i++) {
            // The opened screen starts with the app's resources.
            assertEquals(screens[i], open(main, buttons[i]).get().getClass());
        }
    }
}
