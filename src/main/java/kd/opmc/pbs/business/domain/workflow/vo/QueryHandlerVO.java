/*
 * Holds an indicator id together with one DynamicObject and a list of DynamicObjects, both filled
 * later through setters.
 */
package kd.opmc.pbs.business.domain.workflow.vo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @DESCRIPTION 当前责任人VO
 **/
public class QueryHandlerVO {

    private Long indicatorId;

    private DynamicObject indroleset;

    private List<DynamicObject> crossRoleSets;

    /**
     * Only the indicator id is set here. indroleset and crossRoleSets stay null until their
     * setters run, so readers must allow for null.
     */
    public QueryHandlerVO(Long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public Long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(Long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public DynamicObject getIndroleset() {
        return indroleset;
    }

    public void setIndroleset(DynamicObject indroleset) {
        this.indroleset = indroleset;
    }

    public List<DynamicObject> getCrossRoleSets() {
        return crossRoleSets;
    }

    public void setCrossRoleSets(List<DynamicObject> crossRoleSets) {
        this.crossRoleSets = crossRoleSets;
    }
}
