package com.lorrelix.kriyo.models;

/**
 * One reward earned with the parent's referral code (RewardsHistory): the school that joined with
 * it, the coins, their state ("Earned", "To claim" or "Redeemed") and when, in epoch milliseconds
 * as a string.
 */
public class RewardsHistoryModel {
    private String school;
    private int coins;
    private String status;
    private String createdOn;

    public String getSchool() { return school; }
    public int getCoins() { return coins; }
    public String getStatus() { return status; }
    public String getCreatedOn() { return createdOn; }
}
