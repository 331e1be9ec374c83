// Stand-in for the host platform's class: an entry of an entity: a row type with its fields.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
