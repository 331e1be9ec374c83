// Stand-in for the host platform's class: the properties of an entity, by name (any case).
package kd.bos.dataentity.metadata.clr;

import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends TreeMap<String, IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    public DataEntityPropertyCollection() {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
