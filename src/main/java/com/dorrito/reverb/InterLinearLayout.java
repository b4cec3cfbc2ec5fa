/*
 * Lays out its children like a LinearLayout, but takes over all touch input while the shared
 * PublicClass.helpActivated flag is true, so the children then get no touches. While the flag is
 * false, touches reach the children as usual.
 */
package com.dorrito.reverb;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class InterLinearLayout extends LinearLayout
{
    public InterLinearLayout(Context context)
    {
        super(context);
    }

    public InterLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public InterLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public InterLinearLayout(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // If the flag turns true in the middle of a gesture, the child that is handling it gets a
        // cancel event.
        return PublicClass.helpActivated;
    }
    
}
