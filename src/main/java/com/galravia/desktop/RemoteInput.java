package com.galravia.desktop;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputConnection;

import com.galravia.core.HostSession;
import com.galravia.core.WinKeyCodes;

public class RemoteInput extends BaseInputConnection implements InputConnection {

	private HostSession hostSession = null;

	public RemoteInput(View targetView, boolean fullEditor,
			HostSession hostSession) {

		super(targetView, fullEditor);
		this.hostSession = hostSession;
	}

	@Override
	public boolean commitText(CharSequence text, int newCursorPosition) {

		for (int i = 0; i < text.length(); i++) {

			// Space and newline go to the host as virtual key presses. Every other character is
			// sent as a typed character.
			if (text.charAt(i) == ' ') {

				hostSession.sendKeyDown(WinKeyCodes.VK_SPACE);
				hostSession.sendKeyUp(WinKeyCodes.VK_SPACE);

			} else if (text.charAt(i) == '\n') {

				hostSession.sendKeyDown(WinKeyCodes.VK_ENTER);
				hostSession.sendKeyUp(WinKeyCodes.VK_ENTER);
			} else {

				hostSession.sendKeyboardChar(text.charAt(i));
			}
		}
		// The text is also committed locally, and super's result is returned.
		return super.commitText(text, newCursorPosition);
	}

	@Override
	public boolean deleteSurroundingText(int beforeLength, int afterLength) {

		boolean ret = true;
		// Only a single-character backspace is forwarded to the host, as a DEL key event. Larger
		// deletions stay local. sendKeyEvent answers false for a key sent to the host, so the up
		// event is joined with & rather than &&, which would skip it and leave DEL held down.
		if (beforeLength == 1 && afterLength == 0) {

			ret = sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DEL))
					& sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
							KeyEvent.KEYCODE_DEL));
		} else {

			ret = super.deleteSurroundingText(beforeLength, afterLength);
		}

		return ret;
	}

	@Override
	public boolean sendKeyEvent(KeyEvent keyEvent) {

		boolean ret = false;
		int keyCode = keyEvent.getKeyCode();

		if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {

			// Android key codes are mapped through WinKeyCodes before they are sent.
			hostSession.sendKeyDown(WinKeyCodes.getWinKeyCode(keyCode));
		} else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {

			hostSession.sendKeyUp(WinKeyCodes.getWinKeyCode(keyCode));
		} else {

			ret = super.sendKeyEvent(keyEvent);
		}

		return ret;
	}

	@Override
	public boolean setComposingText(CharSequence text, int newCursorPosition) {

		return super.setComposingText(text, newCursorPosition);
	}

}
