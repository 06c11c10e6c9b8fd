/*
 * Start screen: onCreate inflates activity_main, then wires each of its three buttons to start one
 * screen with an explicit Intent. Nothing here calls finish, so this screen stays under whichever
 * screen it starts and Back returns to it. MainActivityTest clicks each button in turn and checks
 * which class was opened.
 */
package com.mivavan.modbus_viewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.mivavan.modbus_viewer.Serial.MainActivitySerial;

/**
 * Start screen: opens the Modbus TCP client, the Modbus TCP server or the USB serial terminal.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the findViewById calls below, or they find no buttons.
        setContentView(R.layout.activity_main);

        Button buttonTcpClient = findViewById(R.id.buttonMainTcpClient);
        buttonTcpClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside the anonymous listener, plain this is the listener, so the outer activity
                // is named as MainActivity.this for the Intent's context.
                startActivity(new Intent(MainActivity.this, MainActivityTcp.class));
            }
        });

        Button buttonTcpServer = findViewById(R.id.buttonMainTcpServer);
        buttonTcpServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ServerActivityTcp.class));
            }
        });

        Button buttonSerial = findViewById(R.id.buttonMainSerial);
        buttonSerial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MainActivitySerial.class));
            }
        });
    }
}
