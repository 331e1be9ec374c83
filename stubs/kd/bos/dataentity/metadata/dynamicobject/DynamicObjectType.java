// Stand-in for the host platform's class: the type of a data entity, named after its entity or entry key.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /**
     * The declared property of that name, or null; a type declared in the entities' field lists
     * (an entity type) answers for its fields, a plain type declares none.
     */
    public IDataEntityProperty getProperty(String name) {
        // Always null in this stub, unlike the host, which gives the declared property.
        return null;
    }

    public String getName() {
        return name;
    }

    /** The declared properties by name; a schemaless type declares none. */
    public kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties() {
        return new kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection();
    }

    /** The app of the entity: its id's prefix before "_". */
    public String getAppId() {
        return name.split("_")[0];
    }
}
