/*
 * Checks that CheckAnnocumentIsSign.isSign, given a project id as text, stays false while the
 * project has no announcement or its announcement has no enrolment, and turns true once a supplier
 * enrolment refers to that announcement.
 */
package kd.scm.bid.formplugin.bill.util;

import static kd.scm.bid.formplugin.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.formplugin.TestHost;

class CheckAnnocumentIsSignTest {

    @Test
    void aProjectIsSignedUpOnceASupplierEnrolsOnItsAnnouncement() {
        TestHost.emptyStore();
        DynamicObject project = record("bid_project", "name", "Road");
        String id = String.valueOf(project.getPkValue());
        assertEquals(Boolean.FALSE, CheckAnnocumentIsSign.isSign(id));

        DynamicObject announcement = record("bid_announcement", "bidproject", project);
        // An announcement alone is not enough; the answer changes only after the enrolment below
        // refers to it.
        assertEquals(Boolean.FALSE, CheckAnnocumentIsSign.isSign(id));
        record("ten_supplierenrollentry", "announcement", announcement);
        assertEquals(Boolean.TRUE, CheckAnnocumentIsSign.isSign(id));
    }
}
