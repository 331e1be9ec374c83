/*
 * Each value is the dotted key a template placeholder holds, always starting with "project.", and
 * getValue returns it for matching {key} in a template.
 */
package kd.scm.bid.common.enums;

/**
 * 招标项目模板占位符: the key a template holds as {key} for a project value.
 */
public enum BidProjectEnum {

    NAME("project.name"),
    CONTENT("project.content"),
    /**
     * A two-level path: the name of the project's purchase type.
     */
    PURTYPE_NAME("project.purtype.name"),
    /**
     * ENDTIME maps to the enrolment deadline field, the same field named enrolldeadline in
     * BidProjectDateEnum.
     */
    ENDTIME("project.enrolldeadline"),
    QUALIFICATIONREQUIRED("project.qualificationrequired"),
    CONTACT("project.contact"),
    CONTACTTEL("project.contacttel"),
    ADDRESS("project.address"),
    EMAIL("project.email"),
    FAX("project.fax"),
    BIDMODE("project.bidmode"),
    ORG("project.org"),
    PURDESCRIPTION("project.purdescription"),
    PURENTRYPROJECT("project.purentryproject"),
    SUPPLIERINVIENDDATE("project.supplierinvienddate"),
    TECHNICALDOCENDDTAE("project.technicaldocenddate"),
    COMMERCIALDOCENDDATE("project.commercialdocenddate"),
    BIDPUBLISHDATE("project.bidpublishdate"),
    ANSWERQUESTIONTIME("project.answerquestiontime"),
    ANSWERCOMPLETE("project.answercomplete"),
    BIDOPENDEADLINE("project.bidopendeadline"),
    BIDEVALUATIONDATE("project.bidevaluationdate"),
    BIDDECISIONDATE("project.biddecisiondate"),
    APPROACHDATE("project.approachdate");

    private final String value;

    BidProjectEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
