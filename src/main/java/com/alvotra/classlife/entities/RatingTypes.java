/*
 * Names three rating scopes: a user within a class, a user worldwide, and a class worldwide.
 */
package com.alvotra.classlife.entities;

public enum RatingTypes 
{
   userInClass,
   userInWorld,
   classInWorld;
}
