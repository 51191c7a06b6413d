/*
 * Declares a single lookup that returns the before and after field values of one change record,
 * keyed by field id, obtained through getInstance from ServiceFactory.
 */
package kd.opmc.pbs.business.external.hpfs;

import java.util.Map;

import kd.opmc.pbs.business.ServiceFactory;

/**
 * function: 台账信息
 **/
public interface IPersonChgService {

    static IPersonChgService getInstance(){
        return ServiceFactory.getService(IPersonChgService.class);
    }
    /**
     * 根据变动记录id，获取变动前/后的信息
     * @param chgRecordId 变动记录id
     * @return 变动前的对象信息map对象的值为它的字段id,值为值本身
     */
    Map<String,Object> getChgInfoByRecordId(Long chgRecordId);

}
