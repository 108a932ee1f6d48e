/*
 * Lets the user edit the character each remote-control button sends, the labels and visibility of
 * the two function buttons, and the read delimiter, all held in one HashMap from string keys to
 * string values. The map arrives in the launching Intent under BUTTONMAPPING and is shown in the
 * form by updateView. On submit, updateKeyMapping rebuilds the map from the form and it is
 * returned as the activity result. The defaults button refills the map from string resources and
 * redraws the form, but the caller only receives the map when submit is pressed.
 */
package com.telsavan.bluetoothremotecontrol;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.HashMap;

/**
 * Activity to allow user to map button characters.
 */
public class ButtonMappingActivity extends AppCompatActivity {

    /**
     * The same extra key is used to receive the current mapping and to return the edited one, so
     * the caller must write and read the map under this exact name.
     */
    public static final String BUTTONMAPPING = "button_mapping";

    /**
     * Button and delimiter values are single characters, labels are free text, and visibility
     * values are the text "true" or "false". It is assigned in initializeKeyMapping, and again in
     * initializeDefaultKeyMapping only if it is still null; otherwise it is changed in place.
     */
    private HashMap<String, String> mButtonStringMap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_button_mapping);

        // This must run after setContentView, because updateView looks up the form's views and
        // finds none before the layout is set.
        initializeKeyMapping();

        Button submitButton = (Button) findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The form is read into the map before the map is attached, so the result holds
                // what is on screen rather than what was first loaded.
                updateKeyMapping();

                Intent intent = new Intent();
                intent.putExtra(BUTTONMAPPING, mButtonStringMap);
                // Only this path sets a result; leaving with Back gives the caller RESULT_CANCELED
                // and no data.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        Button defaultsButton = (Button) findViewById(R.id.defaults_button);
        defaultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only resets the map and the form; nothing reaches the caller until submit
                // reads the refreshed fields back.
                initializeDefaultKeyMapping();
            }
        });

    }

    private void initializeKeyMapping() {
        // Precondition: the launching Intent carries extras holding a HashMap of String to String
        // under BUTTONMAPPING; the cast is unchecked, so the value type is not verified here.
        mButtonStringMap = (HashMap<String,String>) getIntent().getExtras().getSerializable(BUTTONMAPPING);

        updateView();
    }

    private void initializeDefaultKeyMapping() {

        // Clearing keeps the same map object and drops any keys other than the twelve written
        // below.
        if (mButtonStringMap != null) {
            mButtonStringMap.clear();
        } else {
            mButtonStringMap = new HashMap<>();
        }

        // Keys and values both come from string resources, so these key names must match the ones
        // updateView, updateKeyMapping and the caller use.
        mButtonStringMap.put(getString(R.string.left_button_key),
                getResources().getString(R.string.left_button_string_default));
        mButtonStringMap.put(getString(R.string.right_button_key),
                getResources().getString(R.string.right_button_string_default));
        mButtonStringMap.put(getString(R.string.front_button_key),
                getResources().getString(R.string.front_button_string_default));
        mButtonStringMap.put(getString(R.string.back_button_key),
                getResources().getString(R.string.back_button_string_default));
        mButtonStringMap.put(getString(R.string.stop_button_key),
                getResources().getString(R.string.stop_button_string_default));
        mButtonStringMap.put(getString(R.string.func1_button_key),
                getResources().getString(R.string.func1_button_string_default));
        mButtonStringMap.put(getString(R.string.func2_button_key),
                getResources().getString(R.string.func2_button_string_default));
        // Visibility defaults are stored as text so that updateView can turn them into checkbox
        // states with Boolean.parseBoolean.
        mButtonStringMap.put(getString(R.string.func1_button_visibility_key),
                getResources().getString(R.string.func1_button_visibility));
        mButtonStringMap.put(getString(R.string.func2_button_visibility_key),
                getResources().getString(R.string.func2_button_visibility));
        mButtonStringMap.put(getString(R.string.func1_button_label_key),
                getResources().getString(R.string.func1_button_label));
        mButtonStringMap.put(getString(R.string.func2_button_label_key),
                getResources().getString(R.string.func2_button_label));
        mButtonStringMap.put(getString(R.string.read_delimiter_key),
                getResources().getString(R.string.read_delimiter));


        // The form is redrawn to match the defaults; without this, submit would read back the old
        // field contents and undo the reset.
        updateView();

    }

    /**
     * Copies each map value into its field. A missing key sets empty text, and any visibility
     * value other than "true" (case ignored), including null, leaves its checkbox unchecked.
     */
    private void updateView() {
        EditText leftButtonText = (EditText) findViewById(R.id.left_button_edit_text);
        leftButtonText.setText(mButtonStringMap.get(getString(R.string.left_button_key)));

        EditText rightButtonText = (EditText) findViewById(R.id.right_button_edit_text);
        rightButtonText.setText(mButtonStringMap.get(getString(R.string.right_button_key)));

        EditText frontButtonText = (EditText) findViewById(R.id.front_button_edit_text);
        frontButtonText.setText(mButtonStringMap.get(getString(R.string.front_button_key)));

        EditText backButtonText = (EditText) findViewById(R.id.back_button_edit_text);
        backButtonText.setText(mButtonStringMap.get(getString(R.string.back_button_key)));

        EditText stopButtonText = (EditText) findViewById(R.id.stop_button_edit_text);
        stopButtonText.setText(mButtonStringMap.get(getString(R.string.stop_button_key)));

        EditText func1ButtonText = (EditText) findViewById(R.id.func1_button_edit_text);
        func1ButtonText.setText(mButtonStringMap.get(getString(R.string.func1_button_key)));

        EditText func2ButtonText = (EditText) findViewById(R.id.func2_button_edit_text);
        func2ButtonText.setText(mButtonStringMap.get(getString(R.string.func2_button_key)));

        CheckBox func1DisplayCB = (CheckBox) findViewById(R.id.func1_checkBox);
        func1DisplayCB.setChecked(Boolean.parseBoolean(mButtonStringMap.get(
                getString(R.string.func1_button_visibility_key))));

        CheckBox func2DisplayCB = (CheckBox) findViewById(R.id.func2_checkBox);
        func2DisplayCB.setChecked(Boolean.parseBoolean(mButtonStringMap.get(
                getString(R.string.func2_button_visibility_key))));

        EditText func1ButtonLabelText = (EditText) findViewById(R.id.func1_button_label_edit_text);
        func1ButtonLabelText.setText(mButtonStringMap.get(getString(R.string.func1_button_label_key)));

        EditText func2ButtonLabelText = (EditText) findViewById(R.id.func2_button_label_edit_text);
        func2ButtonLabelText.setText(mButtonStringMap.get(getString(R.string.func2_button_label_key)));

        EditText delimiterText = (EditText) findViewById(R.id.read_delimiter_edit_text);
        delimiterText.setText(mButtonStringMap.get(getString(R.string.read_delimiter_key)));
    }

    /**
     * Rebuilds the map from the form. Each button field keeps only its first character and falls
     * back to its resource default when empty: typing "wasd" for left stores "w", and clearing the
     * field stores left_button_string_default. Labels are stored whole, even when empty.
     */
    private void updateKeyMapping() {

        String leftButtonChar;
        EditText leftButtonText = (EditText) findViewById(R.id.left_button_edit_text);
        String leftButtonTextStr = leftButtonText.getText().toString();
        if (leftButtonTextStr.length() > 0) {
            leftButtonChar = leftButtonTextStr.substring(0, 1);
        } else {
            leftButtonChar = getResources().getString(R.string.left_button_string_default);
        }

        String rightButtonChar;
        EditText rightButtonText = (EditText) findViewById(R.id.right_button_edit_text);
        String rightButtonTextStr = rightButtonText.getText().toString();
        if (rightButtonTextStr.length() > 0) {
            rightButtonChar = rightButtonTextStr.substring(0, 1);
        } else {
            rightButtonChar = getResources().getString(R.string.right_button_string_default);
        }

        String frontButtonChar;
        EditText frontButtonText = (EditText) findViewById(R.id.front_button_edit_text);
        String frontButtonTextStr = frontButtonText.getText().toString();
        if (frontButtonTextStr.length() > 0) {
            frontButtonChar = frontButtonTextStr.substring(0, 1);
        } else {
            frontButtonChar = getResources().getString(R.string.front_button_string_default);
        }

        String backButtonChar;
        EditText backButtonText = (EditText) findViewById(R.id.back_button_edit_text);
        String backButtonTextStr = backButtonText.getText().toString();
        if (backButtonTextStr.length() > 0) {
            backButtonChar = backButtonTextStr.substring(0, 1);
        } else {
            backButtonChar = getResources().getString(R.string.back_button_string_default);
        }

        String stopButtonChar;
        EditText stopButtonText = (EditText) findViewById(R.id.stop_button_edit_text);
        String stopButtonTextStr = stopButtonText.getText().toString();
        if (stopButtonTextStr.length() > 0) {
            stopButtonChar = stopButtonTextStr.substring(0, 1);
        } else {
            stopButtonChar = getResources().getString(R.string.stop_button_string_default);
        }

        String func1ButtonChar;
        EditText func1ButtonText = (EditText) findViewById(R.id.func1_button_edit_text);
        String func1ButtonTextStr = func1ButtonText.getText().toString();
        if (func1ButtonTextStr.length() > 0) {
            func1ButtonChar = func1ButtonTextStr.substring(0, 1);
        } else {
            func1ButtonChar = getResources().getString(R.string.func1_button_string_default);
        }

        String func2ButtonChar;
        EditText func2ButtonText = (EditText) findViewById(R.id.func2_button_edit_text);
        String func2ButtonTextStr = func2ButtonText.getText().toString();
        if (func2ButtonTextStr.length() > 0) {
            func2ButtonChar = func2ButtonTextStr.substring(0, 1);
        } else {
            func2ButtonChar = getResources().getString(R.string.func2_button_string_default);
        }

        EditText func1ButtonLabelText = (EditText) findViewById(R.id.func1_button_label_edit_text);
        String func1ButtonLabelStr = func1ButtonLabelText.getText().toString();

        EditText func2ButtonLabelText = (EditText) findViewById(R.id.func2_button_label_edit_text);
        String func2ButtonLabelStr = func2ButtonLabelText.getText().toString();

        // Checkbox states are read as booleans and turned into text only when stored, which is the
        // form updateView parses back.
        CheckBox func1DisplayCB = (CheckBox) findViewById(R.id.func1_checkBox);
        boolean func1Checked = func1DisplayCB.isChecked();

        CheckBox func2DisplayCB = (CheckBox) findViewById(R.id.func2_checkBox);
        boolean func2Checked = func2DisplayCB.isChecked();

        // The delimiter follows the same first-character rule, with read_delimiter as its
        // fallback.
        String delimiterChar;
        EditText delimiterText = (EditText) findViewById(R.id.read_delimiter_edit_text);
        String delimiterTextStr = delimiterText.getText().toString();
        if (delimiterTextStr.length() > 0) {
            delimiterChar = delimiterTextStr.substring(0, 1);
        } else {
            delimiterChar = getResources().getString(R.string.read_delimiter);
        }

        // Every field is read before the map is cleared, so the map is emptied only once all new
        // values are ready; clearing also removes keys other than the twelve written below.
        mButtonStringMap.clear();

        mButtonStringMap.put(getString(R.string.left_button_key), leftButtonChar);
        mButtonStringMap.put(getString(R.string.right_button_key), rightButtonChar);
        mButtonStringMap.put(getString(R.string.front_button_key), frontButtonChar);
        mButtonStringMap.put(getString(R.string.back_button_key), backButtonChar);
        mButtonStringMap.put(getString(R.string.stop_button_key), stopButtonChar);
        mButtonStringMap.put(getString(R.string.func1_button_key), func1ButtonChar);
        mButtonStringMap.put(getString(R.string.func2_button_key), func2ButtonChar);
        mButtonStringMap.put(getString(R.string.func1_button_label_key), func1ButtonLabelStr);
        mButtonStringMap.put(getString(R.string.func2_button_label_key), func2ButtonLabelStr);
        mButtonStringMap.put(getString(R.string.func1_button_visibility_key),
                Boolean.toString(func1Checked));
        mButtonStringMap.put(getString(R.string.func2_button_visibility_key),
                Boolean.toString(func2Checked));
        mButtonStringMap.put(getString(R.string.read_delimiter_key),
                delimiterChar);

    }

}
