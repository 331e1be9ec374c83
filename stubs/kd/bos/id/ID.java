// Stand-in for the host platform's class: new ids, from the store's running number.
package kd.bos.id;

import kd.bos.host.Store;

public class ID {

    public static long genLongId() {
        return Store.nextId();
    }
}
