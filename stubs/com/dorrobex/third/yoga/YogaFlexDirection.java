package com.dorrobex.third.yoga;

/**
 * Stand-in for the Yoga layout library's flex directions (layout types). Constants are the ones
 * YogaEnumConverter names.
 */
public enum YogaFlexDirection {
    ROW,
    ROW_REVERSE,
    COLUMN,
    COLUMN_REVERSE
}
