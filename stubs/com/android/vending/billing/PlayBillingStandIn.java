/*
 * Keeps maps, one per product type, of listings and owned purchases that only the public setters
 * fill, and answers the billing calls from those maps.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Store's in-app billing service, which is not rebuilt here. It answers
 * unpaid: nothing is owned and a buy request is refused with an error code. Only a caller's own
 * markOwned makes a product owned; then getPurchases lists it, getBuyIntent answers that it is
 * already owned, and consumePurchase takes it back. Listings are the ones a caller set.
 * Everything else the service offers answers that billing is unavailable.
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {
    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ERROR = 6;
    static final int ITEM_ALREADY_OWNED = 7;
    static final int ITEM_NOT_OWNED = 8;

    /** type ("inapp" or "subs") to productId to JSON */
    private final Map<String, Map<String, String>> listings = new HashMap<>();
    private final Map<String, Map<String, String>> owned = new HashMap<>();

    public void setListing(String type, String productId, String listingJson) {
        of(listings, type).put(productId, listingJson);
    }

    public void markOwned(String type, String productId, String purchaseJson) {
        of(owned, type).put(productId, purchaseJson);
    }

    private static Map<String, String> of(Map<String, Map<String, String>> byType, String type) {
        return byType.computeIfAbsent(type, key -> new LinkedHashMap<>());
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) || "subs".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        List<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        for (String id : ids == null ? new ArrayList<String>() : ids) {
            String listing = of(listings, type).get(id);
            if (listing != null) {
                details.add(listing);
            }
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // No BUY_INTENT is ever put in the bundle in this stub, unlike the Play Store, which
        // returns one with an OK code for a product that can be bought.
        return response(of(owned, type).containsKey(sku) ? ITEM_ALREADY_OWNED : ERROR);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Map<String, String> items = of(owned, type);
        ArrayList<String> signatures = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Each signature is an empty string in this stub, whereas the Play Store signs each
            // purchase's data.
            signatures.add("");
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(items.keySet()));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(items.values()));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        Iterator<String> purchases = of(owned, "inapp").values().iterator();
        while (purchases.hasNext()) {
            try {
                if (new JSONObject(purchases.next()).optString("purchaseToken").equals(purchaseToken)) {
                    purchases.remove();
                    return OK;
                }
            } catch (JSONException e) {
                return ERROR;
            }
        }
        return ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return response(BILLING_UNAVAILABLE);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return BILLING_UNAVAILABLE;
    }
}
