package com.dorrobex.third.yoga;

/**
 * Stand-in for the Yoga layout library's value (layout types): a number and its unit.
 */
public class YogaValue {

    public final float value;
    public final YogaUnit unit;

    public YogaValue(float value, YogaUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    /**
     * "12.5" is points, "50%" percent, "auto" and "undefined" have no number (NaN).
     * Any other text throws NumberFormatException; null gives null.
     */
    public static YogaValue parse(String s) {
        if (s == null) {
            return null;
        }
        if ("undefined".equals(s)) {
            return new YogaValue(Float.NaN, YogaUnit.UNDEFINED);
        }
        if ("auto".equals(s)) {
            return new YogaValue(Float.NaN, YogaUnit.AUTO);
        }
        if (s.endsWith("%")) {
            return new YogaValue(Float.parseFloat(s.substring(0, s.length() - 1)), YogaUnit.PERCENT);
        }
        return new YogaValue(Float.parseFloat(s), YogaUnit.POINT);
    }
}
