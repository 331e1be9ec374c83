// Stand-in for the host platform's class: the operation log; entries are kept in memory.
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

    /** Logs a built entry: its entity, the operation's name and description. */
    public static synchronized void addLog(AppLogInfo logInfo) {
        LOGS.add(new String[]{logInfo.getBizObjID(), logInfo.getOpName(), logInfo.getOpDescription()});
    }
}
