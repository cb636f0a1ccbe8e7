/*
 * Six named kinds of view identifier, ranging from resource ids to text, content description and
 * tag.
 */
package com.teldalor.android.data.models.nativemodels;

public enum StageIdentifierType {
    ANDROID_RESOURCE_ID,
    RESOURCE_ID,
    TEXT,
    NONE,
    CONTENT_DESCRIPTION,
    TAG
}
