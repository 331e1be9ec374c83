// Stand-in for the host platform's class: the base of an entity's operation plug-ins, run inside the operation.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    private OperateOption option = OperateOption.create();

    /** The variables the operation was invoked with. */
    public OperateOption getOption() {
        return option;
    }

    /** The host hands the plug-in the operation's variables. */
    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
