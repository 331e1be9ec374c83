// Stand-in for the host platform's class: base data control. The stand-in shares every record with
// every org, so there is no filter to add.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** The filter of the records the org may use, or null when all may be used. */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return null;
    }
}
