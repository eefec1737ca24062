package com.alvotra.classlife.loopj.android.http;

/**
 * A Java object which implements this interface returns valid json representation of itself
 */
public interface JsonValueInterface {
    /**
     * Must return this object's JSON form, already escaped and valid.
     */
    byte[] getEscapedJsonValue();
}
