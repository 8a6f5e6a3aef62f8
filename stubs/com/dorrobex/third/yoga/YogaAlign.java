package com.dorrobex.third.yoga;

/**
 * Stand-in for the Yoga layout library's align values (layout types). Constants are the ones
 * YogaEnumConverter names.
 */
public enum YogaAlign {
    FLEX_START,
    FLEX_END,
    CENTER,
    BASELINE,
    STRETCH,
    SPACE_BETWEEN,
    SPACE_AROUND,
    AUTO
}
