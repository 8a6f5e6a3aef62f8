/*
 * Converts integer codes into Yoga layout enums and converts position types back to integers.
 * Every FromInt method has a default branch, so an unlisted code returns a fixed default instead
 * of throwing. The same code can mean different values in different methods. The two parse methods
 * delegate to YogaValue.parse.
 */
package com.dorrobex.yoga.convert;

import com.dorrobex.third.yoga.YogaAlign;
import com.dorrobex.third.yoga.YogaDisplay;
import com.dorrobex.third.yoga.YogaFlexDirection;
import com.dorrobex.third.yoga.YogaJustify;
import com.dorrobex.third.yoga.YogaOverflow;
import com.dorrobex.third.yoga.YogaPositionType;
import com.dorrobex.third.yoga.YogaValue;
import com.dorrobex.third.yoga.YogaWrap;

public class YogaEnumConverter {

    /**
     * Inverse of positionTypeFromInt for the three listed types. A null type throws
     * NullPointerException, as any switch on a null enum does.
     */
    public static final int positionTypeToInt(YogaPositionType type) {
        switch (type) {
            case STATIC:
                return 0;
            case RELATIVE:
                return 1;
            case ABSOLUTE:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Only code 1 hides the node; any other code gives FLEX.
     */
    public static final YogaDisplay displayFromInt(int i) {
        switch (i) {
            case 1:
                return YogaDisplay.NONE;
            default:
                return YogaDisplay.FLEX;
        }
    }

    /**
     * This code set differs from alignItemsFromInt. AUTO is -1, and 3, 5 and 6 all give
     * FLEX_START. Example: 5 gives FLEX_START here but AUTO in alignItemsFromInt.
     */
    public static final YogaAlign alignSelfFromInt(int i) {
        switch (i) {
            case 1:
                return YogaAlign.FLEX_END;
            case 2:
                return YogaAlign.CENTER;
            case 4:
                return YogaAlign.STRETCH;
            case 5:
            case 6:
            default:
                return YogaAlign.FLEX_START;
            case -1:
                return YogaAlign.AUTO;
        }
    }

    /**
     * Any code other than 1 or 2 gives VISIBLE.
     */
    public static final YogaOverflow overflowFromInt(int i) {
        switch (i) {
            case 1:
                return YogaOverflow.HIDDEN;
            case 2:
                return YogaOverflow.SCROLL;
            default:
                return YogaOverflow.VISIBLE;
        }
    }

    /**
     * Unknown codes give RELATIVE, the same default that positionTypeToInt uses.
     */
    public static final YogaPositionType positionTypeFromInt(int i) {
        switch (i) {
            case 0:
                return YogaPositionType.STATIC;
            case 2:
                return YogaPositionType.ABSOLUTE;
            case 1:
            default:
                return YogaPositionType.RELATIVE;
        }
    }

    /**
     * Code 2 and any unknown code give COLUMN. Example: 7 gives COLUMN.
     */
    public static YogaFlexDirection flexDirectionFromInt(int i) {
        switch (i) {
            case 0:
                return YogaFlexDirection.ROW;
            case 1:
                return YogaFlexDirection.ROW_REVERSE;
            case 2:
            default:
                return YogaFlexDirection.COLUMN;
            case 3:
                return YogaFlexDirection.COLUMN_REVERSE;
        }
    }

    /**
     * Any code other than 1 or 2 gives NO_WRAP.
     */
    public static YogaWrap wrapFromInt(int i) {
        switch (i) {
            case 1:
                return YogaWrap.WRAP;
            case 2:
                return YogaWrap.WRAP_REVERSE;
            default:
                return YogaWrap.NO_WRAP;
        }
    }

    /**
     * Code 4 is STRETCH and 5 is AUTO; SPACE_BETWEEN and SPACE_AROUND are not reachable from this
     * method.
     */
    public static YogaAlign alignItemsFromInt(int i) {
        switch (i) {
            case 1:
                return YogaAlign.FLEX_END;
            case 2:
                return YogaAlign.CENTER;
            case 3:
                return YogaAlign.BASELINE;
            case 4:
                return YogaAlign.STRETCH;
            case 5:
                return YogaAlign.AUTO;
            default:
                return YogaAlign.FLEX_START;
        }
    }

    /**
     * The codes are shifted against alignItemsFromInt. Here 3 and 4 are SPACE_BETWEEN and
     * SPACE_AROUND, 5 is STRETCH and 6 is AUTO.
     */
    public static YogaAlign alignContentFromInt(int i) {
        switch (i) {
            case 1:
                return YogaAlign.FLEX_END;
            case 2:
                return YogaAlign.CENTER;
            case 3:
                return YogaAlign.SPACE_BETWEEN;
            case 4:
                return YogaAlign.SPACE_AROUND;
            case 5:
                return YogaAlign.STRETCH;
            case 6:
                return YogaAlign.AUTO;
            default:
                return YogaAlign.FLEX_START;
        }
    }

    /**
     * Any unlisted code, negative values included, gives FLEX_START.
     */
    public static YogaJustify justifyFromInt(int i) {
        switch (i) {
            case 1:
                return YogaJustify.FLEX_END;
            case 2:
                return YogaJustify.CENTER;
            case 3:
                return YogaJustify.SPACE_BETWEEN;
            case 4:
                return YogaJustify.SPACE_AROUND;
            case 5:
                return YogaJustify.SPACE_EVENLY;
            default:
                return YogaJustify.FLEX_START;
        }
    }

    /**
     * Keeps only the value field of the parsed result and drops the rest of the parsed YogaValue.
     */
    public static float parseFloatValue(String value) {
        return YogaValue.parse(value).value;
    }

    public static YogaValue parseValue(String value) {
        return YogaValue.parse(value);
    }

}
