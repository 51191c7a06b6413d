/*
 * Tracks which employees hold a license in a license group, storing one pbs_certdetail row per
 * pid, where the group is resolved from a business app and object. Verification methods sort the
 * given pids into three sets: those with no row, those whose stored signature no longer matches,
 * and those with a valid row. They also run the group quota check. Occupying a license consumes
 * quota only for pids without a row, then inserts signed rows for them and refreshes modifytime on
 * the rows that already exist. Releasing deletes the rows. Each signature is computed from the pid
 * plus a salt of group id and the current request's account id. updateCertDetailShaStr rewrites
 * every stale signature in a group. Person-based entry points first map hrpi_person ids to
 * personindexid values, which serve as pids.
 */
package kd.opmc.pbs.business.license;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.bussiness.cert.HRBizCertSignHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;

import org.apache.commons.lang.StringUtils;

/**
 * 授权通用帮助类<br>
 **/
public final class PBSCertCommonHelper {

    private static final Log logger = LogFactory.getLog(PBSCertCommonHelper.class);
    /**
     * 授权明细表
     */
    private static final String PBS_CERTENTITY = "pbs_certdetail";

    /**
     * 授权明细辅助类
     */
    private static final HRBaseServiceHelper PBS_CERTHELPER = new HRBaseServiceHelper(PBS_CERTENTITY);

    /**
     * 根据产品和业务实体校验是否可预定占用
     *
     * @param bizAppID  业务应用
     * @param bizObjID  业务实体
     * @param pids      员工Pid
     * @return 授权校验
     */
    public static Map<String, Object> prepareVerifyCertCount(String bizAppID, String bizObjID, List<Long> pids) {
        // The map is filled with NEXISTID (pids with no row), EXCEPTID (pids whose row fails the
        // signature check), EXISTID (pids with a valid row) and DATA (the quota check for the new
        // pids). Pids are not deduplicated here, so input [1,2,2] with no rows asks the quota
        // check for 3.
        Map<String, Object> resultMap = new HashMap<String, Object>();
        // 校验参数
        validateParameter(bizAppID, bizObjID, pids);
        // 获取组
        String groupId = getGroupId(bizAppID, bizObjID);
        // 根据pid集合获取明细数据
        DynamicObject[] certDetails = loadCertDetail(groupId, pids);
        // 从查询到的员工里再次检查是否有异常
        DynamicObject[] exceptionCertDetails = batchCheckSignStr(certDetails);
        // 取不存在存授权的Pid
        List<Long> unCertPids = getUnCertDetailDiffPids(pids, certDetails);
        // 本次授权校验
        Map<String, String> preVerifyCertMap = HRCertCommonHelper.verifyCertCount(bizAppID, bizObjID, unCertPids.size());
        // 不存在授权的pid
        resultMap.put("NEXISTID", unCertPids);
        // 授权校验异常的pid
        List<Long> exceptionPids = getPidByCertDetail(exceptionCertDetails);
        // EXCEPTID is always present, and is empty when every loaded row verifies.
        resultMap.put("EXCEPTID", exceptionPids);
        // 存在授权的pid
        List<Long> existCertPids = getPidByCertDetail(certDetails);
        // 存在-校验异常的pid = 校验结果为正常的
        existCertPids.removeAll(exceptionPids);
        // EXISTID keeps only verified rows. For example, rows exist for pids 1 and 2 and pid 2's
        // signature fails, so EXISTID is [1] and EXCEPTID is [2].
        resultMap.put("EXISTID", existCertPids);
        // 授权校验结果
        resultMap.put("DATA", preVerifyCertMap);
        logger.info("kd.opmc.pbs.bussiness.license.PBSCertCommonHelper.prepareVerifyCertCount: "
                + "unCertDetail={},existCertPid={},preVerifyCertMap={}", JSON.toJSONString(unCertPids),
                JSON.toJSONString(existCertPids), JSON.toJSONString(preVerifyCertMap));
        return resultMap;
    }

    /**
     * 校验并占用授权
     *
     * @param bizAppID
     * @param bizObjID
     * @param pids
     * @return
     */
    public static Map<String, Object> updateUsedCertCount(String bizAppID, String bizObjID, List<Long> pids) {
        logger.info("kd.opmc.pbs.bussiness.license.PBSCertCommonHelper.updateUsedCertCount-1: "
                + "bizAppID = {},bizObjID = {} ,pids={}", bizAppID, bizObjID, JSON.toJSONString(pids));
        Map<String, Object> resultMap = new HashMap<String, Object>();
        // 校验参数
        validateParameter(bizAppID, bizObjID, pids);
        // 去重操作
        pids = pids.stream().distinct().collect(Collectors.toList());
        // 获取组ID
        String groupId = getGroupId(bizAppID, bizObjID);
        // 根据pid集合获取明细数据
        DynamicObject[] certDetails = loadCertDetail(groupId, pids);
        // 取不存在存授权的Pid
        List<Long> unCertDetails = getUnCertDetailDiffPids(pids, certDetails);
        // When every pid already has a row, no quota is consumed, only modifytime is refreshed,
        // and DATA is left unset. Existing rows are not signature-checked on this path.
        if (unCertDetails.size() == 0) {
            // 全部都存在的情况，直接更新状态
            batchUpdateUsedCertDetails(certDetails);
            resultMap.put("STATE", "TRUE");
        } else {
            // The quota is asked only about the pids that still need a row. For input [5,5,6]
            // where pid 5 has a row, distinct pids are [5,6] and the count asked is 1.
            Map<String, String> preVerifyCertMap =
                    HRCertCommonHelper.verifyCertCount(bizAppID, bizObjID, unCertDetails.size());
            // FORBIDDEN means the request would exceed the group's quota. In that case nothing is
            // written: no quota is taken and no row is touched or inserted.
            if (HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(preVerifyCertMap.get("infoType"))) {
                // 超量，返回校验结果
                resultMap.put("DATA", preVerifyCertMap);
                resultMap.put("STATE", "FALSE");
            } else {
                // 没有超量，执行授权占用
                Map<String, String> usedCertMap =
                        HRCertCommonHelper.updateUsedCertCount(bizAppID, bizObjID, unCertDetails.size());
                // 修改最后一次使用时间
                batchUpdateUsedCertDetails(certDetails);
                // 写入不存在是的数据
                batchInsertCertDetails(unCertDetails, groupId);
                // Quota is occupied for exactly unCertDetails.size() licenses, which is also the
                // number of rows batchInsertCertDetails writes. Continuing the example, the count
                // is 1, row 5 gets a new modifytime and a row for 6 is inserted.
                resultMap.put("DATA", usedCertMap);
                resultMap.put("STATE", "TRUE");

            }
        }
        logger.info("kd.opmc.pbs.bussiness.license.PBSCertCommonHelper.updateUsedCertCount-2: resultMap={}",
                JSON.toJSONString(resultMap));
        return resultMap;
    }

    /**
     * 仅校验数量
     *
     * @param bizAppID
     * @param bizObjID
     * @return
     */
    public static Map<String, Object> verifyCert(String bizAppID, String bizObjID) {
        // The raw map from the group-level count check is returned as is. No pid or row is
        // examined.
        Map verifyCertMap = HRCertCommonHelper.verifyCertCount(bizAppID, bizObjID);
        logger.info("kd.opmc.pbs.bussiness.license.PBSCertCommonHelper.verifyCert: "
                + "bizAppID={},bizObjID={},verifyCertMap={}", bizAppID, bizObjID, JSON.toJSONString(verifyCertMap));
        return verifyCertMap;
    }

    /**
     * 校验数量并校验异常-根据员工pid
     *
     * @param bizAppID
     * @param bizObjID
     * @param pids     入参的员工ID集合
     * @return
     */
    public static Map<String, Object> verifyCertByPid(String bizAppID, String bizObjID, List<Long> pids) {
        logger.info("kd.opmc.pbs.bussiness.license.PBSCertCommonHelper.verifyCertByPid-1: bizAppID = {},"
                + "bizObjID = {} ,pids={}", bizAppID, bizObjID, JSON.toJSONString(pids));
        Map<String, Object> resultMap = new HashMap<String, Object>();
        // 校验参数
        validateParameter(bizAppID, bizObjID, pids);
        // 校验授权数量
        Map<String, String> verifyCertMap = HRCertCommonHelper.verifyCertCount(bizAppID, bizObjID);
        // state:校验状态 errorMessage:错误信息
        String state = "NORMAL";
        // The message stays empty except in the FAIL case, but MSG is always put into the result.
        String errorMessage = "";
        // 获取组ID
        String groupId = getGroupId(bizAppID, bizObjID);
        // 根据pid集合获取明细数据
        DynamicObject[] certDetails = loadCertDetail(groupId, pids);
        // 从查询到的员工里再次检查是否有异常
        DynamicObject[] exceptionCertDetails = batchCheckSignStr(certDetails);
        // 取不存在存授权的Pid
        List<Long> unCertDetails = getUnCertDetailDiffPids(pids, certDetails);
        // In the FORBID branch the "result" key is never set. EXCEPTID and NEXISTID are added only
        // when non-empty, so callers must test for the keys.
        if (HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(verifyCertMap.get("infoType"))) {
            // 授权数量超量
            state = "FORBID";
            if (exceptionCertDetails != null && exceptionCertDetails.length > 0) {
                resultMap.put("EXCEPTID", getPidByCertDetail(exceptionCertDetails));
            }
            if (unCertDetails != null && unCertDetails.size() > 0) {
                resultMap.put("NEXISTID", unCertDetails);
            }

        } else {
            // 授权数量正常
            if (exceptionCertDetails != null && exceptionCertDetails.length > 0) {
                // 有授权异常的pid
                state = "FAIL";
                // Pids with no row are not failures while quota is available, so NEXISTID is never
                // added in this branch. Only signature mismatches lead to FAIL.
                resultMap.put("EXCEPTID", getPidByCertDetail(exceptionCertDetails));
            }
            // The message is formatted with the group name. The result is Boolean.FALSE for FAIL
            // and Boolean.TRUE for NORMAL.
            if ("FAIL".equals(state)) {
                // 授权校验失败
                errorMessage = ResManager.loadKDString("%s许可校验异常，请联系管理员。", "PBSCertCommonHelper_0",
                        "hrmp-hrti-business", new Object[] {HRCertCommonHelper.getGroupName(groupId)});
                resultMap.put("result", Boolean.FALSE);
            } else {
                resultMap.put("result", Boolean.TRUE);
            }

        }
        // STATE is one of NORMAL, FAIL or FORBID, and DATA is the group-level quota check result.
        resultMap.put("STATE", state);
        resultMap.put("DATA", verifyCertMap);
        resultMap.put("MSG", errorMessage);
        logger.info("kd.opmc.pbs.bussiness.license.PBSCertCommonHelper.verifyCertByPid-2: resultMap={}",
                JSON.toJSONString(resultMap));
        return resultMap;
    }

    /**
     * 校验数量并校验异常-根据个人主键
     *
     * @param bizAppID
     * @param bizObjID
     * @param personIds 入参的个人ID集合
     * @return
     */
    public static Map<String, Object> verifyCertByPersonId(String bizAppID, String bizObjID, List<Long> personIds) {
        logger.info("kd.opmc.pbs.bussiness.license.PBSCertCommonHelper.verifyCertByPersonId: bizAppID = {},"
                + "bizObjID = {} ,personIds={}", bizAppID, bizObjID, JSON.toJSONString(personIds));
        // 根据个人ID获取员工pid
        Map<Long, Long> personIdPidMap = convertPidByIds(personIds);
        // The person-id-to-pid map is inverted so that pid lists in the result can be turned back
        // into person ids. If two person ids share one pid, the later entry wins.
        Map<Long, Long> pidPersonIdMap = new HashMap<Long, Long>(personIdPidMap.size());
        // pid-personId的map
        for (Map.Entry<Long, Long> entry : personIdPidMap.entrySet()) {
            pidPersonIdMap.put(entry.getValue(), entry.getKey());
        }
        // Person ids missing from hrpi_person are dropped here. If none are found, the list is
        // empty and verifyCertByPid throws through validateParameter.
        List<Long> pids = personIdPidMap.values().stream().collect(Collectors.toList());

        // Delegates all checks to the pid-based method, then rewrites its pid lists in place as
        // person-id lists.
        Map<String, Object> result = verifyCertByPid(bizAppID, bizObjID, pids);
        List<Long> allPersonId = Lists.newArrayList();
        if (result.containsKey("NEXISTID")) {
            List<Long> notExistPids = (List<Long>)result.get("NEXISTID");
            // A pid with no mapping becomes a null entry in the converted list.
            List<Long> notExistPersonIds = convertPersonId(notExistPids, pidPersonIdMap);
            allPersonId.addAll(notExistPersonIds);
            result.put("NEXISTID", notExistPersonIds);
        }
        if (result.containsKey("EXCEPTID")) {
            List<Long> exceptionPids = (List<Long>)result.get("EXCEPTID");
            List<Long> exceptionPersonIds = convertPersonId(exceptionPids, pidPersonIdMap);
            allPersonId.addAll(exceptionPersonIds);
            result.put("EXCEPTID", exceptionPersonIds);
        }
        // When any person is flagged, MSG is replaced by a message naming those persons. This
        // happens in both the FORBID and FAIL cases and overrides the group-level text.
        if (allPersonId.size() > 0) {
            String personNames = getPersonName(allPersonId);
            String errorMessage = ResManager.loadKDString("%s许可校验异常，无法执行该操作，请联系系统管理员确认许可信息。", "PBSCertCommonHelper_1",
                    "hrmp-hrti-business", new Object[] {personNames});

            result.put("MSG", errorMessage);
        }
        return result;
    }

    /**
     * 释放授权
     *
     * @param bizAppID
     * @param bizObjID
     * @param personIds 个人id集合
     */
    public static void releaseCertByPersonId(String bizAppID, String bizObjID, List<Long> personIds) {
        logger.info("kd.opmc.pbs.bussiness.license.PBSCertCommonHelper.releaseCertByPersonId: "
                + "bizAppID={},bizObjID={},personIds={}", bizAppID, bizObjID, JSON.toJSONString(personIds));
        // 根据个人ID获取员工pid
        Map<Long, Long> personIdPidMap = convertPidByIds(personIds);
        List<Long> pids = personIdPidMap.values().stream().collect(Collectors.toList());
        // An empty mapping releases nothing and throws nothing, unlike a direct call to
        // releaseCertByPid with no pids.
        if (pids != null && pids.size() > 0) {
            releaseCertByPid(bizAppID, bizObjID, pids);
        }
    }

    /**
     * 释放授权-根据员工pid
     *
     * @param bizAppID
     * @param bizObjID
     * @param pids     员工Pid集合
     */
    public static void releaseCertByPid(String bizAppID, String bizObjID, List<Long> pids) {
        // 校验参数
        validateParameter(bizAppID, bizObjID, pids);
        // 获取组ID
        String groupId = getGroupId(bizAppID, bizObjID);
        // 获取存在授权明细的数据
        DynamicObject[] certDetails = loadCertDetail(groupId, pids);
        // 删除授权明细数据
        releaseCertDetails(certDetails);
        // Pids without a row are skipped, because only the rows actually loaded are deleted.
        logger.info("kd.opmc.pbs.bussiness.license.PBSCertCommonHelper.releaseCertByPid: bizAppID={},"
                + "bizObjID={},pids={}", bizAppID, bizObjID, JSON.toJSONString(pids));
    }

    /**
     * 根据员工的personId转成员工id
     *
     * @param personIds
     * @return
     */
    public static Map<Long, Long> convertPidByIds(List<Long> personIds) {
        // A null list is rejected, while an empty list gives an empty map from the IN query.
        if (personIds == null) {
            throw new KDBizException("convertPidById parameter personId is null,please check!");
        }
        // Caps the IN filter at 100000 person ids per call.
        if (personIds.size() > 100000) {
            throw new KDBizException("convertPidById parameter personId size > 100000,please check!");
        }
        // Matches on the person primary key with no current-version filter, unlike
        // getPersonByPids.
        QFilter qFilter = new QFilter("id", "in", personIds);
        DynamicObject[] hrpiPerson =
                BusinessDataServiceHelper.load("hrpi_person", "id,personindexid", new QFilter[] {qFilter});
        Map<Long, Long> pidMap = new HashMap<Long, Long>();
        if (hrpiPerson != null) {
            for (DynamicObject person : hrpiPerson) {
                Long id = person.getLong("id");
                Long personindexid = person.getLong("personindexid");
                // The map key is the person id and the value is its personindexid, which the rest
                // of the class treats as the pid.
                pidMap.put(id, personindexid);
            }
        }
        return pidMap;
    }

    /**
     * 授权更新
     *
     * @param groupId
     */
    public static void updateCertDetailShaStr(final String groupId) {
        // Uses the group-level count check. While the group is over quota, no signature is
        // rewritten.
        Map<String, String> map = HRCertCommonHelper.verifyCertCount(groupId);
        if (StringUtils.equals(map.get("infoType"), HRCertPromptInfoTypeEnum.FORBIDDEN.getName())) {
            logger.info("kd.opmc.pbs.bussiness.license.PBSCertCommonHelper.updateCertDetailShaStr is FORBIDDEN!");
            return;
        }
        // A null pid list makes loadCertDetail return every row of the group.
        final DynamicObject[] dynamicObjects = loadCertDetail(groupId, null);
        List<DynamicObject> rows = new ArrayList<>(dynamicObjects.length);
        for (final DynamicObject detail : dynamicObjects) {
            final String pidStr = detail.getString("pid");
            // Recomputes each row's signature with the current request's account id. Only rows
            // whose value changed are written, and each gets a new modifytime.
            final String newShaStr = generateSignStr(pidStr, groupId);
            final String oldShaStr = detail.getString("shastr");
            if (!StringUtils.equals(newShaStr, oldShaStr)) {
                detail.set("shastr", newShaStr);
                detail.set("modifytime", new Date());
                rows.add(detail);
            }
        }
        // Skips the update call when all signatures already match.
        if (!rows.isEmpty()) {
            PBSCertCommonHelper.PBS_CERTHELPER.updateDatas(rows.toArray(new DynamicObject[rows.size()]));
        }
        logger.info("kd.opmc.pbs.bussiness.license.PBSCertCommonHelper.updateCertDetailShaStr count is {}",
                rows.size());
    }

    /**
     * 获取员工姓名
     *
     * @param personIds
     * @return
     */
    public static String getPersonName(List<Long> personIds) {
        // Names are joined with "、" in the order the load returns them. Unknown ids are skipped,
        // and an empty string is returned when none are found.
        StringBuilder names = new StringBuilder();
        QFilter qFilter = new QFilter("id", "in", personIds);
        DynamicObject[] personObjs =
                BusinessDataServiceHelper.load("hrpi_person", "id,name,number", qFilter.toArray());
        if (personObjs != null && personObjs.length > 0) {
            for (int i = 0; i < personObjs.length; i++) {
                names.append(personObjs[i].getString("name"));
                if (i != personObjs.length - 1) {
                    names.append("、");
                }
            }
        }
        return names.toString();
    }

    /**
     * 查询个人-pid作为key
     *
     * @param pids
     * @return
     */
    public static Map<Long, DynamicObject> getPersonByPids(List<Long> pids) {
        Map<Long, DynamicObject> result = new HashMap<>(pids.size());
        QFilter qFilter = new QFilter("personindexid", "in", pids);
        // Restricting the query to current versions keeps a single person record per personindexid
        // in the usual case. If several still match, the last one loaded wins.
        qFilter.and(new QFilter("iscurrentversion", "=", "1"));
        DynamicObject[] personObjs =
                BusinessDataServiceHelper.load("hrpi_person", "id,personindexid,name,number", qFilter.toArray());
        if (personObjs != null && personObjs.length > 0) {
            for (DynamicObject dynamicObject : personObjs) {
                result.put(dynamicObject.getLong("personindexid"), dynamicObject);
            }
        }
        return result;
    }

    /**
     * util:异常提示错误
     * 
     * @param name
     * @return
     */
    public static String getExceptionMsg(String name) {
        // Uses the same text and resource key as the person-name message in verifyCertByPersonId.
        return ResManager.loadKDString("%s许可校验异常，无法执行该操作，请联系系统管理员确认许可信息。",
                "PBSCertCommonHelper_1", "hrmp-hrti-business", new Object[] {name});
    }

    /**
     * 校验入参
     *
     * @param bizAppID  业务应用
     * @param bizObjID  业务实体
     * @param pids      员工pid
     */
    private static void validateParameter(String bizAppID, String bizObjID, List<Long> pids) {
        // Only the pid list is checked. A null or empty list fails every pid-based public entry
        // point before any query runs.
        if (pids == null || pids.size() == 0) {
            throw new KDBizException("Call parameter pids is null or empty,please check!");
        }
    }

    /**
     * 根据bizAppId, bizObjId获取groupId
     *
     * @param appId
     * @param formId
     * @return
     */
    private static String getGroupId(String appId, String formId) {
        return HRCertCommonHelper.getGroupIdByBizObjID(appId, formId);
    }

    /**
     * 计算公式,加密
     * 
     * @param pidStr
     * @param groupId
     * @return
     */
    private static String generateSignStr(String pidStr, String groupId) {
        RequestContext requestContext = RequestContext.get();
        String accountId = requestContext.getAccountId();
        // The salt is the group id and the account id joined by a dash, so group "G1" and account
        // "A9" give "G1-A9". The signature input therefore includes the request's account.
        String salt = MessageFormat.format("{0}-{1}", groupId, accountId);
        String signStr = HRBizCertSignHelper.getSignData(pidStr, salt);
        return signStr;
    }

    /**
     * 验证校验码，并返回异常的集合数据
     * 
     * @param certDetails
     * @return
     */
    private static DynamicObject[] batchCheckSignStr(DynamicObject[] certDetails) {
        // Returns null only for null input. Otherwise it returns a possibly empty array of the
        // rows that failed.
        DynamicObject[] exceptionCertDetails = null;
        if (certDetails != null) {
            // 返回异常的集合数据
            List<DynamicObject> exceptionCertList = new ArrayList<DynamicObject>(certDetails.length);
            for (DynamicObject certDetail : certDetails) {
                if (!checkSignStr(certDetail)) {
                    exceptionCertList.add(certDetail);
                }
            }
            exceptionCertDetails = exceptionCertList.toArray(new DynamicObject[0]);
        }
        return exceptionCertDetails;
    }

    /**
     * 校验校验码加密
     * 
     * @param certDetail
     * @return
     */
    private static boolean checkSignStr(DynamicObject certDetail) {
        // The pid is read as long and turned into a string, matching the String.valueOf form used
        // when rows are inserted.
        long pid = certDetail.getLong("pid");
        String pidStr = String.valueOf(pid);
        // Uses the row's own groupid, so the check does not depend on how the caller resolved the
        // group.
        String groupId = certDetail.getString("groupid");
        String oldShaStr = certDetail.getString("shastr");
        String newShaStr = generateSignStr(pidStr, groupId);
        logger.error("kd.opmc.pbs.bussiness.license.PBSCertCommonHelper.checkSignStr pid={}", pid);
        if (!StringUtils.equals(newShaStr, oldShaStr)) {
            return false;
        }
        return true;
    }

    /**
     * 加载授权明细数据，根据groupId和pid集合作为条件
     * 
     * @param groupId
     * @param pids
     * @return
     */
    private static DynamicObject[] loadCertDetail(String groupId, List<Long> pids) {
        // groupid and shastr must stay in this list because checkSignStr and
        // updateCertDetailShaStr read them from the loaded rows.
        String selectProperties = "id,pid,groupid,shastr,holdtime,modifytime";
        QFilter groupFilter = QFilter.of("groupid=?", new Object[] {groupId});
        // A null or empty pid list falls back to loading every row in the group.
        if (pids != null && pids.size() > 0) {
            // Both filters are applied together, so a row is returned only if its pid is in the
            // list and it belongs to the group.
            QFilter pidFilter = new QFilter("pid", "in", pids);
            QFilter[] qFilters = new QFilter[] {pidFilter, groupFilter};
            return PBS_CERTHELPER.query(selectProperties, qFilters);
        } else {
            DynamicObject[] objects = PBS_CERTHELPER.query(selectProperties, groupFilter.toArray());
            return objects;
        }
    }

    /**
     * 批量插入授权明细数据,注意需要生成校验码
     * 
     * @param pids
     * @param groupId
     */
    private static void batchInsertCertDetails(List<Long> pids, String groupId) {
        if (pids != null && pids.size() > 0) {
            // Primary keys are generated in one batch and used by index, in step with pids.
            long[] pkIds = IDService.get().genLongIds(pids.size());
            DynamicObject[] certDetails = new DynamicObject[pids.size()];
            for (int i = 0; i < pids.size(); i++) {
                DynamicObject certDetail = PBS_CERTHELPER.generateEmptyDynamicObject();
                // holdtime and modifytime get the same instant on a new row. Later occupations
                // change only modifytime.
                Date currentDate = new Date();
                certDetail.set("id", pkIds[i]);
                certDetail.set("pid", pids.get(i));
                // Each new row is signed at insert time, so checkSignStr accepts it while the
                // group and account stay the same.
                certDetail.set("shastr", generateSignStr(String.valueOf(pids.get(i)), groupId));
                certDetail.set("groupid", groupId);
                certDetail.set("holdtime", currentDate);
                certDetail.set("modifytime", currentDate);
                certDetails[i] = certDetail;
            }
            PBS_CERTHELPER.save(certDetails);
        }
    }

    /**
     * 批量更新授权数据，更新的时间
     * 
     * @param certDetails
     */
    private static void batchUpdateUsedCertDetails(DynamicObject[] certDetails) {
        if (certDetails != null && certDetails.length > 0) {
            for (DynamicObject certDetail : certDetails) {
                // Every row gets its own new timestamp, and all rows are written in one update.
                certDetail.set("modifytime", new Date());
            }
            PBS_CERTHELPER.updateDatas(certDetails);
        }
    }

    /**
     * 释放授权，删除授权占用的数据
     * 
     * @param certDetails
     */
    private static void releaseCertDetails(DynamicObject[] certDetails) {
        if (certDetails != null && certDetails.length > 0) {
            List<Long> preDeleteDetailPks =
                    Arrays.stream(certDetails).map(row -> row.getLong("id")).collect(Collectors.toList());
            // Rows are deleted by primary key, taken from the id of each loaded row.
            PBS_CERTHELPER.delete(preDeleteDetailPks.toArray());
        }
    }

    /**
     * 获取对于sourcePid，排查existPids后的pid差集
     * 
     * @param sourcePids 原始pid集合
     * @param existPids  存在的pids集合
     * @return
     */
    private static List<Long> getUnCertDetailDiffPids(List<Long> sourcePids, DynamicObject[] existPids) {
        // Works on a copy so the caller's list is untouched. removeAll drops every occurrence, so
        // [1,2,2,3] minus a row for 2 gives [1,3].
        List<Long> resultPidList = new ArrayList<>(sourcePids);
        resultPidList.removeAll(getPidByCertDetail(existPids));
        return resultPidList;
    }

    /**
     * 根据DynamicObject[]获取pid的集合数据
     * 
     * @param certDetail
     * @return
     */
    private static List<Long> getPidByCertDetail(DynamicObject[] certDetail) {
        // A null array maps to an immutable empty list.
        if (certDetail == null) {
            return Collections.emptyList();
        }
        return Arrays.stream(certDetail).map(row -> row.getLong("pid")).collect(Collectors.toList());
    }

    /**
     * 根据pidPersonIdMap的映射关系转换集合
     * 
     * @param pids
     * @param pidPersonIdMap
     * @return
     */
    private static List<Long> convertPersonId(List<Long> pids, Map<Long, Long> pidPersonIdMap) {
        // An immutable empty list is returned for null or empty input. Otherwise there is one
        // entry per pid, in order.
        List<Long> list = Collections.emptyList();
        if (pids != null && pids.size() > 0) {
            list = new ArrayList<>(pids.size());
            for (Long row : pids) {
                list.add(pidPersonIdMap.get(row));
            }
        }
        return list;
    }
}
