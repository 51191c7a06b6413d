/*
 * Background task that initialises project team members for an administrative organisation and
 * returns them to the caller. It reads three parameters, reports progress 0 with a do-not-leave
 * message, lets the application service build the members while passing itself in for feedback,
 * and sends the result back Base64-serialised under the key memberDys.
 */
package kd.opmc.pbs.business.task;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.opmc.pbs.business.application.service.pot.PotMemberApplicationService;

/**
 * 初始化项目团队成员
 * */
public class PotMemberInsTask extends AbstractTask {
	private static final Log log = LogFactory.getLog(PotMemberInsTask.class);
	private static final PotMemberApplicationService POT_MEMBER_SERVICE = PotMemberApplicationService.getInstance();

	@Override
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        super.feedbackProgress(progress, desc, customData);
    }

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		// Any missing key ends the run silently, with no progress or custom data reported.
		if (!params.containsKey("adminOrgId") || !params.containsKey("teamLeaderId") || !params.containsKey("effectDate") ) {
			return;
		}

		// Values are stringified before parsing, so numeric or string parameters both work; a
		// non-numeric value throws NumberFormatException.
		long adminOrgId = Long.parseLong(String.valueOf(params.get("adminOrgId")));
		long teamLeaderId = Long.parseLong(String.valueOf(params.get("teamLeaderId")));
		String effectDate = (String) params.get("effectDate");
		String desc = ResManager.loadKDString("请勿退出页面或执行保存等操作，以免影响初始化过程。",
				"PotMemberInsTask_1", "opmc-pbs-business");
		feedbackProgress(0, desc, null);
		// Starts as an empty array so a failed initialisation still sends an empty serialised
		// result rather than null.
		DynamicObject[] memberDys = new DynamicObject[0];
		try {
			memberDys = POT_MEMBER_SERVICE.initPotMemberOfOrg(adminOrgId, teamLeaderId,
					HRDateTimeUtils.parseDate(effectDate), this);
		} catch (ParseException e) {
			log.error(e);
		} catch (Exception e) {
			log.error(e);
		}
		HashMap<String,Object> result = new HashMap<>();
		result.put("memberDys",SerializationUtils.serializeToBase64(memberDys));
		this.feedbackCustomdata(result);
	}

}
