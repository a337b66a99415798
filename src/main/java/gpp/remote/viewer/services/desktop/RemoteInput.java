package gpp.remote.viewer.services.desktop;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputConnection;

import gpp.remote.viewer.core.sessions.HostSession;
import gpp.remote.viewer.utils.WinKeyCodes;

/**
 * Input connection that sends soft keyboard text and keys to the host as Windows key codes or
 * characters.
 */
public class RemoteInput extends BaseInputConnection implements InputConnection {

    private HostSession mHostSession;

    public RemoteInput(View targetView, boolean fullEditor, HostSession hostSession) {
        super(targetView, fullEditor);
        mHostSession = hostSession;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {

        // Characters are sent in order. Spaces and newlines go as key presses, and everything else
        // goes as a character.
        for(int i=0; i<text.length(); i++)
            if(text.charAt(i) == ' '){
                mHostSession.sendKeyDown(WinKeyCodes.VK_SPACE);
                mHostSession.sendKeyUp(WinKeyCodes.VK_SPACE);
            } else if(text.charAt(i) == '\n'){
                mHostSession.sendKeyDown(WinKeyCodes.VK_ENTER);
                mHostSession.sendKeyUp(WinKeyCodes.VK_ENTER);
            } else
                mHostSession.sendKeyboardChar(text.charAt(i));

        // The base class also commits the text to the target view.
        return super.commitText(text, newCursorPosition);
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {

        return super.setComposingText(text, newCursorPosition);
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {

        // A single backspace becomes a DEL key press. Any other deletion is handled only by the
        // base class. sendKeyEvent answers false for a key sent to the host, so the up event is
        // sent with & rather than &&, which would skip it.
        if (beforeLength == 1 && afterLength == 0)
            return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) &
                    sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));

        return super.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {

        // Only a result above 0 counts as a mapped key. Unmapped keys send their Unicode character
        // on key down only, and all of them then reach the base class.
        int winKeyCode = WinKeyCodes.getWinKeyCode(event.getKeyCode());

        // Keys with a Windows key code are sent to the host and not passed on locally
        if(winKeyCode>0) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                mHostSession.sendKeyDown(winKeyCode);
                return false;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                mHostSession.sendKeyUp(winKeyCode);
                return false;
            }
        } else
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                mHostSession.sendKeyboardChar((char)event.getUnicodeChar());

        return super.sendKeyEvent(event);
    }

}
