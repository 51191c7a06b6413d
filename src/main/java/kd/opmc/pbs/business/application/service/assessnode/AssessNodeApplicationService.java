/*
 * Exposes the assessment-node query to the application layer by forwarding it to one domain
 * service, held in a static field that is obtained once when the class loads and shared by every
 * caller.
 */
package kd.opmc.pbs.business.application.service.assessnode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.assessnode.service.AssessNodeDomainService;

public class AssessNodeApplicationService {

    private static final AssessNodeDomainService ASSESS_NODE_DOMAIN_SERVICE = AssessNodeDomainService.getInstance();

    /**
     * 获取 实例
     */
    public static AssessNodeApplicationService getInstance() {
        return ServiceFactory.getService(AssessNodeApplicationService.class);
    }

    /**
     * @Description 查询考核节点
     */
    public DynamicObject[] queryActivityNode() {
        return ASSESS_NODE_DOMAIN_SERVICE.queryActivityNode();
    }

}
