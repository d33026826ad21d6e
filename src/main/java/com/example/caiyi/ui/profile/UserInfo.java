/*
 * Plain data record of a user's ids, follow and fan counts, name, avatar and follow state.
 */
package com.example.caiyi.ui.profile;

public class UserInfo {
    public long id;
    public String userId;
    public int followCount;
    public int fansCount;
    public String nickname;
    public String avatar;
    public boolean followed;
}
