/*
 * Supplies the fixed column keys of the expert scoring grid through instance getters: expert id
 * and name, major type, the technical and commercial flags, supplier id and the technical and
 * commercial columns.
 */
package kd.scm.bid.common.constant.entity;

/**
 * 评标专家打分表格的固定列标题
 */
public class BidEvaluationConstant {

    public String getColNameProficientId() {
        return "profId";
    }

    public String getColNameProficientName() {
        return "profName";
    }

    public String getColNameMagorType() {
        return "majorType";
    }

    public String getColNameIsTechnical() {
        return "isTechnical";
    }

    public String getColNameIsCommercial() {
        return "isCommercial";
    }

    /**
     * Lower-case, unlike the camel-case keys above, so lookups must use this exact spelling.
     */
    public String getColNameSupplierId() {
        return "supplierid";
    }

    public String getColNameTechnical() {
        return "technical";
    }

    public String getColNameCommercial() {
        return "commercial";
    }
}
