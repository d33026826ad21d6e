/*
 * The three states a live room can be in: live, anchor away, or ended.
 */
package com.example.caiyi.model;

public enum LiveRoomStatus {
    LIVING,
    ANCHOR_AWAY,
    ENDED
}
