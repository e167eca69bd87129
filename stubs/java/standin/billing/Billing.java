/*
 * Stand-in for the store's billing service, which is not rebuilt here. It answers unpaid: every
 * purchase returns null. Only a test's own call to setPaidForTest makes it answer paid.
 */
package standin.billing;

import java.util.UUID;

public final class Billing {

    /** A paid purchase, as the store would confirm it. */
    public static final class Purchase {
        public final String itemId;
        public final String purchaseToken;

        Purchase(String itemId, String purchaseToken) {
            this.itemId = itemId;
            this.purchaseToken = purchaseToken;
        }
    }

    private static boolean paid = false;

    private Billing() {
    }

    public static void setPaidForTest(boolean value) {
        paid = value;
    }

    /** @return the purchase, or null when the player has not paid */
    public static Purchase purchase(String itemId) {
        return paid ? new Purchase(itemId, UUID.randomUUID().toString()) : null;
    }
}
