/*
 * Tells whether any supplier has enrolled for a bid project. It loads the project's announcement
 * and returns false when there is none. Otherwise it returns true only if at least one
 * ten_supplierenrollentry row references that announcement.
 */
package kd.scm.bid.formplugin.bill.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class CheckAnnocumentIsSign {
    @SdkDeprecated
    public static Boolean isSign(String id) {
        DynamicObject announcement = BusinessDataServiceHelper.loadSingle("bid_announcement", "id",
            new QFilter[]{new QFilter("bidproject", "=", id)});
        // 没有公告时不存在报名
        if (announcement == null) {
            return Boolean.FALSE;
        }
        QFilter filter1 = new QFilter("announcement", "=", announcement.getPkValue());
        // Only the announcement field is loaded, since the method needs only to know whether any
        // matching rows exist.
        DynamicObject[] supplierenrollentry = BusinessDataServiceHelper.load("ten_supplierenrollentry", "announcement", new QFilter[] {filter1});
        if (supplierenrollentry != null && supplierenrollentry.length != 0){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
