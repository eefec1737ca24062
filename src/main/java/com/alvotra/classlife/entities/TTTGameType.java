/*
 * Lists the game modes: single, challenge, and random game.
 */
package com.alvotra.classlife.entities;

public enum TTTGameType 
{
   SINGLE,
   CHALLENGE,
   RANDOMGAME;   
}
