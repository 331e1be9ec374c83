package kd.scm.bid.business.bill;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 公告服务
 */
public interface IBidAnnocumentService {

    /** 旧数据：单据状态 L（已发布）改为已审核、发布状态 L */
    void update();

    /** 撤销发布：单据回到暂存、未发布 */
    void changeBillStatusToA(Object pk);

    /** 发布：发布状态 L 与发布时间 */
    void changeBillStatusToL(Object pk, Date publishDate);

    /** 单据附件面板的附件（url、name、entityNum） */
    List<Map<String, Object>> getBillAttach(Object formId, Object pk);

    /**
     * The pk of the decision's project.
     */
    Object getProjectPKId(Object decisionPk);

    /**
     * {"projectPkid": the project pk, "sectionList": a mutable list of {"sectionPkid", "sectionName"}},
     * or null when the decision has no project.
     */
    Map<String, Object> getPidAndSecCol(Object decisionPk);

    /**
     * The status of the section's announcement of that type ("L" once released), or null when there is none.
     */
    String getBillStatus(Object projectPk, String annoType, Object sectionPk);

    /**
     * The status of the project's announcement of that type ("L" once released), or null when there is none.
     */
    String getBillStatus(Object projectPk, String annoType);

    /**
     * 把公告中的状态改成撤销发布: the section's released announcement goes back to saved and unpublished.
     */
    void changeAnnoStatusToA(Object projectPk, String annoType, Object sectionPk);

    /**
     * The project's released announcements of that type go back to saved and unpublished.
     */
    void changeAnnoStatusToA(Object projectPk, String annoType);

    /**
     * What the preview shows of the announcement (annotype, annotitle, content, publishdate, pkvalue), or null.
     * A section pk that is not a section (Boolean.FALSE) takes the project's first announcement of the type.
     */
    Map<String, Object> getAnnouncementPKIdMap(Object projectPk, String annoType, Object sectionPk);

    /**
     * Deletes the project's announcements of that type.
     */
    void deleteAnnouncementByProId(Object projectPk, String annoType);
}
