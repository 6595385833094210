/*
 * Subclasses implement only onTouchDown; onTouch passes on just the plain ACTION_DOWN, so a
 * secondary finger (ACTION_POINTER_DOWN) never reaches it.
 */
package com.mivato.jlc.ui.listener;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reacts to the finger going down only; other touch events are left
 * unconsumed.
 */
public abstract class OnTouchDownListener implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			return onTouchDown(v, event);
		}
		// Returning false for move, up and cancel leaves those events to the view's own handling.
		return false;
	}

	/**
	 * @return whether the event is consumed
	 */
	public abstract boolean onTouchDown(View v, MotionEvent event);
}
