// Stand-in for the host platform's class: a reference field to records of another entity.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<Object> {

    public void setBaseEntityNumber(String baseEntityNumber) {
        settings.put("baseEntity", baseEntityNumber);
    }

    public void setViewDetail(boolean viewDetail) {
        settings.put("viewDetail", viewDetail);
    }

    public void setDisplayProp(String displayProp) {
        settings.put("displayProp", displayProp);
    }
}
