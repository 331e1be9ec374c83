/*
 * Nine constants, each a timeliness prefix joined to a progress suffix, with no stored value.
 */
package kd.scm.bid.common.enums;

/**
 * 项目流程节点的进度：提前、按时、延迟 × 未开始、进行中、已完成
 */
public enum ProjectProcess {

    BEFORE_DISBEGIN, BEFORE_RUNNING, BEFORE_FINISH,
    NORMAL_DISBEGIN, NORMAL_RUNNING, NORMAL_FINISH,
    LATER_DISBEGIN, LATER_RUNNING, LATER_FINISH
}
