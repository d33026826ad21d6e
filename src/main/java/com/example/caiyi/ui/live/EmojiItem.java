/*
 * Immutable holder for one emoji's display text, set once in the constructor.
 */
package com.example.caiyi.ui.live;

public class EmojiItem {
    public final String value;

    public EmojiItem(String value) {
        this.value = value;
    }
}
