/*
 * A SeekBar that remembers its thumb drawable so that touch handling can ignore presses landing
 * outside the thumb. Moves after an accepted press go to the normal SeekBar handling.
 */
package com.obnonix.fakecall.Model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class Dask_Slider extends SeekBar {

    /**
     * Set only through setThumb. Its bounds are in the view's coordinates, matching event.getX()
     * and getY().
     */
    private Drawable mThumb;

    public Dask_Slider(Context context) {super(context); }

    public Dask_Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        mThumb = thumb;
    }

    // Only lets a drag start on the thumb itself
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mThumb.getBounds().contains((int) event.getX(), (int) event.getY())) {
                super.onTouchEvent(event);
            }
            else
            {
                // Returning false leaves the gesture unconsumed, so the view receives no later
                // events of that gesture.
                return false;
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            super.onTouchEvent(event);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // The release is consumed without passing through SeekBar's own handling.
            return true;
        } else {
            // Other actions, such as cancel, are not handled.
            return false;
        }

        return true;
    }

}
