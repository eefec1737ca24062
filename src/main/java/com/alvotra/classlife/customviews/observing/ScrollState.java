/*
 * Scroll direction given to onUpOrCancelMotionEvent: stopped, up or down.
 */
package com.alvotra.classlife.customviews.observing;

public enum ScrollState {
    STOP, UP, DOWN
}
