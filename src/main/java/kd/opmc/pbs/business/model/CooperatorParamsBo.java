/*
 * Plain serializable holder pairing a map of Long keys to Long lists with a FlowCooperatorEnum
 * type; both fields start null and no method checks them.
 */
package kd.opmc.pbs.business.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;

public class CooperatorParamsBo implements Serializable {
    private static final long serialVersionUID = 1L;

    // 协作人
    private Map<Long, List<Long>> cooperatorMap;

    // 协作类型
    private FlowCooperatorEnum cooperatorEnum;

    public Map<Long, List<Long>> getCooperatorMap() {
        return cooperatorMap;
    }

    /**
     * Stores the caller's map by reference; serializing this object needs that map and its lists
     * to be serializable too.
     */
    public void setCooperatorMap(Map<Long, List<Long>> cooperatorMap) {
        this.cooperatorMap = cooperatorMap;
    }

    public FlowCooperatorEnum getCooperatorEnum() {
        return cooperatorEnum;
    }

    public void setCooperatorEnum(FlowCooperatorEnum cooperatorEnum) {
        this.cooperatorEnum = cooperatorEnum;
    }

}
