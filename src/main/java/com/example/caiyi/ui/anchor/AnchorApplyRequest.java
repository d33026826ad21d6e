/*
 * Mutable holder for one anchor application, filled by AnchorApplyActivity and passed to
 * AnchorRepository.submit.
 */
package com.example.caiyi.ui.anchor;

import android.net.Uri;

public class AnchorApplyRequest {
    public String realName;
    public String phone;
    public String idCard;
    public String gender;
    public String skillType;
    public String skillCategory;
    public Uri coverUri;
    public Uri backgroundUri;
}
