// Stand-in for the host platform's class: the entity of a bill; its app is the prefix of its id.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return getName().split("_")[0];
    }
}
