/*
 * Wraps the hrpi application's IHRPIWorkRoleService for superior and main-charge lookups, with
 * most methods passing their list straight through HRMServiceHelper.invokeHRMPService.
 * getInDirectSuperior builds on the remote getDirectSuperior call twice: first for the given
 * persons, then, for each person, for the ids of that person's direct superiors. It flattens the
 * second result into one list per original person. The only shared state is the static logger.
 */
package kd.opmc.pbs.business.external.hrpi.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.opmc.pbs.business.external.hrpi.IHRPIWorkRoleService;

public class HRPIWorkRoleServiceImpl implements IHRPIWorkRoleService {

    /**
     * The logger is created with the interface class, not this implementation class.
     */
    private static final Log LOG = LogFactory.getLog(IHRPIWorkRoleService.class);

    @Override
    public Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> depempIds){
        return (Map<Long, List<Map<String, Object>>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIWorkRoleService",
            "getDirectSuperiorByDepempId", new Object[] {depempIds});
    }

    @Override
    public Map<Long, List<Map<String, Object>>> getDirectSuperior(List<Long> personIds) {
        return (Map<Long, List<Map<String, Object>>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIWorkRoleService",
                "getDirectSuperior", new Object[] {personIds});
    }

    @Override
    public List<Map<String, Object>> getMainChargeInfoByOrg(List<Long> orgIdList){
      // A null second argument is always sent alongside the org id list.
      return (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIWorkRoleService",
            "getMainChargeInfoByOrg", new Object[] {orgIdList,null});
    }

    /**
     * personIds must not be null, since toString is called on it for logging before any remote
     * call. The result's keys come from the first remote map, not from personIds.
     */
    @Override
    public Map<Long, List<Map<String, Object>>> getInDirectSuperior(List<Long> personIds) {
        LOG.info("【OPMC】-getInDirectSuperior,personIds : {}",personIds.toString());
        // 直属上级，再取直属上级上级
        Map<Long, List<Map<String, Object>>> map = (Map<Long, List<Map<String, Object>>>)
                HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIWorkRoleService",
                "getDirectSuperior", new Object[]{personIds});
        // 间接上级
        Map<Long, List<Map<String, Object>>> resultMap = map.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, set -> {
                    // Each superior record must carry a "person.id" value whose text parses as a
                    // long. A missing key throws NullPointerException and non-numeric text throws
                    // NumberFormatException, either of which aborts the whole collect. distinct
                    // drops a superior listed twice.
                    List<Map<String, Object>> directList = set.getValue();
                    // 直属上级ID
                    List<Long> directIds = directList.stream()
                            .map(obj -> Long.parseLong(obj.get("person.id").toString()))
                            .distinct().collect(Collectors.toList());
                    LOG.info("【OPMC】-getInDirectSuperior,first step getDirectSuperior ,directSuperior is : {}",directIds.toString());
                    // One remote call is made per key of the first result, so n persons cost n+1
                    // calls. For example, persons 1 and 2 with superiors 10 and 20 lead to
                    // getDirectSuperior([10]) and getDirectSuperior([20]).
                    Map<Long, List<Map<String, Object>>> inDirectMap = (Map<Long, List<Map<String, Object>>>)
                            HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIWorkRoleService",
                                    "getDirectSuperior", new Object[]{directIds});
                    LOG.info("【OPMC】-getInDirectSuperior,second step  getDirectSuperior ,directSuperior is : {}",inDirectMap.toString());
                    List<Map<String, Object>> inDirectAll = new ArrayList<>(10);
                    // The second map's keys (the superior ids) are discarded and all lists are
                    // concatenated. If person 1 has direct superiors 10 and 11 who both report to
                    // 100, then 100's record appears twice in person 1's list.
                    inDirectMap.forEach((key ,value) -> inDirectAll.addAll(value));
                    return inDirectAll;
                }));

        LOG.info("【OPMC】-getInDirectSuperior,resultMap : {}",resultMap.toString());
        return resultMap;
    }
}
