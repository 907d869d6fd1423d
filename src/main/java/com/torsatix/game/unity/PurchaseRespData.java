/*
 * Carries one purchase between fastjson and the plugin's result callbacks: fastjson fills it
 * through the public setters and writes it back out as JSON through the getters. Every field is a
 * boxed type, so a value that was never set stays null and fastjson leaves it out of the output.
 * That is why a one-time product in the payment history has no subPeriod key, while a subscription
 * carries both periods.
 */
package com.torsatix.game.unity;

import java.math.BigDecimal;

/**
 * Bean filled by fastjson from Google's purchase JSON, plus the subscription periods in days and
 * the listing price that getPaymentHistory adds.
 */
public class PurchaseRespData {

    String orderId;
    String packageName;
    String productId;
    Long purchaseTime;
    Integer purchaseState;
    String developerPayload;
    String purchaseToken;
    Boolean autoRenewing;
    /**
     * Length of one billing period in days. For example, a listing's subscriptionPeriod of P1M
     * becomes 30. It stays null for one-time products.
     */
    Integer subPeriod;
    /**
     * Free trial length in days. For example, a freeTrialPeriod of P1W becomes 7.
     */
    Integer subFreePeriod;
    /**
     * Listing price in currency units rather than micros. For example, price_amount_micros 2990000
     * becomes 2.99.
     */
    BigDecimal price;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Long getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(Long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public Integer getPurchaseState() {
        return purchaseState;
    }

    public void setPurchaseState(Integer purchaseState) {
        this.purchaseState = purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public Boolean getAutoRenewing() {
        return autoRenewing;
    }

    public void setAutoRenewing(Boolean autoRenewing) {
        this.autoRenewing = autoRenewing;
    }

    public Integer getSubPeriod() {
        return subPeriod;
    }

    public void setSubPeriod(Integer subPeriod) {
        this.subPeriod = subPeriod;
    }

    public Integer getSubFreePeriod() {
        return subFreePeriod;
    }

    public void setSubFreePeriod(Integer subFreePeriod) {
        this.subFreePeriod = subFreePeriod;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }
}
