/*
 * Shows a progress indicator by inflating a layout into this FrameLayout and driving the progress
 * of its shape view. Every constructor runs initView, which inflates the layout, tints the shape
 * with the pointer colour when one is set and starts the progress at 5. setProgress passes later
 * values straight to the shape.
 */
package com.teldalor.android.ui.custom;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.teldalor.android.R;
import com.teldalor.android.Jiny;
import com.teldalor.android.ui.shape.JinyBgShapeView;

public class ProgressView extends FrameLayout {

	private View progressLayout;
	private JinyBgShapeView shapeView;

	public ProgressView(Context context) {
		super(context);
		initView(context);
	}

	public ProgressView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater li = LayoutInflater.from(context);
		// Inflating through a clone bound to Jiny.getContext() makes the layout resolve its
		// resources from that context, not from the context the view was created with.
		li = li.cloneInContext(Jiny.getContext());
		// Passing this as the root attaches the inflated layout to this view, so the shape lookup
		// finds it as a child.
		progressLayout = li.inflate(R.layout.jiny_layout_progress, this);
		shapeView = progressLayout.findViewById(R.id.icon_wrapper);
		applyBackgroundColor();
		shapeView.setProgress(5);
	}

	private void applyBackgroundColor() {
		int color = Jiny.getPreferences().getPointerColor();
		// A colour of 0 counts as unset, and the layout's own background colour is kept.
		if (color == 0) {
			return;
		}
		shapeView.setBgColor(color);
		shapeView.invalidate();
	}

	public void setProgress(int progress) {
		shapeView.setProgress(progress);
	}
}
