/*
 * Single-method callback that receives a message code and its text.
 */
package com.alvotra.classlife.services;

public interface MessageListener {
	void onMessage(int msgCode, String msg);
}
