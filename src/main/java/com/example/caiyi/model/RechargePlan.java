/*
 * One recharge option: an integer id, a price and a coin amount.
 */
package com.example.caiyi.model;

public class RechargePlan {
    public int id;
    public int price;
    public int coin;
}
