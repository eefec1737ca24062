package com.alvotra.classlife.customviews.observing;

import android.view.ViewGroup;

/**
 * Contract for views whose vertical position is counted in pixels from the top, with 0 meaning
 * fully scrolled up. These views report their events to ObservableScrollViewCallbacks.
 */
public interface Scrollable {

    /**
     * Returns the current vertical scroll position.
     * The position is measured in pixels from the top of the view.
     * When the view is scrolled to the top, the returned value is 0.
     *
     * @return the vertical scroll position of the Scrollable
     */
    int getCurrentScrollY();

    /**
     * Immediately updates the main content view's vertical scroll position.
     * The position is measured in pixels from the top of the view.
     * When the scroll position is 0 the view is completely scrolled to the top.
     *
     * @param scrollY the new vertical scroll position of the main content view
     */
    void scrollVerticallyTo(int scrollY);

    /**
     * Set the ObservableScrollViewCallbacks.
     * The ObservableScrollViewCallbacks are used to notify events of the Scrollable,
     * like scrolled.
     *
     * @param listener ObservableScrollViewCallbacks
     */
    void setScrollViewCallbacks(ObservableScrollViewCallbacks listener);

    /**
     * Optionally sets a ViewGroup on which the touch events are intercepted.
     *
     * @param viewGroup Scrollable child view of this viewGroup can be scrolled by the dragging
     */
    void setTouchInterceptionViewGroup(ViewGroup viewGroup);
}
