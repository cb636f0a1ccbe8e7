/*
 * Callbacks for reporting detected triggers, target geometry, page open and close, dismissal and
 * clearing; RectPositioner.positionViews reports through onRectsChanged.
 */
package com.teldalor.android.overlay;

import android.graphics.Rect;
import android.view.View;

import com.teldalor.android.data.models.config.Trigger;

public interface OverlayListener {
    void onTriggerDetected(Trigger trigger, boolean forced);
    void onViewsChanged(Rect rect, View parent , View v, boolean isTooltip);
      void onRectsChanged(Rect scaledRect, Rect mainRect,
                               int arrowExtra, int gravity, View parent, View v, boolean isTooltip);
    void onPageEvent(boolean open, Trigger trigger, Integer id, String page);
    void onDismiss();
    void onRectChanged(Rect rect,View parent,boolean log);
    void onClear();
    void onTriggerEvent(boolean show, Trigger trigger);
}
