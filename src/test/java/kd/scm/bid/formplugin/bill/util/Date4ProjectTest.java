/*
 * Checks that Date4Project.getAlias maps a milestone's index to its Chinese label and returns null
 * for an index no milestone has, such as 9.
 */
package kd.scm.bid.formplugin.bill.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class Date4ProjectTest {

    @Test
    void aMilestonesOrderGivesItsLabel() {
        assertEquals("计划发标日期", Date4Project.getAlias(1));
        // The index is read from the constant itself, so the check holds whatever number
        // planbiddecisiondate carries.
        assertEquals("计划定标完成日期", Date4Project.getAlias(Date4Project.planbiddecisiondate.getIndex()));
        assertNull(Date4Project.getAlias(9));
    }
}
