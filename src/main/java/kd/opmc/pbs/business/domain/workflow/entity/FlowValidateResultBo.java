/*
 * Adds validation output to the common result, so a single object carries the code, the message,
 * the send maps and the validation messages keyed per assessed person.
 */
package kd.opmc.pbs.business.domain.workflow.entity;

import java.util.Map;

/**
 * 发起评分流程的校验结果类
 */
public class FlowValidateResultBo extends FlowCommonResultBo {

    /**
     * 消息结果列表，Map<被考核人，消息>
     */
    private Map<Long, String> validateMap;
    /**
     * Maps a Long key to a running process id. It starts null, like validateMap, until its setter
     * runs.
     */
    private Map<Long, Long> ruProcIdMap;

    public Map<Long, String> getValidateMap() {
        return validateMap;
    }

    public void setValidateMap(Map<Long, String> validateMap) {
        this.validateMap = validateMap;
    }

    public Map<Long, Long> getRuProcIdMap() {
        return ruProcIdMap;
    }

    public void setRuProcIdMap(Map<Long, Long> ruProcIdMap) {
        this.ruProcIdMap = ruProcIdMap;
    }
}
