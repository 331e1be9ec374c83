/*
 * Turns an entity property value into display text and converts localized entry collections into
 * LocaleString values. valueToString picks a branch by property type: booleans become localized
 * yes or no, null becomes empty, amounts and decimals are scaled, combo values map to item names,
 * multilingual text goes through the locale conversion, dates are formatted, and basedata values
 * or collections are rendered through their display property. The String overload reads one text
 * per locale row; the property overload delegates to it by name.
 */
package kd.scm.bid.formplugin.bill.util;

import java.text.SimpleDateFormat;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @description: 动态值
 */
public class DynamicObjectUtil {
    public static final String FORMAT = "yyyy-MM-dd";

    /**
     * 获取当前值的文本
     * @param property
     * @param value
     */
    @SdkDeprecated
    public static String valueToString(IDataEntityProperty property, Object value) {
        // Booleans are tested before the null check, so a null boolean renders as the localized no
        // text rather than empty.
        if (property instanceof BooleanProp) {
            return null != value && ((Boolean)value).booleanValue() ? ResManager.loadKDString("是", "DynamicObjectUtil_0", "scm-bid-formplugin", new Object[0]) : ResManager.loadKDString("否", "DynamicObjectUtil_1", "scm-bid-formplugin", new Object[0]);
        } else if (null == value) {
            return "";
        } else if (property instanceof AmountProp) {
            // Amounts use a fixed scale of 2, while decimals use the scale declared on the
            // property.
            return NumberUtil.setScale(value, 2).toString();
        } else if (property instanceof DecimalProp) {
            return NumberUtil.setScale(value, ((DecimalProp)property).getScale()).toString();
        } else if (property instanceof ComboProp) {
            // The value's string form is looked up as a combo item, and that result is what is
            // shown.
            return ((ComboProp)property).getItemByName(value.toString());
        } else if (property instanceof MuliLangTextProp) {
            LocaleString localeString = new LocaleString("");
            if (value instanceof LocaleDynamicObjectCollection) {
                localeString = localeDynamicObjectCollectionToLocaleString(property, (LocaleDynamicObjectCollection)value);
                // A null result or a blank current-locale value yields empty text.
                return localeString != null && !StringUtils.isBlank(localeString.getLocaleValue()) ? localeString.getLocaleValue() : "";
            } else {
                return value.toString();
            }
        } else if (!(property instanceof DateProp) && !(property instanceof DateTimeProp)) {
            if (value instanceof DynamicObject) {
                // A single DynamicObject is cast to a BasedataProp property and its display
                // property value is returned.
                return ((DynamicObject)value).get(((BasedataProp)property).getDisplayProp()).toString();
            } else if (value instanceof Collection) {
                Collection<?> coll = (Collection)value;
                StringBuilder valStr = new StringBuilder();
                boolean isFirst = true;

                // Items are joined with semicolons and no trailing separator, e.g. A, B and C give
                // "A;B;C".
                for (Object obj : coll) {
                    if (!isFirst) {
                        valStr.append(';');
                    }

                    String val = null;
                    if (obj instanceof DynamicObject) {
                        if (property instanceof MulBasedataProp) {
                            // For multi-select basedata each row wraps the referenced object under
                            // fbasedataid, and the display property comes from the referenced base
                            // property.
                            DynamicObject refBdObj = (DynamicObject)((DynamicObject)obj).get("fbasedataid");
                            BasedataProp prop = (BasedataProp)((MulBasedataProp)property).getRefBaseProp();
                            val = refBdObj.get(prop.getDisplayProp()).toString();
                        } else if (property instanceof BasedataProp) {
                            val = ((DynamicObject)obj).get(((BasedataProp)property).getDisplayProp()).toString();
                        }
                    }

                    // Items that are not DynamicObjects, or whose property is neither basedata
                    // type, fall back to toString.
                    if (null == val) {
                        val = obj.toString();
                    }

                    valStr.append(val);
                    isFirst = false;
                }

                return valStr.toString();
            } else {
                return value.toString();
            }
        } else {
            // Dates and datetimes share the date-only pattern, so the time of day is dropped.
            return (new SimpleDateFormat("yyyy-MM-dd")).format(value);
        }
    }

    public static LocaleString localeDynamicObjectCollectionToLocaleString(IDataEntityProperty property, LocaleDynamicObjectCollection localDoColl) {
        return property == null ? null : localeDynamicObjectCollectionToLocaleString(property.getName(), localDoColl);
    }

    public static LocaleString localeDynamicObjectCollectionToLocaleString(String propName, LocaleDynamicObjectCollection localDoColl) {
        // A blank name or a null or empty collection yields null rather than an empty
        // LocaleString.
        if (!StringUtils.isEmpty(propName) && null != localDoColl && localDoColl.size() != 0) {
            IDataEntityProperty localeProp = localDoColl.getLocaleIdProperty();
            LocaleString ls = new LocaleString();
            int size = localDoColl.size();

            for(int i = 0; i < size; ++i) {
                DynamicObject ldo = (DynamicObject)localDoColl.get(i);
                if (ldo != null) {
                    // Each row supplies its locale id from the collection's locale id property and
                    // its text from the named property; null rows are skipped.
                    String tmpLocaleID = ldo.getString(localeProp.getName());
                    String localeText = ldo.getString(propName);
                    ls.setItem(tmpLocaleID, localeText);
                }
            }

            return ls;
        } else {
            return null;
        }
    }
}
