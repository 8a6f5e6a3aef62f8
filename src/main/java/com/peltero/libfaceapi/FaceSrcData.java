/*
 * Mutable holder for one camera frame and its context: raw bytes, preview, detect and face
 * rectangles, preview size, two rotation values, a sound flag and a FaceBound. Nothing is
 * validated, so unset fields stay null, zero or false.
 */
package com.peltero.libfaceapi;

import android.graphics.Rect;

public class FaceSrcData {

    /**
     * Stored and returned by reference, so changes to the caller's array show through getData.
     */
    private byte[] data;

    private Rect previewRect;

    private Rect detectRect;

    private boolean soundEnable;

    /**
     * Independent of rotationDegrees; setting one does not update the other.
     */
    private int previewDegree;

    /**
     * May stay null; no default bound is created.
     */
    private FaceBound faceBound;

    private Rect rect;

    /**
     * Preview width and height stay 0 until set.
     */
    private int previewSizeWidth;

    private int previewSizeHeight;

    private int rotationDegrees;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Rect getPreviewRect() {
        return previewRect;
    }

    public void setPreviewRect(Rect previewRect) {
        this.previewRect = previewRect;
    }

    public Rect getDetectRect() {
        return detectRect;
    }

    public void setDetectRect(Rect detectRect) {
        this.detectRect = detectRect;
    }

    public boolean isSoundEnable() {
        return soundEnable;
    }

    public void setSoundEnable(boolean soundEnable) {
        this.soundEnable = soundEnable;
    }

    public int getPreviewDegree() {
        return previewDegree;
    }

    public void setPreviewDegree(int previewDegree) {
        this.previewDegree = previewDegree;
    }

    public FaceBound getFaceBound() {
        return faceBound;
    }

    public void setFaceBound(FaceBound faceBound) {
        this.faceBound = faceBound;
    }

    public Rect getRect() {
        return rect;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }

    public int getPreviewSizeWidth() {
        return previewSizeWidth;
    }

    public void setPreviewSizeWidth(int previewSizeWidth) {
        this.previewSizeWidth = previewSizeWidth;
    }

    public int getPreviewSizeHeight() {
        return previewSizeHeight;
    }

    public void setPreviewSizeHeight(int previewSizeHeight) {
        this.previewSizeHeight = previewSizeHeight;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    public void setRotationDegrees(int rotationDegrees) {
        this.rotationDegrees = rotationDegrees;
    }
}
