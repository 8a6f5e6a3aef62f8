package com.dorrobex.third.yoga;

/**
 * Stand-in for the Yoga layout library's overflow values (layout types). Constants are the ones
 * YogaEnumConverter names.
 */
public enum YogaOverflow {
    VISIBLE,
    HIDDEN,
    SCROLL
}
