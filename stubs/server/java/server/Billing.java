// Stand-in for the card billing service: takes a charge request and answers "unpaid" (no card is ever charged).
package server;

import org.json.JSONObject;

final class Billing {
    private Billing() {
    }

    /**
     * Asks for cents in currency from the card; the answer has "status" ("paid" or "unpaid"), a
     * "reference" and a "message". This stand-in never reaches a card network, so every charge
     * comes back unpaid.
     */
    static JSONObject charge(Store store, JSONObject card, int cents, String currency) {
        JSONObject answer = Json.o("status", "unpaid",
                "reference", "BILL-" + store.newId(),
                "message", "The card was not charged",
                "amount_cents", cents,
                "currency_iso", currency,
                "card", card.optString("account"));
        store.billingLog.add(answer);
        return answer;
    }
}
