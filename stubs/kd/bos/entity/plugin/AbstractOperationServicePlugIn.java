// Stand-in for the host platform's class: the base of an entity's operation plug-ins, run inside the operation.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
