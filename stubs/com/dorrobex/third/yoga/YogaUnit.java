package com.dorrobex.third.yoga;

/**
 * Stand-in for the Yoga layout library's value units (layout types), as YogaValue.parse needs them.
 */
public enum YogaUnit {
    POINT,
    PERCENT,
    AUTO,
    UNDEFINED
}
