package com.dorrobex.third.yoga;

/**
 * Stand-in for the Yoga layout library's justify values (layout types). Constants are the ones
 * YogaEnumConverter names.
 */
public enum YogaJustify {
    FLEX_START,
    FLEX_END,
    CENTER,
    SPACE_BETWEEN,
    SPACE_AROUND,
    SPACE_EVENLY
}
