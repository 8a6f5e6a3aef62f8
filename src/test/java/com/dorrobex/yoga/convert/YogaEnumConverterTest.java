/*
 * Checks that the YogaEnumConverter decoders give each property its own default for unknown codes.
 * It also checks that the same integer means different values per property, that position types
 * round-trip, and that string values parse.
 */
package com.dorrobex.yoga.convert;

import static com.dorrobex.yoga.convert.YogaEnumConverter.*;
import static org.junit.Assert.*;

import com.dorrobex.third.yoga.YogaAlign;
import com.dorrobex.third.yoga.YogaDisplay;
import com.dorrobex.third.yoga.YogaFlexDirection;
import com.dorrobex.third.yoga.YogaJustify;
import com.dorrobex.third.yoga.YogaOverflow;
import com.dorrobex.third.yoga.YogaPositionType;
import com.dorrobex.third.yoga.YogaUnit;
import com.dorrobex.third.yoga.YogaValue;
import com.dorrobex.third.yoga.YogaWrap;

import org.junit.Test;

public class YogaEnumConverterTest {

    @Test
    public void unknownCodesGiveEachDecodersDefault() {
        // 42 matches no code for any property, so each decoder returns its own default.
        int unknown = 42;
        assertEquals(YogaDisplay.FLEX, displayFromInt(unknown));
        assertEquals(YogaAlign.FLEX_START, alignSelfFromInt(unknown));
        assertEquals(YogaAlign.FLEX_START, alignItemsFromInt(unknown));
        assertEquals(YogaAlign.FLEX_START, alignContentFromInt(unknown));
        assertEquals(YogaOverflow.VISIBLE, overflowFromInt(unknown));
        assertEquals(YogaPositionType.RELATIVE, positionTypeFromInt(unknown));
        assertEquals(YogaFlexDirection.COLUMN, flexDirectionFromInt(unknown));
        assertEquals(YogaWrap.NO_WRAP, wrapFromInt(unknown));
        assertEquals(YogaJustify.FLEX_START, justifyFromInt(unknown));
    }

    @Test
    public void codesDifferPerPropertyAndValuesParse() {
        assertEquals(YogaAlign.AUTO, alignSelfFromInt(-1));
        assertEquals(YogaAlign.FLEX_START, alignSelfFromInt(3));
        assertEquals(YogaAlign.STRETCH, alignSelfFromInt(4));
        // Code 3 decodes per property: FLEX_START for alignSelf, BASELINE for alignItems and
        // SPACE_BETWEEN for alignContent.
        assertEquals(YogaAlign.BASELINE, alignItemsFromInt(3));
        assertEquals(YogaAlign.AUTO, alignItemsFromInt(5));
        assertEquals(YogaAlign.SPACE_BETWEEN, alignContentFromInt(3));
        assertEquals(YogaAlign.SPACE_AROUND, alignContentFromInt(4));
        assertEquals(YogaAlign.STRETCH, alignContentFromInt(5));
        assertEquals(YogaAlign.AUTO, alignContentFromInt(6));
        assertEquals(YogaFlexDirection.COLUMN_REVERSE, flexDirectionFromInt(3));
        assertEquals(YogaFlexDirection.COLUMN, flexDirectionFromInt(-1));
        assertEquals(YogaDisplay.NONE, displayFromInt(1));
        assertEquals(YogaDisplay.FLEX, displayFromInt(-1));
        // Encoding then decoding every position type must return the same constant.
        for (YogaPositionType type : YogaPositionType.values()) {
            assertEquals(type, positionTypeFromInt(positionTypeToInt(type)));
        }
        // The percent sign is dropped and the number is kept, so "50%" gives 50.
        assertEquals(50f, parseFloatValue("50%"), 0f);
        YogaValue auto = parseValue("auto");
        assertEquals(YogaUnit.AUTO, auto.unit);
        // NaN never equals itself, so isNaN is used instead of assertEquals.
        assertTrue(Float.isNaN(auto.value));
    }
}
