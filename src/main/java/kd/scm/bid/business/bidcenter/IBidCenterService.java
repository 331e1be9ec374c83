package kd.scm.bid.business.bidcenter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 招标中心服务
 */
public interface IBidCenterService {

    /** 用户作为项目成员可查看的招标立项：id 过滤 */
    QFilter getCenterLookPermissionBidIdFilter(Long userId);

    /** 用户在项目中担任该业务职责的成员行，没有则为 null */
    DynamicObject getPermissionMember(Object userId, Object bidProjectId, String respBusiness);

    /** 项目的技术标评标单（未作废），没有则为 null */
    DynamicObject getTechEvalDataByBidId(Long bidProjectId, Object sectionId);

    /** 项目的商务标评标单（未作废），没有则为 null */
    DynamicObject getCommEvalDataByBidId(Long bidProjectId, Object sectionId);
}
