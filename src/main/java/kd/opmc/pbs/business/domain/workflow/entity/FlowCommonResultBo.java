/*
 * Base result of a workflow operation: a result code, a message, one data id and two message maps
 * whose lists hold id-to-text entries. Codes are compared against SUCCESS and FAIL. code and
 * message are protected, so subclasses such as FlowValidateResultBo can reach them directly.
 */
package kd.opmc.pbs.business.domain.workflow.entity;

import java.util.List;
import java.util.Map;

public class FlowCommonResultBo {

    /**
     * 发送消息列表,Map<发起人，消息列表>
     */
    private Map<Long, List<Map<Long, String>>> msgMap;
    /**
     * Same shape as msgMap but stored apart from it. Like every field here it is null until its
     * setter runs.
     */
    private Map<Long, List<Map<Long, String>>> corssNodemsgMap;
    private Long dataId;
    protected String code;
    protected String message;
    /**
     * A new instance has a null code, which equals neither "1" nor "-1", so a check for FAIL alone
     * will not catch a code that was never set.
     */
    public static final String SUCCESS = "1";
    public static final String FAIL = "-1";

    public Map<Long, List<Map<Long, String>>> getMsgMap() {
        return msgMap;
    }

    public void setMsgMap(Map<Long, List<Map<Long, String>>> msgMap) {
        this.msgMap = msgMap;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<Long, List<Map<Long, String>>> getCorssNodemsgMap() {
        return corssNodemsgMap;
    }

    public void setCorssNodemsgMap(Map<Long, List<Map<Long, String>>> corssNodemsgMap) {
        this.corssNodemsgMap = corssNodemsgMap;
    }

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }
}
