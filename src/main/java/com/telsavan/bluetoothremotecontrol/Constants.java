/*
 * Integer codes 1 to 5 identify kinds of message, and the two strings name the keys under which a
 * device name and snackbar text are carried.
 */
package com.telsavan.bluetoothremotecontrol;

/**
 * Message types and message data keys.
 */
public class Constants {
    public static final int MESSAGE_READ = 1;
    public static final int MESSAGE_WRITE = 2;
    public static final int MESSAGE_SNACKBAR = 3;
    public static final int MESSAGE_STATE_CHANGE = 4;
    public static final int MESSAGE_DEVICE_NAME = 5;

    public static final String DEVICE_NAME = "device_name";
    public static final String SNACKBAR = "snackbar";
}
