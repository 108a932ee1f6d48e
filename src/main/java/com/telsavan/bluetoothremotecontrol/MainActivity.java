/*
 * Main screen of a Bluetooth remote control. It loads a table of button-to-string mappings from
 * preferences and sends the mapped string over a BluetoothRemoteService when a command button is
 * tapped while connected. The floating button starts connect or disconnect through
 * DeviceListActivity, and onActivityResult then creates, uses or stops the service. The service
 * reports back through mHandler, which updates the action bar subtitle, the message view and
 * snackbars. mButtonStringMap is the shared state: it is read in onCreate, replaced when
 * ButtonMappingActivity returns, then saved and applied to the two optional function buttons.
 */
package com.telsavan.bluetoothremotecontrol;

import android.support.v7.app.ActionBar;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashMap;

public class MainActivity extends AppCompatActivity {

    static final String TAG = "MainActivity";

    /**
     * Extra key and its two values tell DeviceListActivity whether the user is picking a device to
     * connect to or confirming a disconnect.
     */
    static final String EXTRA_CONNECT_FLAG_KEY = "bt_connect_flag_key";
    static final String CONNECT = "connect";
    static final String DISCONNECT = "disconnect";

    /**
     * Set only in initializeBluetooth, which runs before any device picker is launched, so
     * connectDevice later uses the adapter found there.
     */
    private BluetoothAdapter mBluetoothAdapter;

    boolean mConnectedToDevice;
    /**
     * Filled by the MESSAGE_DEVICE_NAME handler message and used in the "connected" status text.
     * It stays null until such a message arrives.
     */
    private String mConnectedDeviceName = null;

    /**
     * Null means no connection service exists, which makes the floating button open the connect
     * path; non-null makes it open the disconnect path. It is created in onActivityResult and
     * stopped and cleared on disconnect or in onDestroy.
     */
    BluetoothRemoteService mRemoteService;

    // global variable for button mapping
    HashMap<String, String> mButtonStringMap;

    //Command Buttons
    private String mTakeControlCommand = null;
    /**
     * Both command strings come from resources in readCommandButtons and are sent when the control
     * radio buttons are clicked.
     */
    private String mAutomaticCommand = null;

    // Intent request codes
    static final int REQUEST_ENABLE_BT = 1;
    /**
     * Codes 1 to 4 are distinct so onActivityResult can tell the answers apart, e.g.
     * REQUEST_DISCONNECT_DEVICE is 1 + 2 = 3.
     */
    static final int REQUEST_CONNECT_DEVICE = REQUEST_ENABLE_BT + 1;
    static final int REQUEST_DISCONNECT_DEVICE = REQUEST_ENABLE_BT + 2;
    static final int REQUEST_MAP_BUTTONS_TO_CHARS = REQUEST_ENABLE_BT + 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, including those in
        // updateExtraButtons.
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The mapping has to be loaded first, because updateExtraButtons reads labels and
        // visibility from mButtonStringMap.
        readSavedButtonToCharacterMapping();
        updateExtraButtons();

        readCommandButtons();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap either starts a connection or offers to end the current one, depending
                // on whether mRemoteService exists.
                initializeBluetooth();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the service here keeps the connection from outliving the activity; clearing the
        // field marks that no service exists.
        if (mRemoteService != null) {
            mRemoteService.stop();
            mRemoteService = null;
        }
    }

    /**
     * Reads twelve values: five direction/stop strings, two function strings, two labels, two
     * visibility flags and the delimiter. Each one falls back to its resource default when the key
     * was never saved. The map is filled only while it is null, so a repeated call does not
     * overwrite a mapping already in memory.
     */
    private void readSavedButtonToCharacterMapping() {

        // read button mapping
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        String defaultLeftButtonStr = getResources().getString(
                R.string.left_button_string_default);
        String leftButtonStr = sharedPref.getString(getString(R.string.left_button_key), defaultLeftButtonStr);
        String defaultRightButtonStr = getResources().getString(
                R.string.right_button_string_default);
        String rightButtonStr = sharedPref.getString(getString(R.string.right_button_key), defaultRightButtonStr);
        String defaultFrontButtonStr = getResources().getString(
                R.string.front_button_string_default);
        String frontButtonStr = sharedPref.getString(getString(R.string.front_button_key), defaultFrontButtonStr);
        String defaultBackButtonStr = getResources().getString(
                R.string.back_button_string_default);
        String backButtonStr = sharedPref.getString(getString(R.string.back_button_key), defaultBackButtonStr);
        String defaultStopButtonStr = getResources().getString(
                R.string.stop_button_string_default);
        String stopButtonStr = sharedPref.getString(getString(R.string.stop_button_key), defaultStopButtonStr);

        String defaultFunc1ButtonStr = getResources().getString(
                R.string.func1_button_string_default);
        String func1ButtonStr = sharedPref.getString(getString(R.string.func1_button_key), defaultFunc1ButtonStr);

        String defaultFunc2ButtonStr = getResources().getString(
                R.string.func2_button_string_default);
        String func2ButtonStr = sharedPref.getString(getString(R.string.func2_button_key), defaultFunc2ButtonStr);

        String defaultFunc1ButtonLabelStr = getResources().getString(
                R.string.func1_button_label);
        String func1ButtonLabelStr = sharedPref.getString(getString(R.string.func1_button_label_key), defaultFunc1ButtonLabelStr);

        String defaultFunc2ButtonLabelStr = getResources().getString(
                R.string.func2_button_label);
        String func2ButtonLabelStr = sharedPref.getString(getString(R.string.func2_button_label_key), defaultFunc2ButtonLabelStr);


        // Visibility is stored as text and later parsed with Boolean.parseBoolean, so any value
        // other than "true" (ignoring case) hides the button.
        String defaultFunc1ButtonVisibility = getResources().getString(
                R.string.func1_button_visibility);
        String func1ButtonVisibility = sharedPref.getString(getString(R.string.func1_button_visibility_key), defaultFunc1ButtonVisibility);

        String defaultFunc2ButtonVisibility = getResources().getString(
                R.string.func2_button_visibility);
        String func2ButtonVisibility = sharedPref.getString(getString(R.string.func2_button_visibility_key), defaultFunc2ButtonVisibility);


        String defaultDelimiterStr = getResources().getString(
                R.string.read_delimiter);
        String delimiterStr = sharedPref.getString(getString(R.string.read_delimiter_key), defaultDelimiterStr);

        // fill global variable for button mapping
        if (mButtonStringMap == null) {
            mButtonStringMap = new HashMap<String, String>();
            mButtonStringMap.put(getString(R.string.left_button_key),
                    leftButtonStr);
            mButtonStringMap.put(getString(R.string.right_button_key),
                    rightButtonStr);
            mButtonStringMap.put(getString(R.string.front_button_key),
                    frontButtonStr);
            mButtonStringMap.put(getString(R.string.back_button_key),
                    backButtonStr);
            mButtonStringMap.put(getString(R.string.stop_button_key),
                    stopButtonStr);
            mButtonStringMap.put(getString(R.string.func1_button_key),
                    func1ButtonStr);
            mButtonStringMap.put(getString(R.string.func2_button_key),
                    func2ButtonStr);
            mButtonStringMap.put(getString(R.string.func1_button_label_key),
                    func1ButtonLabelStr);
            mButtonStringMap.put(getString(R.string.func2_button_label_key),
                    func2ButtonLabelStr);
            mButtonStringMap.put(getString(R.string.func1_button_visibility_key),
                    func1ButtonVisibility);
            mButtonStringMap.put(getString(R.string.func2_button_visibility_key),
                    func2ButtonVisibility);
            mButtonStringMap.put(getResources().getString(
                            R.string.read_delimiter_key),
                    delimiterStr);
        }

    }

    /**
     * Shows a snackbar when the device has no Bluetooth adapter. Otherwise it may ask to enable
     * Bluetooth and then opens DeviceListActivity in connect or disconnect mode.
     */
    public void initializeBluetooth() {


        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Snackbar.make(findViewById(R.id.myCoordinatorLayout), R.string.bt_error_msg, Snackbar.LENGTH_SHORT).show();
        } else {
            // startActivityForResult returns at once, so the device picker below is launched in
            // the same call without waiting for the user's answer; both answers reach
            // onActivityResult separately.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }

            // If the remote service does not exist yet, pick a device to connect to.
            if (mRemoteService == null) {
                Intent serverIntent = new Intent(MainActivity.this, DeviceListActivity.class);
                serverIntent.putExtra(EXTRA_CONNECT_FLAG_KEY, CONNECT);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            }

            // If the remote service already exists, ask whether to disconnect.
            if (mRemoteService != null) {
                Intent serverIntent = new Intent(MainActivity.this, DeviceListActivity.class);
                serverIntent.putExtra(EXTRA_CONNECT_FLAG_KEY, DISCONNECT);
                startActivityForResult(serverIntent, REQUEST_DISCONNECT_DEVICE);
            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every case acts only on RESULT_OK, so a cancelled screen leaves the service and the
        // mapping as they were.
        switch (requestCode) {
            case REQUEST_ENABLE_BT: // Request Enable Bluetooth
                // A service is created as soon as the user turns Bluetooth on, unless a device
                // picked before this answer came back already made one.
                if (resultCode == RESULT_OK && mRemoteService == null) {
                    mRemoteService = new BluetoothRemoteService(this, mHandler);
                }
                break;
            case REQUEST_CONNECT_DEVICE: // Request Connect Device
                // The service is created if missing, then the picked device is handed to it; the
                // connection outcome arrives later as messages to mHandler.
                if (resultCode == RESULT_OK) {
                    if (mRemoteService == null)
                        mRemoteService = new BluetoothRemoteService(this,
                                mHandler);
                    connectDevice(data);
                }
                break;
            case REQUEST_DISCONNECT_DEVICE: // end the connection
                // Clearing the field after stop makes the next floating button tap go back to the
                // connect path.
                if (resultCode == RESULT_OK) {
                    if (mRemoteService != null) {
                        mRemoteService.stop();
                        mRemoteService = null;
                    }
                }
                break;
            case REQUEST_MAP_BUTTONS_TO_CHARS: // rebuild button mappings
                if (resultCode == RESULT_OK) {
                    mButtonStringMap.clear();
                    // get mapping from bundle
                    Bundle extras = data.getExtras();
                    // The BUTTONMAPPING key must match the extra set in onOptionsItemSelected
                    // and whatever ButtonMappingActivity returns. The returned map replaces the
                    // old one as a whole.
                    mButtonStringMap = (HashMap<String, String>) extras.getSerializable(ButtonMappingActivity.BUTTONMAPPING);

                    // save to shared prefs
                    writeToSharedPreferences();
                    // The new labels and visibility flags are applied to the function buttons only
                    // after the mapping has been saved.
                    updateExtraButtons();
                }
                break;
        }
    }

    /**
     * Writes all twelve keys back from the current map and commits synchronously; the boolean
     * result of commit is not checked. If the map lacks a key, get returns null, and putString
     * with null removes that preference, so the next read falls back to the resource default.
     */
    private void writeToSharedPreferences() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(getString(R.string.left_button_key), mButtonStringMap.get(getString(R.string.left_button_key)));
        editor.putString(getString(R.string.right_button_key), mButtonStringMap.get(getString(R.string.right_button_key)));
        editor.putString(getString(R.string.front_button_key), mButtonStringMap.get(getString(R.string.front_button_key)));
        editor.putString(getString(R.string.back_button_key), mButtonStringMap.get(getString(R.string.back_button_key)));
        editor.putString(getString(R.string.stop_button_key), mButtonStringMap.get(getString(R.string.stop_button_key)));
        editor.putString(getString(R.string.func1_button_key), mButtonStringMap.get(getString(R.string.func1_button_key)));
        editor.putString(getString(R.string.func2_button_key), mButtonStringMap.get(getString(R.string.func2_button_key)));
        editor.putString(getString(R.string.func1_button_visibility_key), mButtonStringMap.get(getString(R.string.func1_button_visibility_key)));
        editor.putString(getString(R.string.func2_button_visibility_key), mButtonStringMap.get(getString(R.string.func2_button_visibility_key)));
        editor.putString(getString(R.string.func1_button_label_key), mButtonStringMap.get(getString(R.string.func1_button_label_key)));
        editor.putString(getString(R.string.func2_button_label_key), mButtonStringMap.get(getString(R.string.func2_button_label_key)));
        editor.putString(getString(R.string.read_delimiter_key), mButtonStringMap.get(getString(R.string.read_delimiter_key)));
        editor.commit();
    }

    // prepare the buttons
    private void updateExtraButtons() {
        boolean func1Enabled = Boolean.parseBoolean(mButtonStringMap.get(getString(R.string.func1_button_visibility_key)));
        Button func1Button = (Button) findViewById(R.id.func1_button);
        func1Button.setText(mButtonStringMap.get(getString(R.string.func1_button_label_key)));
        if (func1Enabled) {
            func1Button.setVisibility(View.VISIBLE);
        } else {
            func1Button.setVisibility(View.INVISIBLE);
        }

        boolean func2Enabled = Boolean.parseBoolean(mButtonStringMap.get(getString(R.string.func2_button_visibility_key)));
        Button func2Button = (Button) findViewById(R.id.func2_button);
        func2Button.setText(mButtonStringMap.get(getString(R.string.func2_button_label_key)));
        if (func2Enabled) {
            func2Button.setVisibility(View.VISIBLE);
        } else {
            func2Button.setVisibility(View.INVISIBLE);
        }


    }

    /**
     * Loads the two mode commands that onControlRadioButtonClicked sends when the user switches
     * between manual and automatic control.
     */
    void readCommandButtons() {
        mTakeControlCommand = getResources().getString(
                R.string.remote_controlled_command_string);
        mAutomaticCommand = getResources().getString(
                R.string.auto_controlled_command_string);
    }

    /**
     * Expects mBluetoothAdapter and mRemoteService to be set already: onActivityResult creates the
     * service just before this call, and initializeBluetooth set the adapter before opening the
     * picker.
     */
    private void connectDevice(Intent data) {
        // Get the device MAC address
        String address = data.getExtras().getString(
                DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        // Get the BluetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        mRemoteService.connect(device);
    }

    /**
     * Shared by the handler for received data, sent data and connection state text; each call
     * replaces the previous text.
     */
    private void displayMessage(String message) {
        TextView messageTextView = (TextView) findViewById(R.id.message_text_view);
        messageTextView.setText(message);
    }

    // The Handler that gets information back from the BluetoothService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.MESSAGE_READ: //data received
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String readMessage = new String(readBuf, msg.arg1, msg.arg2);
                    displayMessage("Received: " + readMessage);
                    break;
                case Constants.MESSAGE_WRITE: // data sent
                    byte[] writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    String writeMessage = new String(writeBuf);

                    displayMessage("Sent: " + writeMessage);
                    break;

                case Constants.MESSAGE_SNACKBAR: // snackbar message
                    Snackbar.make(findViewById(R.id.myCoordinatorLayout), msg.getData().getString(Constants.SNACKBAR), Snackbar.LENGTH_SHORT).show();
                    break;

                case Constants.MESSAGE_STATE_CHANGE: // connection state change

                    // If arg1 is any other state, the subtitle and the message view are set to
                    // empty text.
                    String message="";
                    switch (msg.arg1) {
                        case BluetoothRemoteService.STATE_CONNECTED:
                            // The name is whatever the latest MESSAGE_DEVICE_NAME stored. It is
                            // null if the connected state arrives first.
                            message = getString(R.string.title_connected_to,
                                    mConnectedDeviceName);
                            break;
                        case BluetoothRemoteService.STATE_CONNECTING:
                            message = getString(R.string.title_connecting);
                            break;
                        case BluetoothRemoteService.STATE_NONE:
                            message = getString(R.string.title_not_connected);
                            break;
                    }
                    // The same state text goes to both the action bar subtitle and the message
                    // view.
                    setStatus(message);
                    displayMessage(message);
                    break;


                case Constants.MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(Constants.DEVICE_NAME);
                    Snackbar.make(findViewById(R.id.myCoordinatorLayout), "Connected to " + mConnectedDeviceName, Snackbar.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    // Similar to setStatus(int resId)
    private void setStatus(CharSequence subTitle) {
        final ActionBar actionBar = getSupportActionBar();
        if (null == actionBar) {
            return;
        }
        actionBar.setSubtitle(subTitle);
    }

    // set the subtitle of actionbar
    private void setStatus(int resId) {
        final ActionBar actionBar = getSupportActionBar();
        if (null == actionBar) {
            return;
        }
        actionBar.setSubtitle(resId);
    }

    /**
     * Enables or dims the command buttons only for the radio button that is now checked. The mode
     * command is sent whenever a connection is up, whatever the checked state. For example,
     * tapping "automatic" while connected disables the buttons and writes mAutomaticCommand's
     * bytes.
     */
    public void onControlRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();

        switch (view.getId()) {
            case R.id.radio_take_control:
                // Manual control enables all seven command buttons; automatic control disables
                // them.
                if (checked) {
                    enableButtons(true);
                }
                if (mRemoteService != null && mRemoteService.getState() == BluetoothRemoteService.STATE_CONNECTED) {
                    mRemoteService.write(mTakeControlCommand.getBytes());
                }
                break;
            case R.id.radio_automatic:
                if (checked) {
                    enableButtons(false);
                }
                if (mRemoteService != null && mRemoteService.getState() == BluetoothRemoteService.STATE_CONNECTED) {
                    mRemoteService.write(mAutomaticCommand.getBytes());
                }
                break;
        }
    }

    /**
     * Changes enabled state and opacity together: 1.0 when enabled and 0.5 when disabled, so
     * disabled buttons look dimmed. The function buttons are included even when updateExtraButtons
     * has hidden them.
     */
    public void enableButtons(boolean val) {

        Button leftButton = (Button) findViewById(R.id.left_button);
        Button rightButton = (Button) findViewById(R.id.right_button);
        Button frontButton = (Button) findViewById(R.id.front_button);
        Button backButton = (Button) findViewById(R.id.back_button);
        Button stopButton = (Button) findViewById(R.id.stop_button);
        Button func1Button = (Button) findViewById(R.id.func1_button);
        Button func2Button = (Button) findViewById(R.id.func2_button);

        leftButton.setEnabled(val);
        rightButton.setEnabled(val);
        frontButton.setEnabled(val);
        backButton.setEnabled(val);
        stopButton.setEnabled(val);
        func1Button.setEnabled(val);
        func2Button.setEnabled(val);

        if (val) {
            leftButton.setAlpha(1f);
            rightButton.setAlpha(1f);
            frontButton.setAlpha(1f);
            backButton.setAlpha(1f);
            stopButton.setAlpha(1f);
            func1Button.setAlpha(1f);
            func2Button.setAlpha(1f);

        } else {
            leftButton.setAlpha(0.5f);
            rightButton.setAlpha(0.5f);
            frontButton.setAlpha(0.5f);
            backButton.setAlpha(0.5f);
            stopButton.setAlpha(0.5f);
            func1Button.setAlpha(0.5f);
            func2Button.setAlpha(0.5f);
        }
    }

    /**
     * Each button id is matched to its preference key, and the mapped string is written as
     * default-charset bytes. For example, with "F" mapped to the front button, a tap sends the
     * single byte of "F". Without a connected service, nothing is sent and a "not connected"
     * snackbar is shown instead.
     */
    public void onCommandButtonClicked(View view) {
        // Send the string mapped to the clicked button, if connected
        if (mRemoteService != null && mRemoteService.getState() == BluetoothRemoteService.STATE_CONNECTED) {
            switch (view.getId()) {
                case R.id.right_button:
                    mRemoteService.write(mButtonStringMap.get(getString(R.string.right_button_key))
                            .getBytes());
                    break;
                case R.id.stop_button:
                    mRemoteService.write(mButtonStringMap.get(getString(R.string.stop_button_key))
                            .getBytes());
                    break;
                case R.id.left_button:
                    mRemoteService.write(mButtonStringMap.get(getString(R.string.left_button_key))
                            .getBytes());
                    break;
                case R.id.front_button:
                    mRemoteService.write(mButtonStringMap.get(getString(R.string.front_button_key))
                            .getBytes());
                    break;
                case R.id.back_button:
                    mRemoteService.write(mButtonStringMap.get(getString(R.string.back_button_key))
                            .getBytes());
                    break;
                case R.id.func1_button:
                    mRemoteService.write(mButtonStringMap.get(getString(R.string.func1_button_key))
                            .getBytes());
                    break;
                case R.id.func2_button:
                    mRemoteService.write(mButtonStringMap.get(getString(R.string.func2_button_key))
                            .getBytes());
                    break;
                // Ids other than the seven command buttons are ignored, even while connected.
                default:
                    break;
            }
        } else {
            Snackbar.make(findViewById(R.id.myCoordinatorLayout), R.string.not_connected, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Settings opens ButtonMappingActivity with the current map; the edited map returns in
     * onActivityResult under REQUEST_MAP_BUTTONS_TO_CHARS. Other items go to the superclass, whose
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retValue = true;



        if (item.getItemId() == R.id.action_settings) {
            // Launch the ButtonMappingActivity to edit the button mapping
            Intent serverIntent = new Intent(MainActivity.this, ButtonMappingActivity.class);
            // HashMap is Serializable, so the whole mapping can be passed as a single extra.
            serverIntent.putExtra(ButtonMappingActivity.BUTTONMAPPING, mButtonStringMap);
            startActivityForResult(serverIntent, REQUEST_MAP_BUTTONS_TO_CHARS);

        }
        else{
            retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }
}
