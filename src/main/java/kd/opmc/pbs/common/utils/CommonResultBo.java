/*
 * Shared result of batch flow operations: a success code, a summary text, error reasons per task
 * and handler, an id list, detail texts per id, and the process instance started for each
 * evaluation object. Every field is set through plain accessors.
 */
package kd.opmc.pbs.common.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通用结果类. code=1:成功；code=0:失败 (a new result starts at 0).
 */
public class CommonResultBo {

    private int code;

    private String sumResult;

    /**
     * Map<主任务id, Map<处理人id, 失败原因>>
     */
    private Map<Long, Map<Long, String>> erroMsgMap;

    /**
     * Like detailMap and erroMsgMap, idList starts null, unlike resultMap, so a caller must create
     * it before adding entries.
     */
    private List<Long> idList;

    private Map<Long, String> detailMap;

    /**
     * Map<实际评估对象id, 流程实例id>; starts empty, never null.
     */
    private Map<Long, Long> resultMap = new HashMap<>(16);

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getSumResult() {
        return sumResult;
    }

    public void setSumResult(String sumResult) {
        this.sumResult = sumResult;
    }

    public Map<Long, Map<Long, String>> getErroMsgMap() {
        return erroMsgMap;
    }

    public void setErroMsgMap(Map<Long, Map<Long, String>> erroMsgMap) {
        this.erroMsgMap = erroMsgMap;
    }

    public List<Long> getIdList() {
        return idList;
    }

    public void setIdList(List<Long> idList) {
        this.idList = idList;
    }

    public Map<Long, String> getDetailMap() {
        return detailMap;
    }

    public void setDetailMap(Map<Long, String> detailMap) {
        this.detailMap = detailMap;
    }

    public Map<Long, Long> getResultMap() {
        return resultMap;
    }

    /**
     * The setter puts the given map in place as it is, dropping the initial empty map.
     */
    public void setResultMap(Map<Long, Long> resultMap) {
        this.resultMap = resultMap;
    }
}
