// Stand-in for the host platform's class: saves records into the host's store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {

    public static void save(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        Store.save(new DynamicObject[]{dataEntity});
    }

    /** Writes the fields of existing records back into the store. */
    public static void update(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
    }
}
