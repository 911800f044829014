// Stands in for Google Play Billing's product details, built from an entry of the stand-in
// catalog (stubs/data/billing-catalog.json); prices are formatted from micros and currency.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetails {
    private final String productId;
    final String productType;
    private final String title;
    private final String description;
    private OneTimePurchaseOfferDetails oneTime;
    private List<SubscriptionOfferDetails> offers;

    ProductDetails(JSONObject p) throws JSONException {
        productId = p.getString("productId");
        productType = p.getString("type");
        title = p.getString("title");
        description = p.getString("description");
        String currency = p.getString("currency");
        if (BillingClient.ProductType.INAPP.equals(productType)) {
            oneTime = new OneTimePurchaseOfferDetails(p.getLong("priceMicros"), currency);
        } else {
            offers = new ArrayList<>();
            JSONArray list = p.getJSONArray("offers");
            for (int i = 0; i < list.length(); i++) offers.add(new SubscriptionOfferDetails(productId, list.getJSONObject(i), currency));
        }
    }

    /**
     * Uses the US-locale currency symbol and always two decimals, so 4990000 micros in USD give
     * $4.99 and zero gives Free; the real client formats prices for the user's Play Store locale.
     */
    static String formatPrice(long micros, String currency) {
        if (micros == 0) return "Free";
        return Currency.getInstance(currency).getSymbol(Locale.US) + String.format(Locale.US, "%.2f", micros / 1e6);
    }

    public String getProductId() { return productId; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return oneTime; }
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }

    public static final class OneTimePurchaseOfferDetails {
        private final long micros;
        private final String currency;

        OneTimePurchaseOfferDetails(long micros, String currency) { this.micros = micros; this.currency = currency; }

        public String getFormattedPrice() { return formatPrice(micros, currency); }
        public long getPriceAmountMicros() { return micros; }
        public String getPriceCurrencyCode() { return currency; }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final String basePlanId;
        private final String offerId;
        private final List<String> tags = new ArrayList<>();
        private final PricingPhases phases = new PricingPhases();

        SubscriptionOfferDetails(String productId, JSONObject o, String currency) throws JSONException {
            basePlanId = o.getString("basePlanId");
            offerId = o.isNull("offerId") ? null : o.getString("offerId");
            // The real offer token is an opaque string from Play; here it is built from the ids,
            // so product pro with base plan monthly and no offer id gets pro:monthly.
            offerToken = productId + ":" + basePlanId + (offerId == null ? "" : ":" + offerId);
            JSONArray t = o.getJSONArray("tags");
            for (int i = 0; i < t.length(); i++) tags.add(t.getString(i));
            JSONArray ph = o.getJSONArray("phases");
            for (int i = 0; i < ph.length(); i++) {
                JSONObject p = ph.getJSONObject(i);
                // The last phase renews until cancelled (1); earlier ones, trials and intro prices, end (2).
                phases.list.add(new PricingPhase(p.getString("period"), p.getLong("micros"), currency, i == ph.length() - 1 ? 1 : 2));
            }
        }

        public String getOfferToken() { return offerToken; }
        public String getBasePlanId() { return basePlanId; }
        public String getOfferId() { return offerId; }
        public List<String> getOfferTags() { return tags; }
        public PricingPhases getPricingPhases() { return phases; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list = new ArrayList<>();

        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    public static final class PricingPhase {
        private final String period;
        private final long micros;
        private final String currency;
        private final int recurrenceMode;

        PricingPhase(String period, long micros, String currency, int recurrenceMode) {
            this.period = period;
            this.micros = micros;
            this.currency = currency;
            this.recurrenceMode = recurrenceMode;
        }

        public String getFormattedPrice() { return formatPrice(micros, currency); }
        public long getPriceAmountMicros() { return micros; }
        public String getPriceCurrencyCode() { return currency; }
        public String getBillingPeriod() { return period; }
        public int getRecurrenceMode() { return recurrenceMode; }
    }
}
