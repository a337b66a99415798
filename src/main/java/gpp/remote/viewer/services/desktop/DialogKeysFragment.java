/*
 * Shows a panel of special keys and sends the matching Windows virtual-key code to the host
 * session when one is tapped. onCreate takes the session and fills a map from button view id to
 * key code. onCreateDialog wires the same 24 buttons to this fragment as their click listener.
 * onClick looks up the tapped view's id and passes the code to sendKeyPress. Because onCreate runs
 * before onCreateDialog, the map is filled before any button can be tapped.
 */
package gpp.remote.viewer.services.desktop;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.sessions.HostSession;

import java.util.HashMap;
import java.util.Map;

import static gpp.remote.viewer.utils.WinKeyCodes.*;

@SuppressLint("InflateParams")
public class DialogKeysFragment extends DialogFragment implements View.OnClickListener {

    private HostSession mHostSession = null;
    /**
     * Keyed by layout view id. Each of the 24 ids registered in onCreateDialog has an entry here,
     * so onClick finds a code for every wired button.
     */
    private Map<Integer, Integer> mKeysMap = new HashMap<Integer, Integer>();

    public static DialogKeysFragment newInstance() {
		
		return new DialogKeysFragment();
	}

    @SuppressLint("InflateParams")
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_keys, null);

        v.findViewById(R.id.f1).setOnClickListener(this);
        v.findViewById(R.id.f2).setOnClickListener(this);
        v.findViewById(R.id.f3).setOnClickListener(this);
        v.findViewById(R.id.f4).setOnClickListener(this);
        v.findViewById(R.id.f5).setOnClickListener(this);
        v.findViewById(R.id.f6).setOnClickListener(this);
        v.findViewById(R.id.f7).setOnClickListener(this);
        v.findViewById(R.id.f8).setOnClickListener(this);
        v.findViewById(R.id.f9).setOnClickListener(this);
        v.findViewById(R.id.f10).setOnClickListener(this);
        v.findViewById(R.id.f11).setOnClickListener(this);
        v.findViewById(R.id.f12).setOnClickListener(this);

        v.findViewById(R.id.end).setOnClickListener(this);
        v.findViewById(R.id.home).setOnClickListener(this);
        v.findViewById(R.id.page_up).setOnClickListener(this);
        v.findViewById(R.id.page_down).setOnClickListener(this);
        v.findViewById(R.id.insert).setOnClickListener(this);
        v.findViewById(R.id.pause_break).setOnClickListener(this);

        v.findViewById(R.id.arrow_left).setOnClickListener(this);
        v.findViewById(R.id.arrow_right).setOnClickListener(this);
        v.findViewById(R.id.arrow_up).setOnClickListener(this);
        v.findViewById(R.id.arrow_down).setOnClickListener(this);

        v.findViewById(R.id.print_screen).setOnClickListener(this);

        v.findViewById(R.id.esc).setOnClickListener(this);

        // No title or buttons are set, so the key panel alone fills the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setView(v)
            .setInverseBackgroundForced(true);
		
		return builder.create();
        
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);

        mHostSession = HostSession.getInstance();

        // Filled once per fragment instance, since onCreate runs once while the dialog may be
        // built again.
        fillKeyMap();

	}

    /**
     * Pairs each button id with a WinKeyCodes constant. page_up, page_down and print_screen use
     * aliases that equal VK_PRIOR, VK_NEXT and VK_SNAPSHOT.
     */
    private void fillKeyMap()
    {
        mKeysMap.put(R.id.f1, VK_F1);
        mKeysMap.put(R.id.f2, VK_F2);
        mKeysMap.put(R.id.f3, VK_F3);
        mKeysMap.put(R.id.f4, VK_F4);
        mKeysMap.put(R.id.f5, VK_F5);
        mKeysMap.put(R.id.f6, VK_F6);
        mKeysMap.put(R.id.f7, VK_F7);
        mKeysMap.put(R.id.f8, VK_F8);
        mKeysMap.put(R.id.f9, VK_F9);
        mKeysMap.put(R.id.f10, VK_F10);
        mKeysMap.put(R.id.f11, VK_F11);
        mKeysMap.put(R.id.f12, VK_F12);

        mKeysMap.put(R.id.end, VK_END);
        mKeysMap.put(R.id.home, VK_HOME);
        mKeysMap.put(R.id.page_up, VK_PAGE_UP);
        mKeysMap.put(R.id.page_down, VK_PAGE_DOWN);
        mKeysMap.put(R.id.insert, VK_INSERT);
        mKeysMap.put(R.id.pause_break, VK_PAUSE);

        mKeysMap.put(R.id.arrow_left, VK_LEFT);
        mKeysMap.put(R.id.arrow_right, VK_RIGHT);
        mKeysMap.put(R.id.arrow_up, VK_UP);
        mKeysMap.put(R.id.arrow_down, VK_DOWN);

        mKeysMap.put(R.id.print_screen, VK_PRINT_SCREEN);
        mKeysMap.put(R.id.esc, VK_ESCAPE);
    }

    @Override
    public void onClick(View view)
    {
        // The view's id selects the code; for example, tapping f5 looks up R.id.f5 and sends
        // VK_F5, 0x74.
        mHostSession.sendKeyPress(mKeysMap.get(view.getId()));
    }

}
