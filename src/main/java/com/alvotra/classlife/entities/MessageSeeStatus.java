/*
 * Read state of a message; new outgoing messages start as UN_READ.
 */
package com.alvotra.classlife.entities;

public enum MessageSeeStatus {
	UN_READ, READ
}
