package com.bririrex.app.sdk.bz.vod.model;

/**
 * 已购套餐: a data plan bought for a device's SIM card, valid from its effective to its expiry
 * date.
 */
public class BoughtRatePlan {
    private long effectiveDate;
    private long expiryDate;
    private SimCardParamInfo simInfo = new SimCardParamInfo();
    private SimRatePlan simRatePlan = new SimRatePlan();

    public long getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(long effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public long getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public SimCardParamInfo getSimInfo() {
        return simInfo;
    }

    public SimRatePlan getSimRatePlan() {
        return simRatePlan;
    }

    /** 套餐内容: flow, price and plan type. */
    public static class SimRatePlan {
        private double ratePlanFlow;
        private double ratePlanPrice;
        private int ratePlanType;

        public double getRatePlanFlow() {
            return ratePlanFlow;
        }

        public void setRatePlanFlow(double ratePlanFlow) {
            this.ratePlanFlow = ratePlanFlow;
        }

        public double getRatePlanPrice() {
            return ratePlanPrice;
        }

        public void setRatePlanPrice(double ratePlanPrice) {
            this.ratePlanPrice = ratePlanPrice;
        }

        public int getRatePlanType() {
            return ratePlanType;
        }

        public void setRatePlanType(int ratePlanType) {
            this.ratePlanType = ratePlanType;
        }
    }
}
