/*
 * An EditText that offers keys and committed text to an interceptor first. onKeyPreIme covers keys
 * before the IME sees them. A wrapper around the IME's InputConnection covers the text and key
 * events the soft keyboard sends. With no interceptor set, or when it returns false, the field
 * behaves as a plain EditText.
 */
package com.zalletia.belnenex.tvremote.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * The text field whose input goes to the TV. The interceptor sees keys and text the IME commits
 * before the field does; returning true consumes them.
 */
public class FadingTextView extends EditText {

    public interface InputInterceptor {
        boolean interceptKey(int keyCode, KeyEvent event);

        boolean interceptText(CharSequence text);
    }

    private InputInterceptor interceptor;

    public FadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptor(InputInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // This runs before the IME acts on the key, so the interceptor can take keys such as back
        // while the keyboard is up.
        if (interceptor != null && interceptor.interceptKey(keyCode, event)) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection target = super.onCreateInputConnection(outAttrs);
        // A field that takes no input gets no connection, and there is nothing to wrap.
        if (target == null) {
            return null;
        }
        return new InputConnectionWrapper(target, true) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                // Returning true tells the IME the commit succeeded even though the field never
                // receives the text.
                if (interceptor != null && interceptor.interceptText(text)) {
                    return true;
                }
                return super.commitText(text, newCursorPosition);
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                // Soft-keyboard keys such as delete arrive here rather than in onKeyPreIme, so the
                // interceptor is asked again on this path.
                if (interceptor != null && interceptor.interceptKey(event.getKeyCode(), event)) {
                    return true;
                }
                return super.sendKeyEvent(event);
            }
        };
    }
}
