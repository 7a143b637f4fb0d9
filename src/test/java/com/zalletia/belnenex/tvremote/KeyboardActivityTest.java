/*
 * Tests that text committed to the keyboard screen's field reaches the box as CONTENT lines and
 * Enter as a KEYEVENT line, after which the screen finishes.
 */
package com.zalletia.belnenex.tvremote;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.belnenex.client.pdp.R;
import com.zalletia.belnenex.tvremote.widget.FadingTextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tvbox.ConnectedBox;

@RunWith(RobolectricTestRunner.class)
public class KeyboardActivityTest {
    @Rule
    public final ConnectedBox connected = new ConnectedBox();

    @Test
    public void typedTextAndEnterReachTheBox() throws Exception {
        KeyboardActivity activity = Robolectric.buildActivity(KeyboardActivity.class).setup().get();
        FadingTextView field = activity.findViewById(R.id.text_feedback_chars);
        // Commits "hello" through the field's input connection, as a soft keyboard would.
        field.onCreateInputConnection(new EditorInfo()).commitText("hello", 1);
        // One commit must produce two CONTENT lines for "hello", one with "1 0" and one with "0
        // 0".
        assertNotNull(connected.box.await(connected.box.controlPort + " CONTENT 1 0 hello", 3000));
        assertNotNull(connected.box.await(connected.box.controlPort + " CONTENT 0 0 hello", 3000));
        // onKeyUp is called directly with Enter, which must reach the box and close the screen.
        activity.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertNotNull(connected.box.await(connected.box.controlPort + " KEYEVENT " + KeyEvent.KEYCODE_ENTER, 3000));
        assertTrue(activity.isFinishing());
    }
}
