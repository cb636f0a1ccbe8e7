/*
 * Holds six float measurements of a rectangle, read from a JSON object with the keys top, bottom,
 * left, right, width and height. `fromJson` requires all six keys: a missing or non-numeric one
 * throws JSONException. Each double is narrowed to float. Width and height are stored as given,
 * not computed from the edges.
 */
package com.teldalor.android.data.models.onboarding;

import org.json.JSONException;
import org.json.JSONObject;

public class Dimensions {
    private float top;
    private float bottom;
    private float left;
    private float right;
    private float width;
    private float height;

    public Dimensions(float top, float bottom, float left, float right, float width, float height) {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
        this.width = width;
        this.height = height;
    }

    public static Dimensions fromJson(JSONObject jsonObject) throws JSONException {
        float top = (float) jsonObject.getDouble("top");
        float bottom = (float) jsonObject.getDouble("bottom");
        float left = (float) jsonObject.getDouble("left");
        float right = (float) jsonObject.getDouble("right");
        float width = (float) jsonObject.getDouble("width");
        float height = (float) jsonObject.getDouble("height");
        return new Dimensions(top, bottom, left, right, width, height);
    }

    public float getTop() {
        return top;
    }

    public float getBottom() {
        return bottom;
    }

    public float getLeft() {
        return left;
    }

    public float getRight() {
        return right;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /**
     * Formats as "Dimensions(top=…, bottom=…, …)" in the same order as the constructor parameters.
     */
    @Override
    public String toString() {
        return "Dimensions(top="
                + this.getTop()
                + ", bottom="
                + this.getBottom()
                + ", left="
                + this.getLeft()
                + ", right="
                + this.getRight()
                + ", width="
                + this.getWidth()
                + ", height="
                + this.getHeight()
                + ")";
    }
}
