package com.dorrobex.third.yoga;

/**
 * Stand-in for the Yoga layout library's position types (layout types). Constants are the ones
 * YogaEnumConverter names.
 */
public enum YogaPositionType {
    STATIC,
    RELATIVE,
    ABSOLUTE
}
