/*
 * Callback interface whose single method, fire, receives one string.
 */
package com.alvotra.classlife.helpers;

public interface NetCallback {
    public abstract void fire(String string);
}
