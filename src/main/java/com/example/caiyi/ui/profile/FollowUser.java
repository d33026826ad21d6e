/*
 * Plain holder for one row of the follow or fans list; followed is flipped in place by the adapter
 * when the follow button is pressed.
 */
package com.example.caiyi.ui.profile;

public class FollowUser {
    public long id;
    public String avatar;
    public String nickname;
    public boolean followed;

    public FollowUser(long id, String avatar, String nickname, boolean followed) {
        this.id = id;
        this.avatar = avatar;
        this.nickname = nickname;
        this.followed = followed;
    }
}
