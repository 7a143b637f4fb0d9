/*
 * A portrait screen with no title bar that forwards typed text, some key presses and touchpad
 * gestures to the remote device through a RemoteControlClient. A TextWatcher records the text
 * length before each edit and then sends that length with the whole new text. The view's
 * interceptor sends intercepted text with a leading 0 and closes the screen on Back. The static
 * instance is set in onCreate and cleared in finish.
 */
package com.zalletia.belnenex.tvremote;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.widget.FadingTextView;
import com.belnenex.client.pdp.R;

import belnenex.remote2.RemoteControlClient;
import belnenex.remote2.TextViewBinder;

public final class KeyboardActivity extends Activity
{
	public static KeyboardActivity instance;
	private ContextApp app;

	private ImageView touchPad;
	private FadingTextView feedbackText;
	private RemoteControlClient keyboardSender = null;
	private final TextViewBinder textViewBinder = new TextViewBinder(this);

	public KeyboardActivity()
	{
	}

	@Override
	public void finish()
	{
		instance = null;
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.keyboard);

		instance = this;
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		app = (ContextApp)this.getApplication();
		keyboardSender = new RemoteControlClient(app);
		keyboardSender.setScale(2.0F, 2.0F);
		touchPad = (ImageView)this.findViewById(R.id.touchPad);
		
		feedbackText = (FadingTextView)this.findViewById(R.id.text_feedback_chars);
		feedbackText.requestFocus();
		feedbackText.setInterceptor(new FadingTextView.InputInterceptor() {
			
			@Override
			public boolean interceptKey(int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
					KeyboardActivity.this.finish();
				}
				return false;
			}

			@Override
			public boolean interceptText(CharSequence text) {
				// Sent with second argument 1 and a 0 prefix; the text hi, for example, becomes 0
				// hi.
				keyboardSender.sendContent("0 " + text.toString(), 1);
				return false;
			}
		});
		feedbackText.addTextChangedListener(new TextWatcher() {

			int previousLength = 0;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Recorded before the edit so that afterTextChanged can report the old length;
				// typing c after ab sends 2 abc with second argument 0.
				previousLength = s.length();
			}

			@Override
			public void afterTextChanged(Editable s) {
				keyboardSender.sendContent(previousLength + " " + s.toString(), 0);
			}
		});

		textViewBinder.setTargetView(feedbackText);
		// The listener is built from touchPad and keyboardSender; the activity keeps no reference
		// to it.
		@SuppressWarnings("unused")
		RemoteTouchListener touchListener = new RemoteTouchListener(false, touchPad, keyboardSender);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Enter is sent to the remote and closes the keyboard; Back only closes it.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			keyboardSender.sendKeyEvent(keyCode);
			finish();
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		// Delete is forwarded only when the box is already empty, since deleting local text
		// reaches the remote through the TextWatcher.
		if (keyCode == KeyEvent.KEYCODE_DEL && feedbackText.getText().length() <= 0) {
			keyboardSender.sendKeyEvent(keyCode);
		}

		// Every key-up is reported as handled.
		return true;
	}
}
