/*
 * Drives MainActivity through Robolectric, which queues the activities it starts for result. Each
 * test pops those intents itself, builds the child activity, and sends the child's result back
 * with receiveResult. Connecting and reading happen on the service's own thread, which posts to
 * the main looper, so await alternates between sleeping and idling that looper until the expected
 * text appears in messages. messages is filled by a watcher on the message line, so tests can
 * compare the whole sequence of status texts.
 */
package com.telsavan.bluetoothremotecontrol;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the main screen as a user does. Robolectric's Bluetooth shadows stand in for the radio: two
 * paired devices, and one RFCOMM socket whose input the test feeds and whose output it reads.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The seven buttons whose enabled state and alpha the mode radio buttons switch.
     */
    private static final int[] CONTROLS = {R.id.left_button, R.id.right_button, R.id.front_button,
            R.id.back_button, R.id.stop_button, R.id.func1_button, R.id.func2_button};

    private BluetoothAdapter adapter;
    private BluetoothSocket socket;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /** Every text the message line showed, in order. */
    private final List<String> messages = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A LinkedHashSet keeps insertion order, so "Robot" is the second bonded device, and
        // pickDevice taps position 1.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(
                device("66:77:88:99:AA:BB", "Other"), device("00:11:22:33:44:55", "Robot"))));
        socket = adapter.getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.randomUUID());

        // The adapter is set up before the activity is built, because the activity reads Bluetooth
        // state as it starts and as buttons are clicked.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((TextView) activity.findViewById(R.id.message_text_view)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Records the text after every change, so repeated or intermediate states are kept
                // in order.
                messages.add(s.toString());
            }
        });
    }

    @After
    public void tearDown() throws IOException {
        // Some tests destroy the activity themselves, and this check keeps it from being destroyed
        // a second time.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
        // ends the service's read, so that no thread outlives the test
        shadowOf(socket).getInputStreamFeeder().close();
    }

    @Test
    public void startShowsFunctionButtonsFromSavedMappingEachFallingBackToItsDefault() {
        assertNotNull(activity.getSupportActionBar());
        assertFunctionButton(activity, R.id.func1_button, View.VISIBLE, "Func 1");
        // Without saved preferences, func1 is shown and func2 is INVISIBLE, which keeps its space
        // in the layout.
        assertFunctionButton(activity, R.id.func2_button, View.INVISIBLE, "Func 2");

        // commit writes synchronously, so the restarted activity reads these values; the func1
        // label is not saved and stays "Func 1".
        activity.getPreferences(Context.MODE_PRIVATE).edit()
                .putString(activity.getString(R.string.func1_button_visibility_key), "false")
                .putString(activity.getString(R.string.func2_button_visibility_key), "true")
                .putString(activity.getString(R.string.func2_button_label_key), "Horn")
                .commit();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFunctionButton(restarted, R.id.func1_button, View.INVISIBLE, "Func 1");
        assertFunctionButton(restarted, R.id.func2_button, View.VISIBLE, "Horn");
    }

    @Test
    public void fabWithoutBluetoothShowsError() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        activity.findViewById(R.id.fab).performClick();
        assertEquals(activity.getString(R.string.bt_error_msg), snackbar());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void fabWithBluetoothOffAsksToEnableItAndOkCreatesTheService() {
        // With Bluetooth off, two start requests are queued in order: the device list and then the
        // enable request.
        shadowOf(adapter).setEnabled(false);
        activity.findViewById(R.id.fab).performClick();
        // the device list is started at once, beside the request to enable Bluetooth
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult().intent.getComponent());
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // No service exists until the enable request comes back with RESULT_OK.
        assertNull(activity.mRemoteService);

        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        assertNotNull(activity.mRemoteService);
    }

    @Test
    public void pickingAPairedDeviceConnectsAndShowsTheStatus() throws Exception {
        connect();
        // The device name message is handled before the connected state, so the status text
        // already contains "Robot".
        assertEquals(Arrays.asList("connecting", "connected to Robot"), messages);
        assertEquals("connected to Robot", activity.getSupportActionBar().getSubtitle());
        assertEquals("Connected to Robot", snackbar());
    }

    @Test
    public void disconnectStopsTheServiceOnlyWhenConfirmed() throws Exception {
        connect();
        ActivityController<DeviceListActivity> confirm = openDeviceList(MainActivity.DISCONNECT);
        // Backing out gives RESULT_CANCELED, and delivering that result must leave the connection
        // up.
        confirm.get().onBackPressed();
        returnResult(confirm.get());
        assertEquals(BluetoothRemoteService.STATE_CONNECTED, activity.mRemoteService.getState());

        confirm = openDeviceList(MainActivity.DISCONNECT);
        confirm.get().findViewById(R.id.disconnect_button).performClick();
        returnResult(confirm.get());
        assertNull(activity.mRemoteService);
        // The service's stop posts STATE_NONE through the handler, so the text only changes once
        // the looper runs.
        await("not connected");
    }

    @Test
    public void closingTheAppStopsTheService() throws Exception {
        connect();
        BluetoothRemoteService service = activity.mRemoteService;
        controller.pause().stop().destroy();
        // getState is read directly and needs no looper, because stop sets the state synchronously
        // during destroy.
        assertEquals(BluetoothRemoteService.STATE_NONE, service.getState());
    }

    @Test
    public void commandButtonSendsItsMappedCharacter() throws Exception {
        activity.findViewById(R.id.left_button).performClick();
        // Before any connection the click only produces a snackbar, and nothing is written.
        assertEquals(activity.getString(R.string.not_connected), snackbar());

        connect();
        activity.findViewById(R.id.left_button).performClick();
        assertEquals("L", sent());
        // Waits for the write report that the handler turns into "Sent: L".
        await("Sent: L");
    }

    @Test
    public void modeButtonsDimTheControlsAndSendTheirCommandWhileConnected() throws Exception {
        // This click happens while disconnected, so the service's write returns early and "A"
        // never reaches the socket; that is why the sink later holds only "M".
        activity.findViewById(R.id.radio_automatic).performClick();
        for (int id : CONTROLS) {
            assertFalse(activity.findViewById(id).isEnabled());
            assertEquals(0.5f, activity.findViewById(id).getAlpha(), 0f);
        }

        connect();
        activity.findViewById(R.id.radio_take_control).performClick();
        for (int id : CONTROLS) {
            assertTrue(activity.findViewById(id).isEnabled());
            assertEquals(1f, activity.findViewById(id).getAlpha(), 0f);
        }
        assertEquals("M", sent());
        activity.findViewById(R.id.radio_automatic).performClick();
        assertEquals("A", sent());
    }

    @Test
    public void receivedTextShowsOneMessagePerDelimiter() throws Exception {
        connect();
        // "ab#cd#e" yields "ab" and "cd", and "e" stays buffered until "f#" completes it as "ef".
        feed("ab#cd#e");
        await("Received: cd");
        feed("f#");
        await("Received: ef");
        // subList(2, ...) skips "connecting" and "connected to Robot".
        assertEquals(Arrays.asList("Received: ab", "Received: cd", "Received: ef"),
                messages.subList(2, messages.size()));
    }

    @Test
    public void receiveSplitsAtTheSavedDelimiter() throws Exception {
        // Saved before connecting, because the service reads the delimiter when it connects; with
        // ";" the "#" becomes ordinary data.
        activity.getPreferences(Context.MODE_PRIVATE).edit()
                .putString(activity.getString(R.string.read_delimiter_key), ";").commit();
        connect();
        feed("ab#cd;");
        await("Received: ab#cd");
    }

    @Test
    public void failedConnectionShowsSnackbarAndNotConnected() throws Exception {
        socket.close(); // the shadow socket's connect throws once it is closed
        pickDevice();
        await("not connected");
        assertEquals(activity.getString(R.string.connection_failed), snackbar());
    }

    @Test
    public void lostConnectionShowsSnackbarAndNotConnected() throws Exception {
        connect();
        // Ending the feed makes the service's read reach end of stream, and that is reported as a
        // lost connection.
        shadowOf(socket).getInputStreamFeeder().close();
        await("not connected");
        assertEquals(activity.getString(R.string.connection_lost), snackbar());
    }

    @Test
    public void settingsMenuEditsTheMappingWhichIsSavedForTheNextStart() {
        // Opens the mapping screen for result with the current mapping in the intent.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ButtonMappingActivity mapping = Robolectric.buildActivity(ButtonMappingActivity.class,
                parcelled(request)).setup().get();
        assertEquals("Func 2", ((EditText) mapping.findViewById(R.id.func2_button_label_edit_text))
                .getText().toString());
        ((EditText) mapping.findViewById(R.id.func2_button_label_edit_text)).setText("Lights");
        ((CheckBox) mapping.findViewById(R.id.func2_checkBox)).setChecked(true);
        mapping.findViewById(R.id.submit_button).performClick();
        // The returned intent is parcelled as well, so the activity only sees what survives
        // serialization.
        shadowOf(activity).receiveResult(request, shadowOf(mapping).getResultCode(),
                parcelled(shadowOf(mapping).getResultIntent()));
        assertFunctionButton(activity, R.id.func2_button, View.VISIBLE, "Lights");

        // A fresh instance proves that the submitted mapping was saved to preferences as well as
        // applied.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFunctionButton(restarted, R.id.func2_button, View.VISIBLE, "Lights");
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private static void assertFunctionButton(Activity activity, int id, int visibility, String label) {
        TextView button = (TextView) activity.findViewById(id);
        assertEquals(visibility, button.getVisibility());
        assertEquals(label, button.getText().toString());
    }

    /** The fab, then "Robot" picked in the device list. */
    private void pickDevice() {
        ActivityController<DeviceListActivity> list = openDeviceList(MainActivity.CONNECT);
        ListView devices = (ListView) list.get().findViewById(R.id.paired_devices);
        assertEquals(2, devices.getCount());
        // Position 1 is "Robot", by the order set up in setUp.
        devices.performItemClick(null, 1, 1);
        returnResult(list.get());
    }

    private void connect() throws InterruptedException {
        pickDevice();
        await("connected to Robot");
    }

    private ActivityController<DeviceListActivity> openDeviceList(String flag) {
        activity.findViewById(R.id.fab).performClick();
        // peek leaves the request queued; returnResult pops it later to pair it with the child's
        // result.
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(flag, intent.getStringExtra(MainActivity.EXTRA_CONNECT_FLAG_KEY));
        return Robolectric.buildActivity(DeviceListActivity.class, intent).setup();
    }

    private void returnResult(Activity child) {
        // Popping here keeps the queue in step, so the next fab click's request is the next one
        // taken.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    /** Android hands each intent to the other activity as a parcelled copy. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start so the copy reads what was just written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private void feed(String text) throws IOException {
        shadowOf(socket).getInputStreamFeeder().write(text.getBytes());
        // Flushes so the bytes reach the service's blocked read.
        shadowOf(socket).getInputStreamFeeder().flush();
    }

    private String sent() throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // available covers everything written since the last call, so each call drains the sink
        // and returns only new bytes.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    /** Lets the service's thread work and its messages reach the screen. */
    private void await(String message) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds, each running whatever the service thread has
        // posted to the main looper.
        for (int i = 0; i < 500 && !messages.contains(message); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On failure, the assertion message lists every text seen.
        assertTrue(messages.toString(), messages.contains(message));
    }

    private String snackbar() {
        // Runs pending main-thread work so a just-requested snackbar is in the view tree.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        // null when no snackbar is showing.
        return text == null ? null : text.getText().toString();
    }
}
