package com.dorrobex.third.yoga;

/**
 * Stand-in for the Yoga layout library's display values (layout types). Constants are the ones
 * YogaEnumConverter names.
 */
public enum YogaDisplay {
    FLEX,
    NONE
}
