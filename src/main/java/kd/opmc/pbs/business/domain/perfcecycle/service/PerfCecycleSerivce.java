/*
 * Builds and refreshes performance cycle instances from a cycle definition, which holds a first
 * start time, a length code, optional custom length fields and an advance-day count. getCycleIns
 * walks forward one length at a time from the first start, giving each instance a start, a next
 * start, an end one minute before the next start, an advance time, a localized name and a status
 * against the current time. The make methods and the batch refresh save those lists through the
 * shared static entity service. The refresh first restamps the status of each sibling instance of
 * the cycle, then generates missing successors by name. Separate helpers compute a default first
 * start date per length and check the advance-day limit.
 */
package kd.opmc.pbs.business.domain.perfcecycle.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.ServiceFactory;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfCecycleEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.enums.CeCycleLenEnum;
import kd.opmc.pbs.common.utils.ListUtils;

/**
 * 绩效周期
 */
public class PerfCecycleSerivce {

	/**
	 * Shared entity service through which every read, save and delete in this class goes.
	 */
	private static final PerfCecycleEntityService PERF_CECYCLE_ENTITY_SERVICE = PerfCecycleEntityService.getInstance();


	/**
	 * Passed to ListUtils.excute as the grouping value and also used as the initial capacity of
	 * the instance lists.
	 */
	private static final int MAX_INIT = 10;


	/**
	 * Resolved through ServiceFactory rather than constructed directly, so callers share whatever
	 * instance the factory returns.
	 */
	public static PerfCecycleSerivce getInstance(){
		return ServiceFactory.getService(PerfCecycleSerivce.class);
	}


	/**
	 * Quarter lookup sets hold the current 1-based month (1 to 12). The QUARTER_MAP key is the
	 * zero-based Calendar month where the next quarter starts.
	 */
	private static Set<Integer> ONE_QUARTER = new HashSet<Integer>(){
		private static final long serialVersionUID = -7211683791943153031L;
		{
			add(10);
			add(11);
			add(12);
		}};
	private static Set<Integer> TWO_QUARTER = new HashSet<Integer>(){
		private static final long serialVersionUID = 9148073136421783720L;
		{
			add(1);
			add(2);
			add(3);
		}};
	private static HashSet<Integer> THREE_QUARTER = new HashSet<Integer>(){
		private static final long serialVersionUID = 5685248183864131165L;
		{
			add(4);
			add(5);
			add(6);
		}};
	private static Set<Integer> FOUR_QUARTER = new HashSet<Integer>(){
		private static final long serialVersionUID = -273715239416376819L;
		{
			add(7);
			add(8);
			add(9);
		}};

	/**
	 * Key is the Calendar.MONTH value (0 is January) to jump to. The value set holds today's
	 * 1-based month. For example, today in May gives 5, which is in THREE_QUARTER, so the key is
	 * 6 (July).
	 */
	private static Map<Integer, Set<Integer>> QUARTER_MAP = new HashMap<Integer, Set<Integer>>(){
		private static final long serialVersionUID = 8239077800502155483L;
		{
		put(0, ONE_QUARTER);
		put(3, TWO_QUARTER);
		put(6, THREE_QUARTER);
		put(9, FOUR_QUARTER);
	}};

	/**
	 * Holds months 7 to 12 despite its name. HALF_MAP pairs it with key 0, which is January.
	 */
	private static Set<Integer> FIRST_HALF_YEAR = new HashSet<Integer>(){
		private static final long serialVersionUID = -1580171215765391550L;
		{
		add(7);
		add(8);
		add(9);
		add(10);
		add(11);
		add(12);
	}};


	private static Set<Integer> SECOND_HALF = new HashSet<Integer>(){
		private static final long serialVersionUID = 151364864011540707L;
		{
		add(1);
		add(2);
		add(3);
		add(4);
		add(5);
		add(6);
	}};

	/**
	 * Same scheme as QUARTER_MAP, for half years. Months 1 to 6 map to July. Months 7 to 12 map to
	 * January, and the year-forward check then moves it to next year.
	 */
	private static Map<Integer, Set<Integer>> HALF_MAP = new HashMap<Integer, Set<Integer>>(){
		private static final long serialVersionUID = 7602029730831649877L;
		{
		put(0, FIRST_HALF_YEAR);
		put(6, SECOND_HALF);
	}};

	/**
	 * 根据id获取运行时周期实例列表
	 */
	public DynamicObject[] getRunTimeCycleIns(List<Long> ids){
		return PERF_CECYCLE_ENTITY_SERVICE.getRunTimeCycleIns(ids);
	}

	public DynamicObject[] getCycleIns(Long id) {
		return PERF_CECYCLE_ENTITY_SERVICE.getCycleIns(id);
	}

	public DynamicObject getRunTimeCycleIns(Long id){
		return PERF_CECYCLE_ENTITY_SERVICE.getRunTimeCycleIns(id);
	}

	/**
	 * 分批刷新等待中周期实例的状态，并补齐后续周期实例
	 */
	public void updateRunTimeCeCycleIns(){
		// Only the records returned here start a refresh. Their ids are then reloaded one by one
		// inside batchUpdateCeCycle.
		DynamicObject[] dynamicObjects = PERF_CECYCLE_ENTITY_SERVICE.getWaitTimeCycleInsIds();

		if (HRObjectUtils.isEmpty(dynamicObjects)) {
			return;
		}
		List<Long> cecycleInsIds = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
		// Hands the ids and MAX_INIT to ListUtils.excute, which calls batchUpdateCeCycle with
		// lists of these ids.
		ListUtils.excute(cecycleInsIds, MAX_INIT, this::batchUpdateCeCycle);
	}

	private void batchUpdateCeCycle(List<Long> ids) {
		// Taken once per call, so every instance handled in this call is judged against the same
		// moment.
		Date currentDate = new Date();
		for (Long id : ids) {
			DynamicObject cycleIns = PERF_CECYCLE_ENTITY_SERVICE.getCycleInsById(id);
			// Loads every instance of the parent cycle, not just the waiting one, so all siblings
			// get their status restamped. A cycle with several waiting ids in one list is
			// therefore processed more than once.
			DynamicObject[] cycleInsList = PERF_CECYCLE_ENTITY_SERVICE.getCycleIns(cycleIns.getLong("cecycle.id"));
			List<DynamicObject> hisIns = new ArrayList<>(MAX_INIT);

			for (DynamicObject dynamicObject : cycleInsList) {
				Date firstStartTime = dynamicObject.getDate("insstarttime");
				Date firstEndTime = dynamicObject.getDate("insendtime");
				// Codes follow getCycleIns: 2 running, 1 waiting, 3 history. When none of the
				// three tests matches, the stored status is kept. Each instance is saved whether
				// or not it changed.
				if (HRDateTimeUtils.dayBefore(firstStartTime, currentDate)
						&& HRDateTimeUtils.dayBefore(currentDate,  firstEndTime)) {
					dynamicObject.set("insstatus", "2");
				} else if (HRDateTimeUtils.dayBefore(currentDate, firstStartTime)) {
					dynamicObject.set("insstatus", "1");
				} else if (HRDateTimeUtils.dayBefore(firstEndTime, currentDate)) {
					dynamicObject.set("insstatus", "3");
				}
				hisIns.add(dynamicObject);
			}
			PERF_CECYCLE_ENTITY_SERVICE.batchSave(hisIns.toArray(new DynamicObject[0]));


			// Successors are generated only when the cycle is enabled and has a first start time.
			// Names already present among the reloaded instances are passed on, so existing
			// instances are not duplicated.
			if (!HRObjectUtils.isEmpty(cycleIns.getDynamicObject("cecycle"))
					&& (HRStringUtils.equals(cycleIns.getDynamicObject("cecycle").getString("enable"), "0")
					|| HRObjectUtils.isEmpty(cycleIns.getDynamicObject("cecycle").getDate("fstarttime")))) {
				continue;
			}
			// 至少保证了存在一条非历史周期
			this.makeCecycleIns(cycleIns.getDynamicObject("cecycle"), 1, hisIns.stream().map(ins -> ins.getString("name")).collect(Collectors.toList()));
		}

	}

	/**
	 * Saves every generated instance whose name is new. It returns quietly when getCycleIns yields
	 * null or an empty list.
	 */
	public void makeCecycleIns(DynamicObject dynamicObject, int offset, List<String> hisInsName) {
		List<DynamicObject> insList = this.getCycleIns(dynamicObject, offset, hisInsName);
		if (ObjectUtils.isEmpty(insList)) {
			return;
		}
		PERF_CECYCLE_ENTITY_SERVICE.batchSave(insList.toArray(new DynamicObject[0]));
	}

	/**
	 * Because getCycleIns stops at the first waiting instance, the filtered list below holds at
	 * most one entry.
	 */
	public void makeCecycleWaitRunIns(DynamicObject dynamicObject, int offset, List<String> hisInsName) {
		List<DynamicObject> insList = this.getCycleIns(dynamicObject, offset, hisInsName);
		if (ObjectUtils.isEmpty(insList)) {
			return;
		}
		// 只获取等待运行节点
		List<DynamicObject> waitRunInsList = insList.stream().filter(ins -> HRStringUtils.equals(ins.getString("insstatus"), "1")).collect(Collectors.toList());
		// Loaded before the emptiness check, though it is only used once a waiting instance
		// exists.
		DynamicObject waitRunIns = PERF_CECYCLE_ENTITY_SERVICE.getWaitRunTimeCycleIns(dynamicObject.getLong("id"));
		if (ObjectUtils.isEmpty(waitRunInsList)) {
			return;
		}
		// 只保存最近一条即可
		if (HRObjectUtils.isEmpty(waitRunIns)) {
			// No waiting instance is stored yet for this cycle, so the new one is inserted.
			PERF_CECYCLE_ENTITY_SERVICE.batchSave(waitRunInsList.toArray(new DynamicObject[0]));
		} else {
			// Reuses the stored waiting record instead of adding a second one, overwriting its
			// dates, status and name with the newly computed values.
			DynamicObject dyc = waitRunInsList.get(0);
			waitRunIns.set("insstarttime", dyc.get("insstarttime"));
			waitRunIns.set("nextstarttime", dyc.get("nextstarttime"));
			waitRunIns.set("insendtime", dyc.get("insendtime"));
			waitRunIns.set("nextavltime", dyc.get("nextavltime"));
			waitRunIns.set("insstatus", dyc.get("insstatus"));
			waitRunIns.set("name", dyc.get("name"));
			PERF_CECYCLE_ENTITY_SERVICE.saveOne(waitRunIns);
		}
	}

	/**
	 * 绩效周期实例的状态需要判断当前时间
	 * [起始时间, 结束时间) 状态为运行中
	 * 当前时间早于起始时间, 状态为运行等待
	 * (结束时间, ]状态为历史
	 * @param dynamicObject 绩效周期动态对象
	 * @param offset 偏移量
	 * @param hisInsName 已存在的实例名称，同名实例不再生成
	 */
	private List<DynamicObject> getCycleIns(DynamicObject dynamicObject, int offset, List<String> hisInsName){
		// Returns null rather than an empty list when the cycle or its first start time is
		// missing. Both callers handle that through isEmpty checks.
		if(HRObjectUtils.isEmpty(dynamicObject) || ObjectUtils.isEmpty(dynamicObject.getDate("fstarttime"))) {
			return null;
		}

		List<DynamicObject> insList = new ArrayList<>(MAX_INIT);
		Calendar calendar = new GregorianCalendar();
		Date firstStartTime = HRDateTimeUtils.truncateDate(dynamicObject.getDate("fstarttime"));
		// Number of days before each next start at which nextavltime is set.
		int nextVal = dynamicObject.getInt("nextavl");
		String cycleLen = dynamicObject.getString("cyclelen");
		String customLen = dynamicObject.getString("customlen");
		String customLenType = dynamicObject.getString("customlentype");

		// 初始化计算日期
		Date currentDate = new Date();
		// Stays fixed while offset grows, so each next start is computed from the first start. For
		// example, a one-month length starting on the 31st gives the 28th or 29th, then the 31st
		// again, instead of drifting to the 28th.
		Date startAddTime = firstStartTime;
		// Starts as history. If no branch below matches, the previous instance's status carries
		// over.
		String insStatus = "3";
		// Example for a length whose getIntValue is 3, a first start of January 1 and offset 1.
		// The instance gets next start April 1 and an end at 23:59 on March 31. The next instance
		// starts April 1 and runs to 23:59 on June 30.
		do {
			DynamicObject insDyc = PERF_CECYCLE_ENTITY_SERVICE.generateEmpty();
			insDyc.set("insstarttime", firstStartTime);
			insDyc.set("cecycle", dynamicObject);
			Date nextStart = this.getNextStartDate(startAddTime, cycleLen, customLen, customLenType, offset);
			insDyc.set("nextstarttime", nextStart);
			// The end is one minute before the next start, so consecutive instances never overlap.
			Date firstEndTime = getEndDate(nextStart);
			insDyc.set("insendtime", firstEndTime);
			calendar.setTime(nextStart);
			// For example, with nextavl 5 and a next start of April 1, nextavltime is March 27.
			calendar.add(Calendar.DATE, nextVal * -1);
			insDyc.set("nextavltime", calendar.getTime());
			// 开始时间 <= 当前时间 && 结束时间 > 当前时间    状态应该运行
			// 当前时间 < 开始时间   状态为等待
			// 结束时间 < 当前时间   状态应该为历史
			if (HRDateTimeUtils.dayBefore(firstStartTime, currentDate) && HRDateTimeUtils.dayBefore(currentDate,  firstEndTime)) {
				insStatus = "2";
			} else if (HRDateTimeUtils.dayBefore(currentDate, firstStartTime)) {
				insStatus = "1";
			} else if (HRDateTimeUtils.dayBefore(firstEndTime, currentDate)) {
				insStatus = "3";
			}
			insDyc.set("insstatus", insStatus);

			insDyc.set("name", getInsName(cycleLen, firstStartTime, firstEndTime));
			// Marks every generated instance with status C and enable 1.
			setStatus(insDyc);
			// Advances the multiplier and chains the next instance's start to this one's next
			// start.
			offset ++;
			firstStartTime = nextStart;
			// In a do-while, continue still evaluates the loop condition. A waiting instance
			// skipped by name therefore still ends the loop.
			if (!HRObjectUtils.isEmpty(hisInsName) && hisInsName.contains(insDyc.getString("name"))) {
				continue;
			}
			insList.add(insDyc);
		} while (!HRStringUtils.equals(insStatus, "1"));
		return insList;
	}

	private void setStatus(DynamicObject insDyc) {
		insDyc.set("status", "C");
		insDyc.set("enable", "1");
	}

	public void deleteRunTimeCycleIns(Long id){
		PERF_CECYCLE_ENTITY_SERVICE.deleteRunTimeCycleIns(id);
	}

	public void deleteRunTimeCycleIns(List<Long> ids){
		PERF_CECYCLE_ENTITY_SERVICE.deleteRunTimeCycleIns(ids);
	}

	/**
	 * 命名规则：
	 *  1月：“[开始年]年[开始月]月”
	 *  2月、3月、6月：“[开始年]年[开始月]月～[结束月]月”或者“[开始年]年[开始月]月～[结束年]年[结束月]月”，如果一个周期跨年，则使用“[开始年]年[开始月]月～[结束年]年[结束月]月”
	 *  12月：“[开始年]年”
	 *  自定义周期：格式为“[开始年]-[开始月]-[开始日]～[结束年]-[结束月]-[结束日]”
	 * @param cyclelen		周期长度
	 * @param startDate		开始时间
	 * @param endDate		结束时间
	 */
	private String getInsName(String cyclelen, Date startDate, Date endDate){
		// Both years and months come from the same Calendar. Months are shifted from zero-based to
		// 1-based before formatting.
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(startDate);
		int startYear = calendar.get(Calendar.YEAR);
		int startMonth = calendar.get(Calendar.MONTH) + 1;
		int startDay = calendar.get(Calendar.DATE);

		calendar.setTime(endDate);
		int endYear = calendar.get(Calendar.YEAR);
		int endMonth = calendar.get(Calendar.MONTH) + 1;
		int endDay = calendar.get(Calendar.DATE);
		String insName = "";
		// An unknown length code makes getByValue return null, which requireNonNull turns into a
		// NullPointerException.
		switch (Objects.requireNonNull(CeCycleLenEnum.getByValue(cyclelen))){
			case ONE_MONTH:
				insName = ResManager.loadKDString("{0}年{1}月", "PerfCecycleSerivce_0", "opmc-pbs-business", String.valueOf(startYear), startMonth);
				break;
			case TWO_MONTH:
			case THREE_MONTH:
			case SIX_MONTH:
				// For example, a three-month instance from November to the end of January spans
				// two years, so the format with both years is used.
				insName = HRObjectUtils.equals(startYear, endYear) ? ResManager.loadKDString("{0}年{1}月～{2}月", "PerfCecycleSerivce_1", "opmc-pbs-business", String.valueOf(startYear), startMonth, endMonth)
						: ResManager.loadKDString("{0}年{1}月～{2}年{3}月", "PerfCecycleSerivce_2", "opmc-pbs-business", String.valueOf(startYear), startMonth, String.valueOf(endYear), endMonth);
				break;
			case TWELVE_MONTH:
				insName = ResManager.loadKDString("{0}年", "PerfCecycleSerivce_3", "opmc-pbs-business", String.valueOf(startYear));
				break;
			case CUS_MONTH:
				insName = ResManager.loadKDString("{0}-{1}-{2}～{3}-{4}-{5}", "PerfCecycleSerivce_4", "opmc-pbs-business", String.valueOf(startYear), startMonth, startDay, String.valueOf(endYear), endMonth, endDay);
				break;
			default:
				break;
		}
		return insName;
	}


	/**
	 * 不能纯粹得出月返回最小值，要根据cyclenlen
	 * 如果比现在的日期小，那么就应该推进一年的cyclelen返回
	 *
	 * @param cyclelen 运营周期长度
	 * @return 默认开始日期
	 */
	public Date getDefaultFirstStartDate(String cyclelen){
		// Computed from today, with the Calendar carrying the current date into each helper, which
		// moves it in place.
		Date defaultFirstDate = new Date();
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(defaultFirstDate);
		// 获得月份
		int month = calendar.get(Calendar.MONTH) + 1;
		CeCycleLenEnum cycleLenEnum = CeCycleLenEnum.getByValue(cyclelen);
		switch (Objects.requireNonNull(cycleLenEnum)){

			case ONE_MONTH:
			case CUS_MONTH:
				calculationOneMonthFirstDate(calendar);
				break;
			case TWO_MONTH:
				calculationTwoMonthFirstDate(calendar, month);
				break;
			case THREE_MONTH:
				calculationThreeMonthFirstDate(defaultFirstDate, calendar, month);
				break;
			case SIX_MONTH:
				calculationSixMonthFirstDate(defaultFirstDate, calendar, month);
				break;
			case TWELVE_MONTH:
				calculationTwelveMonthFirstDate(defaultFirstDate, calendar);
				break;
			default:
				break;
		}
		defaultFirstDate = calendar.getTime();
		return defaultFirstDate;
	}

	/**
	 * Lands on the next odd month. April (4) moves by 1 to May 1, and May (5) moves by 2 to July
	 * 1.
	 */
	private void calculationTwoMonthFirstDate(Calendar calendar, int month) {
		// 根据奇偶推算最近开始的月份
		// 2 3, 4 5, 6 7
		if (month % 2 == 0) {
			calendar.add(Calendar.MONTH, 1);
		} else {
			calendar.add(Calendar.MONTH, 2);
		}
		calendar.set(Calendar.DATE, 1);
	}

	/**
	 * For example, December gives 12, which is in ONE_QUARTER, so January 1 of this year. That is
	 * before today, so it moves to January 1 of next year.
	 */
	private void calculationThreeMonthFirstDate(Date defaultFirstDate, Calendar calendar, int month) {
		// The four sets split the twelve months with no overlap, so exactly one key is applied.
		QUARTER_MAP.forEach((key, value) -> {
			if (value.contains(month)) {
				calendar.set(Calendar.MONTH, key);
			}
		});
		calendar.set(Calendar.DATE, 1);
		if (HRDateTimeUtils.dayBefore(calendar.getTime(), defaultFirstDate)) {
			calendar.add(Calendar.YEAR, 1);
		}
	}

	/**
	 * For example, March gives 3, which is in SECOND_HALF, so the date becomes July 1 of this
	 * year. That is not before today, so it is kept.
	 */
	private void calculationSixMonthFirstDate(Date defaultFirstDate, Calendar calendar, int month) {
		HALF_MAP.forEach((key, value) -> {
			if (value.contains(month)) {
				calendar.set(Calendar.MONTH, key);
			}
		});
		calendar.set(Calendar.DATE, 1);
		if (HRDateTimeUtils.dayBefore(calendar.getTime(), defaultFirstDate)) {
			calendar.add(Calendar.YEAR, 1);
		}
	}

	/**
	 * January 1 of this year, moved to next year whenever it falls before today.
	 */
	private void calculationTwelveMonthFirstDate(Date defaultFirstDate, Calendar calendar) {
		calendar.set(Calendar.MONTH, 0);
		calendar.set(Calendar.DATE, 1);
		if (HRDateTimeUtils.dayBefore(calendar.getTime(), defaultFirstDate)) {
			calendar.add(Calendar.YEAR, 1);
		}
	}

	/**
	 * Adding first and then setting the day to 1 gives the first of next month even from a 31st.
	 */
	private void calculationOneMonthFirstDate(Calendar calendar) {
		calendar.add(Calendar.MONTH, 1);
		calendar.set(Calendar.DATE, 1);
	}


	/**
	 * Returns true when nextVal exceeds the limit for the length. Custom lengths with missing
	 * fields yield false. Values are parsed with Integer.parseInt, which throws on non-numeric
	 * text.
	 */
	public boolean isNotRangeNextVal(String nextVal, String cyclelen, String customlen, String customLenType){
		int monthMax = 30;
		boolean rangeFlag;
		CeCycleLenEnum cycleLenEnum;
		if (HRObjectUtils.equals(cycleLenEnum = CeCycleLenEnum.getByValue(cyclelen), CeCycleLenEnum.CUS_MONTH)) {
			rangeFlag = this.cusMonthCheck(nextVal, customlen, customLenType, monthMax);
		} else {
			assert cycleLenEnum != null;
			rangeFlag = monthCheckFlag(nextVal, monthMax, cycleLenEnum);
		}

		return rangeFlag;
	}

	private boolean monthCheckFlag(String nextVal, int monthMax, CeCycleLenEnum cycleLenEnum) {
		boolean rangeFlag;
		if (HRObjectUtils.equals(cycleLenEnum, CeCycleLenEnum.TWELVE_MONTH)) {
			rangeFlag = Integer.parseInt(nextVal) > 365;
		} else {
			// For example, a length whose getIntValue is 2 allows up to 60 days.
			rangeFlag = Integer.parseInt(nextVal) > (monthMax * cycleLenEnum.getIntValue());
		}
		return rangeFlag;
	}

	private boolean cusMonthCheck(String nextVal, String customlen, String customlentype, int  monthMax) {
		if (HRStringUtils.isEmpty(customlen) || HRStringUtils.isEmpty(customlentype)) {
			return false;
		}
		// Type 1 counts customlen in days, so the limit is customlen itself. Any other type counts
		// months at 30 days each, so "2" allows 60.
		return HRStringUtils.equals(customlentype, "1") ? Integer.parseInt(nextVal) > Integer.parseInt(customlen)
				: Integer.parseInt(nextVal) > (monthMax * Integer.parseInt(customlen));
	}

	private Date getNextStartDate(Date startDate, String cyclelen, String customlen, String customlentype, int offset) {
		Date defaultFirstDate = getDate(startDate, cyclelen, customlen, customlentype, offset);

		return defaultFirstDate;
	}

	/**
	 * Shifts startDate by offset cycle lengths. It returns null for a custom length lacking its
	 * length or type.
	 */
	private Date getDate(Date startDate, String cyclelen, String customlen, String customlentype, int offset) {
		Date defaultFirstDate;
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(startDate);
		CeCycleLenEnum ceCycleLenEnum = CeCycleLenEnum.getByValue(cyclelen);
		if (HRObjectUtils.equals(ceCycleLenEnum, CeCycleLenEnum.CUS_MONTH)) {
			if (HRStringUtils.isEmpty(customlen) || HRStringUtils.isEmpty(customlentype)) {
				defaultFirstDate = null;
			} else {
				if (HRStringUtils.equals(customlentype, "1")) {
					// For example, customlen 15 with offset 2 adds 30 days.
					calendar.add(Calendar.DATE, Integer.parseInt(customlen) * offset);
				} else {
					calendar.add(Calendar.MONTH, Integer.parseInt(customlen) * offset);
				}
				defaultFirstDate = calendar.getTime();
			}
		} else {
			assert ceCycleLenEnum != null;
			// Standard lengths always step in whole months, getIntValue months per offset.
			calendar.add(Calendar.MONTH, ceCycleLenEnum.getIntValue() * offset);
			defaultFirstDate = calendar.getTime();
		}
		return defaultFirstDate;
	}

	private Date getEndDate(Date nextStartDate) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(nextStartDate);
		calendar.add(Calendar.MINUTE, -1);
		return calendar.getTime();
	}

	/**
	 * Adds one cycle, truncates with HRDateTimeUtils.truncateDate and subtracts one minute. When
	 * getDate returns null, null passes through unchanged.
	 */
	public Date calculationEndDate(Date startDate, String cycleLen, String customLen, String customLenType) {
		Date defaultFirstDate = this.getDate(startDate, cycleLen, customLen, customLenType, 1);
		if (!HRObjectUtils.isEmpty(defaultFirstDate)) {
			defaultFirstDate = getEndDate(HRDateTimeUtils.truncateDate(defaultFirstDate));
		}
		return defaultFirstDate;
	}

	public DynamicObject getDefaultCycleIns(){
		return PERF_CECYCLE_ENTITY_SERVICE.getDefaultCycleIns();
	}

	public BasedataEntityType getBaseDataEntityType() {
		// A blank pbs_perfcycleins object is built only to read its entity type metadata.
		DynamicObject ins = BusinessDataServiceHelper.newDynamicObject("pbs_perfcycleins");
		BasedataEntityType basedataEntityType = (BasedataEntityType) ins.getDataEntityType();
		return basedataEntityType;
	}
}
