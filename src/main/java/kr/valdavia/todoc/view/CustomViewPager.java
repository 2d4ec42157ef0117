/*
 * ViewPager whose swiping can be turned off at runtime: while paging is disabled, touch handling
 * and interception both report events as unhandled, so drags never change pages, and exceptions
 * from the base handlers are caught rather than propagated.
 */
package kr.valdavia.todoc.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CustomViewPager extends ViewPager {
    /**
     * Starts true, so a pager built from layout swipes normally until setPagingDisabled is called.
     */
    private boolean enabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (enabled) {
                return super.onTouchEvent(event);
            }
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Log.e("INFO", sw.toString());
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            if (enabled) {
                return super.onInterceptTouchEvent(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed intercept still claims the gesture, keeping it from the child views.
            return true;
        }
        return false;
    }
    public void setPagingEnabled() {
        enabled = true;
    }

    public void setPagingDisabled() {
        enabled = false;
    }
}
