/*
 * Pairs an auth token with the profile of its user.
 */
package com.example.caiyi.model;

public class AuthSession {
    public String token;
    public UserProfile userProfile;
}
