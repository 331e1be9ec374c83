package kd.scm.bid.common.util;

import java.util.HashSet;

import kd.scm.bid.common.enums.MyTenderStatus;

/**
 * 投标文件状态
 */
public class MyTenderStatusUtil {

    /** The statuses a tender passes through before the given one, as a new set the caller may change. */
    public static HashSet<MyTenderStatus> getPreviousValidStatus(MyTenderStatus status) {
        HashSet<MyTenderStatus> previous = new HashSet<>();
        for (MyTenderStatus each : MyTenderStatus.values()) {
            // Follows the enum's declaration order, so reordering the constants changes the
            // result; the first constant gives an empty set.
            if (each.ordinal() < status.ordinal()) {
                previous.add(each);
            }
        }
        return previous;
    }
}
