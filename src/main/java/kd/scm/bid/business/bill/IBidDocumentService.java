package kd.scm.bid.business.bill;

/**
 * 标书编制服务
 */
public interface IBidDocumentService {

    /**
     * Whether no bid document of the project is still waiting for its audit.
     */
    boolean checkDocumentAudited(Long projectId);
}
