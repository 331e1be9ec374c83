/*
 * Bare constants with no stored value, so callers compare them by identity or name().
 */
package kd.scm.bid.common.enums;

/**
 * 招标流程环节，其后续环节由服务检查、删除或重新生成
 */
public enum BidStepEnum {

    BidProject,
    BidOpen,
    BidEvaluation
}
