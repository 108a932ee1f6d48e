/*
 * Shows one layout in one of two modes chosen in onCreate: a confirm button for disconnecting, or
 * a tappable list of bonded Bluetooth devices. The mode hides the view it does not use, and each
 * path ends by setting a result and calling finish, so the caller reads the outcome in its
 * activity result.
 */
package com.telsavan.bluetoothremotecontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Started by MainActivity with EXTRA_CONNECT_FLAG_KEY. CONNECT lists the paired devices and returns
 * the picked one's address; DISCONNECT asks the user to confirm, and returns RESULT_OK when he does.
 * Backing out returns RESULT_CANCELED either way.
 */
public class DeviceListActivity extends AppCompatActivity {

    /**
     * Result extra holding the bare MAC address of the picked device.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        ListView deviceList = (ListView) findViewById(R.id.paired_devices);
        Button disconnectButton = (Button) findViewById(R.id.disconnect_button);

        // The constant is the receiver of equals, so a missing extra gives false and falls into
        // the device list branch, as does any value other than DISCONNECT.
        if (MainActivity.DISCONNECT.equals(getIntent().getStringExtra(MainActivity.EXTRA_CONNECT_FLAG_KEY))) {
            setTitle(R.string.confirm_disconnect);
            deviceList.setVisibility(View.GONE);
            disconnectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No data intent is attached here, because the result code alone carries the
                    // confirmation.
                    setResult(RESULT_OK);
                    finish();
                }
            });
        } else {
            setTitle(R.string.select_device);
            disconnectButton.setVisibility(View.GONE);

            // Copies the bonded set into a list so that a list position can be looked up again
            // when an item is clicked.
            final List<BluetoothDevice> devices = new ArrayList<>(
                    BluetoothAdapter.getDefaultAdapter().getBondedDevices());
            // Labels are added in the same order as devices, so row position N always shows
            // devices.get(N).
            List<String> names = new ArrayList<>();
            for (BluetoothDevice device : devices) {
                names.add(device.getName() + "\n" + device.getAddress());
            }
            deviceList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
            deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent();
                    // With two bonded devices, tapping row 1 returns the address of the second
                    // device in the copied list.
                    intent.putExtra(EXTRA_DEVICE_ADDRESS, devices.get(position).getAddress());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
    }
}
