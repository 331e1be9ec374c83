/*
 * Checks how DynamicObjectUtil.valueToString turns a value into display text according to the
 * property type. The cases are booleans, amounts, combo items, one or several base data
 * references, dates and multi-language text. It also checks that
 * localeDynamicObjectCollectionToLocaleString builds a LocaleString from a collection of
 * per-language rows.
 */
package kd.scm.bid.formplugin.bill.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MuliLangTextProp;

class DynamicObjectUtilTest {

    @Test
    void eachKindOfValueShowsAsItsText() {
        // A null boolean shows as "否".
        assertEquals("否", DynamicObjectUtil.valueToString(new BooleanProp(), null));
        assertEquals("是", DynamicObjectUtil.valueToString(new BooleanProp(), true));
        // A null amount shows as an empty string.
        assertEquals("", DynamicObjectUtil.valueToString(new AmountProp(), null));
        // 12.345 becomes 12.35: two decimal places, with the half rounded up (half-even would give
        // 12.34).
        assertEquals("12.35", DynamicObjectUtil.valueToString(new AmountProp(), new BigDecimal("12.345")));

        ComboProp combo = new ComboProp();
        ValueMapItem pass = new ValueMapItem();
        pass.setValue("1");
        pass.setName(new LocaleString("合格"));
        combo.setComboItems(Arrays.asList(pass));
        // A combo value shows the name of the item whose value matches, here "1".
        assertEquals("合格", DynamicObjectUtil.valueToString(combo, "1"));

        BasedataProp ref = new BasedataProp("supplier", "供应商", "bd_supplier");
        ref.setDisplayProp("name");
        DynamicObject acme = new DynamicObject(new DynamicObjectType("bd_supplier"));
        acme.set("name", "Acme");
        DynamicObject beta = new DynamicObject(new DynamicObjectType("bd_supplier"));
        beta.set("name", "Beta");
        // A single reference shows its display property, set to name just above.
        assertEquals("Acme", DynamicObjectUtil.valueToString(ref, acme));
        DynamicObjectCollection both = new DynamicObjectCollection();
        both.add(acme);
        both.add(beta);
        // Several references show their display values joined by a semicolon, in collection order.
        assertEquals("Acme;Beta", DynamicObjectUtil.valueToString(ref, both));

        // Only the date part is kept; the 09:30 time is dropped.
        assertEquals("2024-03-05", DynamicObjectUtil.valueToString(new DateTimeProp(), new GregorianCalendar(2024, Calendar.MARCH, 5, 9, 30).getTime()));
    }

    @Test
    void aMultiLanguageTextShowsTheCurrentLanguage() {
        LocaleDynamicObjectCollection texts = new LocaleDynamicObjectCollection(new DynamicObjectType("multilanguagetext"));
        texts.addNew().set("localeid", "en_US");
        texts.get(0).set("name", "Road");
        texts.addNew().set("localeid", "zh_CN");
        texts.get(1).set("name", "道路");
        MuliLangTextProp name = new MuliLangTextProp();
        name.setName("name");
        // Of the two language rows, the zh_CN text is the one shown.
        assertEquals("道路", DynamicObjectUtil.valueToString(name, texts));
        assertEquals("Road", DynamicObjectUtil.localeDynamicObjectCollectionToLocaleString("name", texts).getLocaleValue_en());
        // An empty field name gives null instead of a LocaleString.
        assertEquals(null, DynamicObjectUtil.localeDynamicObjectCollectionToLocaleString("", texts));
    }
}
