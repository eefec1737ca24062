/*
 * Enumerates notification categories for messages, board content and files, diary entries, and
 * games.
 */
package com.alvotra.classlife.entities;

public enum NotifTypes 
{
   GENERAL_MESSAGE,
   PRIVATE_MESSAGE,
   BOARD_CONTENT,
   BPARD_FILES,
   DIARY,
   DIARY_DZ,
   DIARY_GDZ,
   GAME
}
