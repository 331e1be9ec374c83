// Stand-in for the host platform's class: the message center. Messages sent are kept and readable.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final List<MessageInfo> SENT = new ArrayList<>();

    /**
     * Returns the running count as id.
     */
    public static synchronized Long sendMessage(MessageInfo messageInfo) {
        SENT.add(messageInfo);
        return (long) SENT.size();
    }

    /** The messages sent so far, oldest first. */
    public static synchronized List<MessageInfo> sent() {
        return new ArrayList<>(SENT);
    }

    public static synchronized void clear() {
        SENT.clear();
    }
}
