/*
 * A user's profile; the counts and the coin balance are held as strings, not numbers.
 */
package com.example.caiyi.model;

public class UserProfile {
    public String userId;
    public String nickname;
    public String avatar;
    public String mobile;
    public String gender;
    public String birthday;
    public String signature;
    public String followCount;
    public String fansCount;
    public String likeCount;
    public String coinBalance;
    public String workCount;
}
