/*
 * Plain holder, with getters and setters, for two lists of SkuDetails listings: one for
 * subscriptions and one for in-app products.
 */
package com.torsatix.game.unity;

import com.anjlab.android.iab.v3.SkuDetails;

import java.util.List;

public class PaymentHistory {

    List<SkuDetails> subs;
    List<SkuDetails> inapp;

    public List<SkuDetails> getSubs() {
        return subs;
    }

    public void setSubs(List<SkuDetails> subs) {
        this.subs = subs;
    }

    public List<SkuDetails> getInapp() {
        return inapp;
    }

    public void setInapp(List<SkuDetails> inapp) {
        this.inapp = inapp;
    }
}
