package com.dorrobex.third.yoga;

/**
 * Stand-in for the Yoga layout library's wrap values (layout types). Constants are the ones
 * YogaEnumConverter names.
 */
public enum YogaWrap {
    NO_WRAP,
    WRAP,
    WRAP_REVERSE
}
