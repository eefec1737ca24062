/*
 * States for delivery and photo upload; new outgoing messages start at WAITING and IN_PROCESS.
 */
package com.alvotra.classlife.entities;

/**
 * Message delivery status
 *
 */
public enum MessageStatus {
	SENT, NOT_SENT, WAITING, IN_PROCESS, PHOTO_UPLOADING, PHOTO_UPLOADED
}
