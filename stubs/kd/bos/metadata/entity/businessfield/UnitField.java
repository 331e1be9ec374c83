// Stand-in for the host platform's class: a reference to a unit of measure.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.EntityMetadata;

public class UnitField extends BasedataField {

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        settings.put("entity", entityMetadata.getNumber());
    }
}
