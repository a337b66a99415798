package gpp.remote.viewer.main;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import appstore.billing.SubscriptionCheck;
import gpp.remote.viewer.core.sessions.HubSession;
import gpp.remote.viewer.utils.Log;

/**
 * Headless fragment that asks the app store for the user's subscription once, when the host list
 * first opens, and reports the answer to the hub with HubSession.sendLicenseState.
 */
public class CheckLicenseFragment extends Fragment implements SubscriptionCheck.OnSubscriptionStateListener {

    private static final String DEBUG_TAG = "GPPRV_LICENSE";

    /**
     * The subscription's id in the app store.
     */
    public static final String SUBSCRIPTION_ID = "remote_viewer_subscription";

    private SubscriptionCheck mSubscriptionCheck;

    public static CheckLicenseFragment newInstance() {
        return new CheckLicenseFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated fragment has already asked.
        if (savedInstanceState == null) {
            mSubscriptionCheck = new SubscriptionCheck(getContext());
            mSubscriptionCheck.querySubscription(SUBSCRIPTION_ID, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mSubscriptionCheck != null)
            mSubscriptionCheck.close();
    }

    @Override
    public void onSubscriptionState(String subscriptionId, SubscriptionCheck.State state, String expireDate) {
        Log.i(DEBUG_TAG, String.format("Subscription %s: %s", subscriptionId, state));
        HubSession.getInstance().sendLicenseState(state == SubscriptionCheck.State.PAID, expireDate);
    }
}
