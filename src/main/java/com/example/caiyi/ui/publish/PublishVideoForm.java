/*
 * Holds the mutable fields of one video post; the publish screen fills them one by one, then
 * passes the form to the repository.
 */
package com.example.caiyi.ui.publish;

import android.net.Uri;

public class PublishVideoForm {
    public String title = "";
    public String description = "";
    public String categoryName = "";
    public String categoryCode = "";
    public Uri videoUri;
    public Uri coverUri;
    public String videoName = "";
    public long videoSize;
    public long durationMs;
    public int width;
    public int height;
}
