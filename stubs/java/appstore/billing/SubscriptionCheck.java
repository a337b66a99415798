/*
 * Stand-in for the app store's subscription check (its billing service), which cannot be had
 * here. It answers every query UNPAID, on the main thread, as the store answers asynchronously.
 */
package appstore.billing;

import android.content.Context;
import android.os.Handler;

public class SubscriptionCheck {

    public enum State {
        PAID,
        UNPAID
    }

    public interface OnSubscriptionStateListener {
        /**
         * expireDate is null unless the state is PAID.
         */
        void onSubscriptionState(String subscriptionId, State state, String expireDate);
    }

    private final Handler mHandler;

    public SubscriptionCheck(Context context) {
        mHandler = new Handler(context.getMainLooper());
    }

    public void querySubscription(String subscriptionId, OnSubscriptionStateListener listener) {
        mHandler.post(() -> listener.onSubscriptionState(subscriptionId, State.UNPAID, null));
    }

    /**
     * Drops answers not yet delivered.
     */
    public void close() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
