/*
 * Implements the user-defined role type lookup by returning a new, empty, mutable map for any
 * arguments, so no role maps to user ids.
 */
package kd.opmc.pbs.business.domain.workflow.outService.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.outService.IRoleTypeUserDefService;

public class RoleTypeUserDefServiceImpl implements IRoleTypeUserDefService {

    @Override
    public Map<Long, List<Long>> getUserIdByUserDefRoleType(Long roleTypeId, DynamicObject ruProc) {
        return new HashMap<>(16);
    }
}
