/*
 * Enumerates notification kinds for a comment, a like and answertocom, all named in lower case.
 */
package com.alvotra.classlife.entities;

public enum Notifications 
{
   comment,
   like,
   answertocom,
}
