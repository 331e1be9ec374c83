// Stand-in for the host platform's class: an operation run on a form.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {

    private final String operateKey;

    private final OperateOption option;
    private String entityId;

    public FormOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    /** The variables the operation runs with; plug-ins may add to them before it runs. */
    public OperateOption getOption() {
        return option;
    }

    /** The entity of the form the operation runs on; the host sets it. */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
