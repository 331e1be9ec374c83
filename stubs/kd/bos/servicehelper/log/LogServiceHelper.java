// Stand-in for the host platform's class: the operation log; entries are kept and readable.
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {

    private static final List<String[]> LOGS = new ArrayList<>();

    /** Logs an operation on the form: its entity, the operation's name and description. */
    public static synchronized void addLog(IFormView view, String opName, String opDescription) {
        LOGS.add(new String[]{view.getEntityId(), opName, opDescription});
    }

    /** The entries logged so far: entity, operation name, description. */
    public static synchronized List<String[]> getLogs() {
        return new ArrayList<>(LOGS);
    }

    /** Logs a built entry: its entity, the operation's name and description. */
    public static synchronized void addLog(AppLogInfo logInfo) {
        LOGS.add(new String[]{logInfo.getBizObjID(), logInfo.getOpName(), logInfo.getOpDescription()});
    }
}
