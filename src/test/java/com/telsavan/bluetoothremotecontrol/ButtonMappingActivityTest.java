/*
 * Checks the button mapping screen through Robolectric by handing it a partly filled mapping,
 * editing its fields and reading back the serialized map it returns. One test checks how submit
 * trims and defaults each value, and the other checks that the defaults button refills every field
 * and leaves the screen open.
 */
package com.telsavan.bluetoothremotecontrol;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ButtonMappingActivityTest {

    private ButtonMappingActivity activity;

    @Before
    public void setUp() {
        // Only some keys are supplied, so the remaining fields show whatever the screen uses when
        // a key is absent.
        HashMap<String, String> mapping = new HashMap<>();
        mapping.put("left_button", "x");
        mapping.put("right_button", "y");
        mapping.put("func1_button_label", "Horn");
        mapping.put("func1_button_visibility", "false");
        mapping.put("func2_button_visibility", "true");
        mapping.put("read_delimiter", ";");
        // The HashMap is passed as a Serializable extra, and the result is read back the same way.
        Intent intent = new Intent().putExtra(ButtonMappingActivity.BUTTONMAPPING, mapping);
        // setup runs the whole create-to-resume sequence, so the fields are already filled from
        // the mapping when the asserts run.
        activity = Robolectric.buildActivity(ButtonMappingActivity.class, intent).setup().get();
    }

    @Test
    public void submitKeepsTheFirstCharacterOfEachFieldOrItsDefault() {
        assertEquals("x", text(R.id.left_button_edit_text));
        assertEquals("Horn", text(R.id.func1_button_label_edit_text));
        assertEquals(";", text(R.id.read_delimiter_edit_text));

        // Each edit covers one case: a command field with two characters, an emptied command
        // field, a label with spaces, and an emptied delimiter.
        edit(R.id.left_button_edit_text).setText("ab");
        edit(R.id.right_button_edit_text).setText("");
        edit(R.id.func1_button_label_edit_text).setText("Two words");
        edit(R.id.read_delimiter_edit_text).setText("");
        ((CheckBox) activity.findViewById(R.id.func1_checkBox)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.func2_checkBox)).setChecked(false);
        activity.findViewById(R.id.submit_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        HashMap<?, ?> result = (HashMap<?, ?>) shadowOf(activity).getResultIntent()
                .getSerializableExtra(ButtonMappingActivity.BUTTONMAPPING);
        // "ab" becomes "a", because a command field keeps only its first character.
        assertEquals("a", result.get("left_button"));
        // An emptied right button falls back to its default, "R".
        assertEquals("R", result.get("right_button"));
        // Labels are exempt from the one-character rule, so "Two words" comes back whole.
        assertEquals("Two words", result.get("func1_button_label"));
        assertEquals("true", result.get("func1_button_visibility"));
        assertEquals("false", result.get("func2_button_visibility"));
        // An emptied delimiter falls back to "#".
        assertEquals("#", result.get("read_delimiter"));
        // 12 entries: seven command keys, two labels, two visibility flags and the delimiter.
        assertEquals(12, result.size());
    }

    @Test
    public void defaultsButtonResetsEveryField() {
        // Clicks defaults without submitting, so only the on-screen fields change.
        activity.findViewById(R.id.defaults_button).performClick();
        assertEquals("L", text(R.id.left_button_edit_text));
        assertEquals("R", text(R.id.right_button_edit_text));
        assertEquals("F", text(R.id.front_button_edit_text));
        assertEquals("B", text(R.id.back_button_edit_text));
        assertEquals("S", text(R.id.stop_button_edit_text));
        assertEquals("1", text(R.id.func1_button_edit_text));
        assertEquals("2", text(R.id.func2_button_edit_text));
        assertEquals("Func 1", text(R.id.func1_button_label_edit_text));
        assertEquals("Func 2", text(R.id.func2_button_label_edit_text));
        assertEquals("#", text(R.id.read_delimiter_edit_text));
        assertTrue(((CheckBox) activity.findViewById(R.id.func1_checkBox)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.func2_checkBox)).isChecked());
        // Resetting to defaults must not end the screen; only submit returns a result.
        assertFalse(activity.isFinishing());
    }

    private EditText edit(int id) {
        return (EditText) activity.findViewById(id);
    }

    private String text(int id) {
        return edit(id).getText().toString();
    }
}
