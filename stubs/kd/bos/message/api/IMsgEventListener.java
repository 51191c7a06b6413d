/* Stand-in for the platform's IMsgEventListener (the platform is not here); written from how this module implements it. */
package kd.bos.message.api;

import java.util.Map;

public interface IMsgEventListener {
    void subSuccessMsgInfo(Long msgId, Map<String, Object> data);

    void subFailMsgInfo(Long msgId, Map<String, Object> data);
}
