/*
 * Opens the TCP client, then its settings screen through menu item 4, and reads the preference
 * fragment placed in the content container. It checks that summaries show stored values or the
 * screen's defaults, that a non-numeric port still becomes the summary while a toast warns, and
 * that Home starts MainActivityTcp.
 */
package com.mivavan.modbus_viewer;

import static com.mivavan.modbus_viewer.AppTestHelper.closeAll;
import static com.mivavan.modbus_viewer.AppTestHelper.open;
import static com.mivavan.modbus_viewer.AppTestHelper.settings;
import static com.mivavan.modbus_viewer.AppTestHelper.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the TCP settings screen opened from the client's bottom item 4. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTcpTest {

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void settingsShowSummariesWarnAndReturnToTheirScreen() throws Exception {
        // Stored before the client opens, so the summaries read these values.
        settings("Port", "1502", "Data_Type", "Float32CDAB");
        Activity client = open(start().get(), R.id.buttonMainTcpClient).get();
        AppCompatActivity settingsScreen = (AppCompatActivity) open(client, R.id.action_item_4).get();
        // The fragment is looked up in android.R.id.content; the cast fails if another fragment
        // sits there.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settingsScreen.getSupportFragmentManager().findFragmentById(android.R.id.content);

        assertEquals("1502", fragment.findPreference("Port").getSummary().toString());
        assertEquals("Float32CDAB", fragment.findPreference("Data_Type").getSummary().toString());
        // An unset key shows the screen's default.
        assertEquals("127.0.0.1", fragment.findPreference("IP_Address").getSummary().toString());

        ((EditTextPreference) fragment.findPreference("Port")).setText("abc");
        // The summary follows the new text even though it is not a valid port; the warning comes
        // only as a toast.
        assertEquals("abc", fragment.findPreference("Port").getSummary().toString());
        assertEquals("Invalid port", ShadowToast.getTextOfLatestToast());

        // Robolectric records the intent started by Home instead of launching it, which the next
        // assertion reads.
        settingsScreen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivityTcp.class.getName(),
                shadowOf(settingsScreen).getNextStartedActivity().getComponent().getClassName());
    }
}
