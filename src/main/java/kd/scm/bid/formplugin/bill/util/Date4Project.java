/*
 * Enumerates eight planned project dates, each with a numeric code from 1 to 8 and a localized
 * caption loaded through MultiLangEnumBridge. getAlias(int) scans the constants for the matching
 * code and returns its caption, or null when no constant matches, for example code 9.
 */
package kd.scm.bid.formplugin.bill.util;

public enum Date4Project {
    planbidpublishdate1(1,new MultiLangEnumBridge("计划发标日期", "Date4Project_0", "scm-bid-formplugin")),
    plananswerquestiontime(2,new MultiLangEnumBridge("答疑截止时间", "Date4Project_1", "scm-bid-formplugin")),
    answeringendtime(3,new MultiLangEnumBridge("计划答疑完成日期", "Date4Project_2", "scm-bid-formplugin")),
    planbidopendeadline(4,new MultiLangEnumBridge("统一回标截止时间", "Date4Project_7", "scm-bid-formplugin")),
    busbackbidtime(5,new MultiLangEnumBridge("商务回标截止时间", "Date4Project_8", "scm-bid-formplugin")),
    planbidevaluationdate(6,new MultiLangEnumBridge("计划评标完成日期", "Date4Project_4", "scm-bid-formplugin")),
    bidbustalkdate(7,new MultiLangEnumBridge("计划商务谈判完成日期", "Date4Project_6", "scm-bid-formplugin")),
    planbiddecisiondate(8,new MultiLangEnumBridge("计划定标完成日期", "Date4Project_5", "scm-bid-formplugin")),
    ;
    /**
     * The code equals ordinal plus one here, but getAlias matches on this stored code, so
     * inserting a constant does not shift existing codes.
     */
    private int code;
    private MultiLangEnumBridge bridge = null;

    Date4Project(int code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public int getIndex() {
        return code;
    }

    public static String getAlias(int code) {
        for (Date4Project dp : values()) {
            if (code == dp.getIndex()) {
                return dp.getAlias();
            }
        }
        return null;
    }

    public String getAlias() {
        return bridge.loadKDString();
    }
}
