/*
 * Opens the bid parameter form and sets switches through its model. It checks when darknameflag is
 * visible and what the marker fields hold as the dark switches change.
 */
package kd.scm.bid.formplugin.basedata;

import static kd.scm.bid.formplugin.TestHost.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.scm.bid.formplugin.TestHost;

class BidParameterTest {

    private FormView form;
    private IDataModel model;

    @BeforeEach
    void setUp() {
        // A fresh form on an empty store each time, so one test's values never reach the next.
        TestHost.emptyStore();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bid_parameter");
        form = open(parameter);
        model = form.getModel();
    }

    @Test
    void darkNameFlagShowsOnlyWithTwoDarkSteps() {
        // Visible only with darkopen and darkbidevaluation both on; turning either one off hides
        // it again.
        assertFalse(form.isVisible("darknameflag"));
        model.setValue("darkopen", true);
        assertFalse(form.isVisible("darknameflag"));
        model.setValue("darkbidevaluation", true);
        assertTrue(form.isVisible("darknameflag"));
        model.setValue("darkopen", false);
        assertFalse(form.isVisible("darknameflag"));
    }

    @Test
    void markersFollowTheDarkSwitches() {
        // Defaults: both markers hold 供应商, and the label and name fields hold the darkflag-off
        // text.
        assertEquals("供应商", model.getValue("darkdiyalphabet"));
        assertEquals("供应商", model.getValue("darkdiynumber"));
        assertEquals("darkflag is false", model.getValue("darksteplabletext"));
        assertEquals("darkflag is false", model.getValue("darkdiyname"));

        model.setValue("darkflag", true);
        assertEquals("", model.getValue("darksteplabletext"));
        assertEquals("not null", model.getValue("darkdiyname"));

        model.setValue("darkonlinebideval", true);
        // darkonlinebideval fills the label text, and a blank darkdiynumber empties darkdiyname.
        assertEquals("not null", model.getValue("darksteplabletext"));
        model.setValue("darkdiynumber", " ");
        assertEquals("", model.getValue("darkdiyname"));

        // Turning darkflag off restores the off text in both fields, whatever else is on.
        model.setValue("darkflag", false);
        assertEquals("darkflag is false", model.getValue("darksteplabletext"));
        assertEquals("darkflag is false", model.getValue("darkdiyname"));
    }
}
