package net.mivorio.dev260045.app551366;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Defines a TextView class that always reports itself as focused, so its text can scroll.
 */
public class ScrollingTextView extends TextView {

    /**
     * Creates an instance of the class.
     *
     * @param context
     *          The context the TextView is running in,
     *          through which it can access the current theme, resources, etc.
     */
    public ScrollingTextView(Context context) {
        super(context);
    }

    /**
     * Creates an instance of the class.
     *
     * @param context
     *          The context the TextView is running in,
     *          through which it can access the current theme, resources, etc.
     * @param attrs
     *          The attributes of the XML tag that is inflating the TextView.
     */
    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates an instance of the class.
     *
     * @param context
     *          The context the TextView is running in,
     *          through which it can access the current theme, resources, etc.
     * @param attrs
     *          The attributes of the XML tag that is inflating the TextView.
     * @param defStyle
     *          The default style to apply to this view. If 0, no style will be applied
     *          (beyond what is included in the theme). This may either be an attribute
     *          resource, whose value will be retrieved from the current theme, or an
     *          explicit style resource.
     */
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFocused() {
        // TextView runs marquee scrolling only on focused views. Returning true keeps the marquee
        // going whichever view really holds focus.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        // Losing focus is never passed to the superclass, so it cannot stop the marquee. Gaining
        // focus is still passed on.
        if(focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        // The same applies to window focus. Losing it is not passed on, so the superclass never
        // reacts when another window takes focus.
        if(focused) {
            super.onWindowFocusChanged(focused);
        }
    }

}
