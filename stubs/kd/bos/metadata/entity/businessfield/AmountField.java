// Stand-in for the host platform's class: an amount field in the currency of another field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DecimalField;

public class AmountField extends DecimalField {

    public void setCurrencyFieldId(String currencyFieldId) {
        settings.put("currencyFieldId", currencyFieldId);
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        settings.put("entity", entityMetadata.getNumber());
    }
}
