package com.alvotra.classlife.customviews.observing;

/**
 * Listener that a Scrollable notifies. It is registered through Scrollable.setScrollViewCallbacks.
 */
public interface ObservableScrollViewCallbacks {
    /**
     * 滚动时的回调
     *
     * @param scrollY               当前scrollY的值
     * @param dragging              是否被拖拽
     * @param firstScroll           是否被滚动
     */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    /**
     * 按下事件时的回调
     */
    void onDownMotionEvent();

    /**
     * 抬起或取消事件时的回调
     *
     * @param scrollState 滚动状态
     */
    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
