/*
 * Tags a list row's role as header, middle, bottom or divider.
 */
package com.alvotra.classlife.entities;

public enum ListItemTypes {
    HEADER, MIDDLE, BOTTOM, DIVIDER
}
