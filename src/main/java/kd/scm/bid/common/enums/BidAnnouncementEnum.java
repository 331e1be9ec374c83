package kd.scm.bid.common.enums;

/**
 * 公告模板占位符: the key a template holds as {key} for an announcement value.
 */
public enum BidAnnouncementEnum {

    /**
     * The key is the entity "announcement" followed by its field.
     */
    ANNOUNCOMENTTITLE("announcement.annotitle");

    private final String value;

    BidAnnouncementEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
