/*
 * Mutable row model for the recharge grid. The custom entry's price, coin and packageId are
 * overwritten in place when the user enters an amount.
 */
package com.example.caiyi.ui.recharge;

public class RechargeItem {
    public int packageId;
    public int coin;
    public int price;
    public boolean firstGift;
    public boolean custom;

    public RechargeItem(int packageId, int coin, int price, boolean firstGift, boolean custom) {
        this.packageId = packageId;
        this.coin = coin;
        this.price = price;
        this.firstGift = firstGift;
        this.custom = custom;
    }
}
