/*
 * Stores Sure as "20" and SureAvoid as "30"; the pending code "10" has no constant.
 */
package kd.scm.bid.common.enums.bidassinvite;

/**
 * 评标邀请确认状态（待确认为 "10"）
 */
public enum BidAssInviteSureStatusEnum {

    Sure("20"),
    SureAvoid("30");

    private final String value;

    BidAssInviteSureStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
