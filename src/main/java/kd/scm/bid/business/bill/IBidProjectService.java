package kd.scm.bid.business.bill;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 招标立项服务
 */
public interface IBidProjectService {

    /**
     * The whole project with its sections and entries, or null.
     */
    DynamicObject getBidProjectAllById(Long id);

    /**
     * The pks (as text) of the projects where the user is a member or leader holding the duty.
     */
    Set<String> generatorPermissionFilter(String userId, String dutyNo);

    /**
     * The purchase rows of the project's section with that name, or null when there is no such section.
     */
    DynamicObjectCollection getMaDetailCollectionByProjectAndSec(DynamicObject project, String sectionName);
}
