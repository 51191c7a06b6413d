/*
 * Looks up configured tip texts through the shared IHRCSTipService and shows them as plain-text
 * tips on list columns or form controls. The single-tip methods take only the first text the
 * service returns. When that text is empty, they log an error and leave the column or control
 * unchanged. Panel and control tips are pushed with the view's updateControlMetadata under the
 * "tips" property, while list columns get the Tips object set directly. The map-returning methods
 * pass bulk lookups straight to the service.
 */
package kd.opmc.pbs.business.tips;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.Tips;
import kd.bos.form.IFormView;
import kd.bos.list.ListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;

/**
 * 提示信息设置工具
 */
public class ShowConfigTipsUtils {
    private static final Log LOG = LogFactory.getLog(ShowConfigTipsUtils.class);
    private static final IHRCSTipService SERVICE = IHRCSTipService.getInstance();

    /**
     * The tip is looked up by fromId and key through getTips and attached with setCtlTips, so the
     * caller must pass the column before it is rendered.
     */
    public static void showListColumnTips(ListColumn listColumn, String key, String fromId) {
        String tipsText = getTips(fromId, key);
        if (HRStringUtils.isEmpty(tipsText)) {
            LOG.error(MessageFormat.format("key:{0} fromId:{1} get tips is empty!", key, fromId));
            return;
        }
        Tips textTips = new Tips();
        textTips.setType("text");
        textTips.setContent(new LocaleString(tipsText));
        listColumn.setCtlTips(textTips);
    }

    /**
     * 获取提示配置信息，并设置到界面上面
     */
    public static void showPanelOrControlTips(IFormView formView, String key, String fromId) {
        // The tip key also serves as the target control id, for use when the two are the same.
        showPanelOrControlTips(formView, key, key, fromId);
    }

    public static void showPanelOrControlTips(IFormView formView, String key, String fromId, DynamicObject dy) {
        // Same as the overload above, but it passes the data object on so the service can choose
        // data-dependent tips.
        showPanelOrControlTips(formView, key, key, fromId, dy);
    }

    /**
     * 提示key和控件id可能不一致，提示按key获取，设置到targetKey对应的控件上
     */
    public static void showPanelOrControlTips(IFormView formView, String key, String targetKey, String fromId) {
        String tipsText = getTips(fromId, key);
        if (HRStringUtils.isEmpty(tipsText)) {
            LOG.error(MessageFormat.format("key:{0} fromId:{1} get tips is empty!", key, fromId));
            return;
        }

        Map<String, Object> textProps = new HashMap<String, Object>(16);
        Tips textTips = new Tips();
        textTips.setType("text");
        textTips.setContent(new LocaleString(tipsText));
        textProps.put("tips", textTips);
        // The tip is fetched by key but applied to targetKey, so key "a" with targetKey "b" shows
        // the tip for "a" on control "b".
        formView.updateControlMetadata(targetKey, textProps);
    }

    public static void showPanelOrControlTips(IFormView formView, String key, String targetKey, String fromId, DynamicObject dy) {
        // The data object goes to the service, so the tip can differ per record; only the first
        // returned text is used, as in getTips.
        List<String> tips = SERVICE.getTips(fromId, key, dy);
        String tipsText = !ObjectUtils.isEmpty(tips) ? tips.get(0) : "";

        if (HRStringUtils.isEmpty(tipsText)) {
            LOG.error(MessageFormat.format("key:{0} fromId:{1} get tips is empty!", key, fromId));
            return;
        }

        Map<String, Object> textProps = new HashMap<String, Object>(16);
        Tips textTips = new Tips();
        textTips.setType("text");
        textTips.setContent(new LocaleString(tipsText));
        textProps.put("tips", textTips);
        
        formView.updateControlMetadata(targetKey, textProps);
    }

    /**
     * 获取提示信息，取第一条，没有时返回空串
     *
     * @param formId 所属表单id
     * @param key    参数key
     * @return 提示信息
     */
    private static String getTips(final String formId, final String key) {
        List<String> tips = SERVICE.getTips(formId, key);
        // A null or empty list becomes "", which every caller treats as "no tip" and logs.
        return !ObjectUtils.isEmpty(tips) ? tips.get(0) : "";
    }

	/**
	 * 批量获取指定表单上的tips
	 * 
	 * @param controlMap：表单id映射控件标识
	 * @param dataModelMap： 表单id映射表单数据包
	 * @return key表单id，value为控件标识到提示集合的映射
	 */
	public static Map<String, Map<String, Set<String>>> getTips(Map<String, Set<String>> controlMap,
			Map<String, DynamicObject> dataModelMap) {
		// Each form id in controlMap is paired with the data object stored under the same id in
		// dataModelMap, and the service builds the nested result.
		return SERVICE.getTips(controlMap, dataModelMap);
	}

	/**
	 * 获取表单tips信息
	 * 
	 * @return key控件标识，value提示集合
	 */
	public static Map<String, Set<String>> getTipsByFormId(String formId) {
		Map<String, Set<String>> controlMap = new HashMap<>(16);
		// Only this form is requested, with an empty control set and no data object.
		controlMap.put(formId, new HashSet<>(0));
		Map<String, Set<String>> tmpMap;
		Map<String, DynamicObject> dataModelMap = new HashMap<>(0);
		Map<String, Map<String, Set<String>>> tips = getTips(controlMap, dataModelMap);
		// A form missing from the result yields an empty map rather than null.
		tmpMap = tips.getOrDefault(formId, new HashMap<>(0));
		return tmpMap;
	}
}
