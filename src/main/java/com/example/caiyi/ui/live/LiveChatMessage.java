/*
 * Plain mutable chat record whose type is one of the three TYPE constants; the gift fields are
 * read only when a gift message is rendered.
 */
package com.example.caiyi.ui.live;

public class LiveChatMessage {
    public static final int TYPE_CHAT = 1;
    public static final int TYPE_SYSTEM = 2;
    public static final int TYPE_GIFT = 3;

    public int type;
    public String userName;
    public String replyTo;
    public String content;
    public int level;
    public String giftName;
    public String giftIcon;
    public int giftCount;
}
