// Stand-in for the host platform's class: queries over the host's store.
package kd.bos.servicehelper;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.load(entityName, filters).isEmpty();
    }
}
