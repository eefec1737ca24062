/*
 * Lists the kinds of content a message can carry, including an UNDEFINED value.
 */
package com.alvotra.classlife.entities;

public enum MsgContentType 
{
   TEXT,
   PHOTO,
   STICKER,
   GAME,
   UNDEFINED
}
