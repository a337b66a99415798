/*
 * Stand-in for the app store's subscription check (its billing service), which cannot be had
 * here. It answers every query UNPAID, on the main thread, as the store answers asynchronously.
 * Only a test, from test code in this package, can make it answer PAID (setPaidForTest).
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

    private static String sPaidUntilForTest = null;

    private final Handler mHandler;

    public SubscriptionCheck(Context context) {
        mHandler = new Handler(context.getMainLooper());
    }

    /**
     * Test code only: from now on queries answer PAID until expireDate, or UNPAID again when it is
     * null.
     */
    static void setPaidForTest(String expireDate) {
        sPaidUntilForTest = expireDate;
    }

    public void querySubscription(String subscriptionId, OnSubscriptionStateListener listener) {
        final String paidUntil = sPaidUntilForTest;
        mHandler.post(() -> listener.onSubscriptionState(subscriptionId,
                paidUntil == null ? State.UNPAID : State.PAID, paidUntil));
    }

    /**
     * Drops answers not yet delivered.
     */
    public void close() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
