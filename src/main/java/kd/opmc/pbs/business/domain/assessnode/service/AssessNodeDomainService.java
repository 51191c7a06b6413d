/*
 * Domain-layer pass-through to AssessNodeEntityService for task-node queries. The entity service
 * is fetched from ServiceFactory once, when the class loads, and is shared by every caller.
 */
package kd.opmc.pbs.business.domain.assessnode.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.assessnode.entityservice.AssessNodeEntityService;

/**
 * assessNode entityService 领域类
 */
public class AssessNodeDomainService {

    private static final AssessNodeEntityService ASSESS_NODE_ENTITY_SERVICE = AssessNodeEntityService.getInstance();

    public static AssessNodeDomainService getInstance() {
        return ServiceFactory.getService(AssessNodeDomainService.class);
    }

    /**
     * Adds no filtering, so callers get the enabled nodes exactly as the entity service returns
     * them, ordered by id.
     */
    public DynamicObject[] queryActivityNode() {
        return ASSESS_NODE_ENTITY_SERVICE.queryActivityNode();
    }
}
