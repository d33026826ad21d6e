/*
 * Holds the editable profile fields, with the avatar given as a URL or a local Uri. copy takes a
 * field-by-field snapshot, and sameContent compares a snapshot with another. That comparison
 * treats null and empty text as equal and compares Uris by their string form.
 */
package com.example.caiyi.ui.profile;

import android.net.Uri;
import android.text.TextUtils;

public class UserProfileInfo {
    public String avatarUrl;
    public Uri avatarUri;
    public String nickname;
    public String signature;
    public String gender;
    public String birthday;

    /**
     * A shallow copy: the Strings and the Uri are shared with the original, not duplicated.
     */
    public UserProfileInfo copy() {
        UserProfileInfo copy = new UserProfileInfo();
        copy.avatarUrl = avatarUrl;
        copy.avatarUri = avatarUri;
        copy.nickname = nickname;
        copy.signature = signature;
        copy.gender = gender;
        copy.birthday = birthday;
        return copy;
    }

    /**
     * Returns false for null; otherwise every field must match, so a null signature and "" count
     * as equal.
     */
    public boolean sameContent(UserProfileInfo other) {
        if (other == null) return false;
        return same(avatarUrl, other.avatarUrl)
                && same(uriText(avatarUri), uriText(other.avatarUri))
                && same(nickname, other.nickname)
                && same(signature, other.signature)
                && same(gender, other.gender)
                && same(birthday, other.birthday);
    }

    private boolean same(String first, String second) {
        return TextUtils.equals(value(first), value(second));
    }

    private String value(String text) {
        return text == null ? "" : text;
    }

    private String uriText(Uri uri) {
        return uri == null ? "" : uri.toString();
    }
}
