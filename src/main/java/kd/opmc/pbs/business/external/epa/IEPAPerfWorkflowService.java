/*
 * Fetches performance workflow records for a list of vids as a DynamicObject array; getInstance
 * resolves the implementation through ServiceFactory.
 */
package kd.opmc.pbs.business.external.epa;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.ServiceFactory;

/**
 * 测评流程
 */
public interface IEPAPerfWorkflowService {

    public static IEPAPerfWorkflowService getInstance(){
        return ServiceFactory.getService(IEPAPerfWorkflowService.class);
    }

    DynamicObject[] getPerfWorkflowsByVid(List<Long> vids);
}
