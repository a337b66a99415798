/*
 * Builds a read-only dialog of one host's details from six strings passed to newInstance. The
 * strings are kept in the fragment arguments, so they survive recreation. The name becomes the
 * title, and the other five fill the details template, each passed through value.
 */
package gpp.remote.viewer.main;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import gpp.remote.viewer.R;

/**
 * Shows what the hub knows of one host: its description, addresses, direct port and MAC address.
 * A value the hub did not send shows as unknown.
 */
public class DialogHostInfoFragment extends DialogFragment {

    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String IP_ADDRESS = "ip_address";
    private static final String LOCAL_IP_ADDRESS = "local_ip_address";
    private static final String DIRECT_PORT = "direct_port";
    private static final String MAC_ADDRESS = "mac_address";

    /**
     * Any of these arguments may be null; value handles that when the dialog is built.
     */
    public static DialogHostInfoFragment newInstance(String name, String description, String ipAddress,
                                                     String localIpAddress, String directPort, String macAddress) {
        DialogHostInfoFragment f = new DialogHostInfoFragment();
        Bundle args = new Bundle();
        args.putString(NAME, name);
        args.putString(DESCRIPTION, description);
        args.putString(IP_ADDRESS, ipAddress);
        args.putString(LOCAL_IP_ADDRESS, localIpAddress);
        args.putString(DIRECT_PORT, directPort);
        args.putString(MAC_ADDRESS, macAddress);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The five values go into the template in this order: description, external address, local
        // address, direct port, MAC address.
        String info = getString(R.string.hostInfoDetailsText,
                value(args.getString(DESCRIPTION)), value(args.getString(IP_ADDRESS)),
                value(args.getString(LOCAL_IP_ADDRESS)), value(args.getString(DIRECT_PORT)),
                value(args.getString(MAC_ADDRESS)));

        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(NAME))
                .setMessage(info)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * Null and empty both count as missing. A direct port of "" or null shows the unknown-value
     * text, while "0" is shown as it is.
     */
    private String value(String value) {
        return TextUtils.isEmpty(value) ? getString(R.string.unknownValueText) : value;
    }
}
