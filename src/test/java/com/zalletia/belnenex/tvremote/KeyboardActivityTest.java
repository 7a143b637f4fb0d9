package com.zalletia.belnenex.tvremote;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.belnenex.client.pdp.R;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.widget.FadingTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Socket;

import tvbox.TvBox;

@RunWith(RobolectricTestRunner.class)
public class KeyboardActivityTest {
    private TvBox box;
    private ContextApp app;

    @Before
    public void connect() throws Exception {
        ContextApp.selectedPaths.clear();
        box = new TvBox();
        box.controlPort = 0;
        box.transferPort = 0;
        box.start();
        app = (ContextApp) RuntimeEnvironment.getApplication();
        app.setConnection(new Socket("127.0.0.1", box.controlPort), "127.0.0.1", box.controlPort, false);
    }

    @After
    public void disconnect() {
        app.setConnection(null, null, 0, false);
        box.stop();
    }

    @Test
    public void typedTextAndEnterReachTheBox() throws Exception {
        KeyboardActivity activity = Robolectric.buildActivity(KeyboardActivity.class).setup().get();
        FadingTextView field = (FadingTextView) activity.findViewById(R.id.text_feedback_chars);
        field.onCreateInputConnection(new EditorInfo()).commitText("hello", 1);
        assertNotNull(box.await(box.controlPort + " CONTENT 1 0 hello", 3000));
        assertNotNull(box.await(box.controlPort + " CONTENT 0 0 hello", 3000));
        activity.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertNotNull(box.await(box.controlPort + " KEYEVENT 66", 3000));
        assertTrue(activity.isFinishing());
    }
}
