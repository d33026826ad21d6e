/*
 * Mutable gift record; the constructor fills id, name, emoji and price, and leaves iconUrl null
 * until it is assigned.
 */
package com.example.caiyi.ui.live;

public class GiftItem {
    public String id;
    public String name;
    public String emoji;
    public String iconUrl;
    public int price;

    public GiftItem(String id, String name, String emoji, int price) {
        this.id = id;
        this.name = name;
        this.emoji = emoji;
        this.price = price;
    }
}
