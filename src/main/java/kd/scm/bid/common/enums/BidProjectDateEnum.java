/*
 * Lists the project's date milestones in process order, each with a localized display name.
 * getAlias passes the Chinese text as the default to ResManager under the constant's resource id
 * in scm-bid-formplugin, and it does this on every call.
 */
package kd.scm.bid.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 招标立项时间节点：常量名即立项上的日期字段，index 为节点先后
 */
public enum BidProjectDateEnum {

    /**
     * Indexes run 1 to 11 in declaration order, so getIndex equals ordinal() + 1 for every
     * constant.
     */
    enrolldeadline(1, "投标报名截止时间", "BidProjectDateEnum_0"),
    planbidpublishdate1(2, "计划发标日期", "BidProjectDateEnum_1"),
    plananswerquestiontime(3, "答疑截止时间", "BidProjectDateEnum_2"),
    answeringendtime(4, "计划答疑完成日期", "BidProjectDateEnum_3"),
    technicaldocenddate(5, "技术标书编制截止时间", "BidProjectDateEnum_4"),
    commercialdocenddate(6, "商务标书编制截止时间", "BidProjectDateEnum_5"),
    planbidopendeadline(7, "统一回标截止时间", "BidProjectDateEnum_6"),
    busbackbidtime(8, "商务回标截止时间", "BidProjectDateEnum_7"),
    planbidevaluationdate(9, "计划评标完成日期", "BidProjectDateEnum_8"),
    bidbustalkdate(10, "计划商务谈判完成日期", "BidProjectDateEnum_9"),
    planbiddecisiondate(11, "计划定标完成日期", "BidProjectDateEnum_10");

    private final int index;
    private final String alias;
    private final String resourceId;

    BidProjectDateEnum(int index, String alias, String resourceId) {
        this.index = index;
        this.alias = alias;
        this.resourceId = resourceId;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The alias field holds the default text handed to ResManager, not necessarily the string
     * returned.
     */
    public String getAlias() {
        return ResManager.loadKDString(alias, resourceId, "scm-bid-formplugin");
    }
}
