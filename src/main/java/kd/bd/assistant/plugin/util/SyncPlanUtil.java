/*
 * Turns external exchange-rate sync settings into scheduler jobs and plans that run the exrate
 * sync task, and keeps one same-day retry plan. For each settings entry, a job is built from the
 * entry's fields, and a plan is then attached to the returned job id. Both share the number
 * bos_i18nbd_ plus the entry id, which is how later calls find, replace or delete them.
 * updateSyncPlan compares old and new entry lists to decide which to rebuild and which to remove.
 * The retry path reuses one fixed job and plan number and moves the plan's run time forward
 * through CRON_MAP on each call within a day.
 */
package kd.bd.assistant.plugin.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.basedata.constant.NbdConst;
import kd.bd.assistant.plugin.basedata.model.exrate.ExRateGrp;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 同步外部汇率调度方案生成
 */
public class SyncPlanUtil {

	/**
	 * 数据源参数
	 */
	private static final String DATA_SOURCE = "datasource";

	/**
	 * 类型参数
	 */
	private static final String TYPE = "type";

	/**
	 * 消息描述参数
	 */
	private static final String MSG = "msg";

	/**
	 * 名称参数
	 */
	private static final String NAME = "name";

	/**
	 * 消息类型参数
	 */
	private static final String NOTIFY_TYPE = "notifyType";

	/**
	 * 消息通知人参数
	 */
	private static final String NOTIFY_USER = "notifyuser";

	/**
	 * 消息类型
	 */
	private static final String SNOTIFY_TYPE = "snotifytype";

	/**
	 * 汇率表单编码参数
	 */
	private static final String NUMBER = "number";

	/**
	 * 汇率表参数
	 */
	private static final String EXRATE_TABLE = "exratetable";
	
	/**
	 * 开始时间
	 */
	public static final String START_TIME = "starttime";

	/**
	 * 结束时间
	 */
	public static final String END_TIME = "endtime";

	/**
	 * cron表达式
	 */
	public static final String CRON = "cron";

	/**
	 * id
	 */
	public static final String ID = "id";

	/**
	 * 汇率币别对参数
	 */
	private static final String CURR_PAIR = "currpair";

	/**
	 * 汇率币种维度
	 */
	private static final String FBASEDATAID = "fbasedataid";

	/**
	 * Maps the seconds-minutes-hours prefix of the last retry cron to the next retry time: 9:40,
	 * 9:50, 10:00, 10:10, 10:40, 11:10, 11:40. Keys and values keep a trailing space so a date
	 * part can be appended directly. 11:40 has no entry, so a lookup for it returns null.
	 */
	private static final Map<String, String> CRON_MAP = new HashMap<>();

	static {
		CRON_MAP.put("0 40 9 ", "0 50 9 ");
		CRON_MAP.put("0 50 9 ", "0 0 10 ");
		CRON_MAP.put("0 0 10 ", "0 10 10 ");
		CRON_MAP.put("0 10 10 ", "0 40 10 ");
		CRON_MAP.put("0 40 10 ", "0 10 11 ");
		CRON_MAP.put("0 10 11 ", "0 40 11 ");
	}

	/**
	 * Replaces the single retry job. Any job with the fixed number is deleted, and a new one is
	 * created with the old id set on it. The id returned by the scheduler goes back to createPlan.
	 * The caller's map is changed in place, because the notify type key is removed before the map
	 * becomes the job parameters.
	 */
	private static String createJob(JobDispatcherProxy proxy, Map<String, Object> map) {
		String jobNumber = "sync_job_retry_001";
		DynamicObject job = BusinessDataServiceHelper.loadSingle("sch_job", "id",
				new QFilter[] { new QFilter(NUMBER, "=", jobNumber) });
		map.remove(NOTIFY_TYPE);
		JobInfo jobInfo = new JobInfo();
		jobInfo.setParams(map);
		jobInfo.setAppId("cts");
		jobInfo.setJobType(JobType.BIZ);
		String name = ResManager.loadKDString("自动获取外部汇率任务(重试)", "SyncPlanUtil_4", "bos-i18nbd-formplugin",
				new Object[0]);
		jobInfo.setName(name);
		jobInfo.setNumber(jobNumber);
		jobInfo.setTaskClassname("kd.bd.assistant.task.ExrateSyncTask");
		jobInfo.setEnable(true);
		if (job != null) {
			String jobId = job.getString(ID);
			jobInfo.setId(jobId);
			proxy.deleteJob(jobId);
		}
		return proxy.createJob(jobInfo);
	}

	/**
	 * Schedules a one-shot retry of the sync for today, using the given map as the job parameters.
	 */
	public static void createPlan(Map<String, Object> map) {
		JobDispatcherProxy proxy = new JobDispatcherProxy();
		String planNumber = "sync_plan_retry_001";
		// The job is created or replaced before the time check below, so it is updated even when
		// no plan is made.
		String jobId = createJob(proxy, map);
		DynamicObject plan = BusinessDataServiceHelper.loadSingle("sch_schedule", "id,status,plan",
				new QFilter[] { new QFilter(NUMBER, "=", planNumber) });
		PlanInfo planInfo = new PlanInfo();
		Calendar startCalendar = Calendar.getInstance();
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 9);
		calendar.set(Calendar.MINUTE, 15);
		calendar.set(Calendar.SECOND, 0);
		// Before 9:15 today, nothing is planned and the method returns.
		if(startCalendar.before(calendar)) {
			return;
		}
		int year = startCalendar.get(Calendar.YEAR);
		// Calendar months start at 0, while the cron month field starts at 1.
		int month = startCalendar.get(Calendar.MONTH) + 1;
		int day = startCalendar.get(Calendar.DATE);
		// The plan window runs from today's midnight to tomorrow's midnight, so the cron can fire
		// only today.
		startCalendar.set(Calendar.HOUR_OF_DAY, 0);
		startCalendar.set(Calendar.MINUTE, 0);
		startCalendar.set(Calendar.SECOND, 0);
		Calendar endCalendar = Calendar.getInstance();
		endCalendar.add(Calendar.DATE, 1);
		endCalendar.set(Calendar.HOUR_OF_DAY, 0);
		endCalendar.set(Calendar.MINUTE, 0);
		endCalendar.set(Calendar.SECOND, 0);
		String name = ResManager.loadKDString("自动获取外部汇率计划(重试)", "SyncPlanUtil_3", "bos-i18nbd-formplugin",
				new Object[0]);
		planInfo.setName(name);
		planInfo.setRepeatMode(RepeatModeEnum.NONE);
		planInfo.setStartTime(startCalendar);
		planInfo.setEndTime(endCalendar);
		planInfo.setNumber(planNumber);
		planInfo.setJobId(jobId);
		planInfo.setEnable(true);
		// The cron date part is in day, month, ?, year order; day 5 of month 3 gives "5 3 ? "
		// followed by the year.
		String date = day + " " + month + " ? " + year;
		// The first retry of a day runs at 9:40.
		String cron = "0 40 9 " + date;
		if (plan == null) {
			planInfo.setCronExpression(cron);
			proxy.createPlan(planInfo);
		} else {
			String oldCron = plan.getString("plan");
			// Removing today's date leaves the time prefix, so "0 50 9 " plus the date becomes "0
			// 50 9 ", which CRON_MAP moves to "0 0 10 ". A plan left from an earlier day keeps its
			// own date and matches no key. It therefore restarts at 9:40, as does a plan already
			// at 11:40.
			oldCron = oldCron.replace(date, "");
			String time = CRON_MAP.get(oldCron);
			if (time != null) {
				cron = time + date;
			}
			planInfo.setCronExpression(cron);
			// The existing plan is removed and recreated rather than edited, so it carries the new
			// cron and the new job id.
			proxy.deletePlan(plan.getString(ID));
			proxy.createPlan(planInfo);
		}
	}

	/**
	 * 创建定时任务
	 * 
	 * @param dynamicObject
	 */
	private static String createJob(JobDispatcherProxy proxy, DynamicObject dynamicObject) {
		// Builds the job parameters from one sync entry: data source, table number and name, type,
		// currency pair numbers, optional notify type, notify user and a message. Returns the job
		// id that createPlan then attaches to the plan.
		Map<String, Object> map = new HashMap<>();
		DynamicObject table = dynamicObject.getDynamicObject(EXRATE_TABLE);
		Object tabnum = table.getString(NUMBER);
		Object tabname = table.getString(NAME);
		String dataSource = dynamicObject.getString(DATA_SOURCE);
		String type = dynamicObject.getString(TYPE);
		String notifyType = dynamicObject.getString(SNOTIFY_TYPE);
		DynamicObject user = dynamicObject.getDynamicObject(NOTIFY_USER);
		DynamicObjectCollection currpairs = dynamicObject.getDynamicObjectCollection(CURR_PAIR);
		// Each currency pair row is reduced to the number of its fbasedataid base data.
		List<String> currPairList = currpairs.stream()
				.map(dy -> dy.getDynamicObject(FBASEDATAID).getString(NUMBER))
				.collect(Collectors.toList());
		map.put(DATA_SOURCE, dataSource);
		map.put(EXRATE_TABLE, tabnum);
		map.put(TYPE, type);
		map.put(NAME, tabname);
		map.put(CURR_PAIR, currPairList);
		// The notify type key is present only when the entry has one.
		if (notifyType != null) {
			map.put(NOTIFY_TYPE, notifyType);
		}
		// Without a configured notify user, the user making the current request is notified.
		if (user != null) {
			map.put(NOTIFY_USER, user.getPkValue());
		} else {
			Long userId = RequestContext.get().getCurrUserId();
			map.put(NOTIFY_USER, userId);
		}
		String msg = String.format(
				ResManager.loadKDString("%1$s(%2$s)：自动获取外部汇率任务", "SyncPlanUtil_0", "bos-i18nbd-formplugin", new Object[0]),
				table.getString(NAME), tabnum);
		map.put(MSG, msg);
		// The job number ties the job to the entry id; createPlan and deletePlanAndJob build the
		// same number to find it.
		String jobNumber = "bos_i18nbd_" + dynamicObject.getString(ID);
		DynamicObject job = BusinessDataServiceHelper.loadSingle("sch_job", "",
				new QFilter[] { new QFilter(NUMBER, "=", jobNumber) });
		JobInfo jobInfo = new JobInfo();
		jobInfo.setParams(map);
		jobInfo.setAppId("cts");
		jobInfo.setJobType(JobType.BIZ);
		// The job runs as user id 1, whoever makes the request.
		jobInfo.setRunByUserId(1L);
		String name = ResManager.loadKDString("自动获取外部汇率任务(%1$s_%2$s)", "SyncPlanUtil_2", "bos-i18nbd-formplugin",
				new Object[] { tabname, dataSource });
		jobInfo.setName(name);
		jobInfo.setNumber(jobNumber);
		jobInfo.setTaskClassname("kd.bd.assistant.task.ExrateSyncTask");
		jobInfo.setEnable(true);
		if (job != null) {
			String jobId = job.getString(ID);
			jobInfo.setId(jobId);
			proxy.deleteJob(jobId);
		}
		return proxy.createJob(jobInfo);
	}

	/**
	 * 创建调度计划
	 * 
	 * @param jobId
	 * @param dynamicObject
	 */
	@SuppressWarnings("unchecked")
	private static void createPlan(String jobId, JobDispatcherProxy proxy, DynamicObject dynamicObject) {
		// Builds the plan for one entry from its start time, end time and cron, linked to jobId
		// and numbered like the entry's job.
		DynamicObject table = dynamicObject.getDynamicObject(EXRATE_TABLE);
		Object tabname = table.getString(NAME);
		String dataSource = dynamicObject.getString(DATA_SOURCE);
		String planNumber = "bos_i18nbd_" + dynamicObject.getString(ID);
		DynamicObject plan = BusinessDataServiceHelper.loadSingle("sch_schedule", "status",
				new QFilter[] { new QFilter(NUMBER, "=", planNumber) });
		PlanInfo planInfo = new PlanInfo();
		Calendar startCalendar = Calendar.getInstance();
		startCalendar.setTime(dynamicObject.getDate(START_TIME));
		Calendar endCalendar = Calendar.getInstance();
		endCalendar.setTime(dynamicObject.getDate(END_TIME));
		String cron = dynamicObject.getString(CRON);
		String name = ResManager.loadKDString("自动获取外部汇率计划(%1$s_%2$s)", "SyncPlanUtil_1", "bos-i18nbd-formplugin",
				new Object[] { tabname, dataSource });
		planInfo.setName(name);
		planInfo.setStartTime(startCalendar);
		planInfo.setEndTime(endCalendar);
		planInfo.setCronExpression(cron);
		// A time zone is set only when all of these hold: the thread cache holds the group map
		// under this key, the data source is not in EXRATE_GRP_NUM_RMB_SET, a group exists for the
		// data source, and its time zone id is positive. Otherwise no time zone is set on the
		// plan.
		Object numExRateGrpMapObj = ThreadCache.get("bos_i18nbd_formplugin_numExRateGrpMap");
		if (null != numExRateGrpMapObj && !NbdConst.EXRATE_GRP_NUM_RMB_SET.contains(dataSource)) {
			Map<String, ExRateGrp> numExRateGrpMap = (Map<String, ExRateGrp>) numExRateGrpMapObj;
			ExRateGrp exRateGrp = numExRateGrpMap.get(dataSource);
			if (null != exRateGrp) {
				Long timeZoneFid = exRateGrp.getTimeZoneFid();
				if (null != timeZoneFid && timeZoneFid > 0) {
					planInfo.setTimeZoneId(timeZoneFid);
				}
			}
		}
		planInfo.setNumber(planNumber);
		planInfo.setJobId(jobId);
		planInfo.setEnable(true);
		// An existing plan with this number is deleted first, so one plan per entry remains.
		if (plan == null) {
			proxy.createPlan(planInfo);
		} else {
			proxy.deletePlan(plan.getString(ID));
			proxy.createPlan(planInfo);
		}
	}

	/**
	 * 生成调度
	 * 
	 * @param collection
	 */
	public static void createSyncPlan(List<DynamicObject> collection) {
		// One proxy serves all entries. For each entry the job is created first, because the plan
		// needs its id.
		JobDispatcherProxy proxy = new JobDispatcherProxy();
		for (DynamicObject dynamicObject : collection) {
			String jobId = createJob(proxy, dynamicObject);
			createPlan(jobId, proxy, dynamicObject);
		}
	}

	/**
	 * 删除任务和计划
	 *
	 * @param deleteTables
	 */
	private static void deletePlanAndJob(List<DynamicObject> deleteTables) {
		// Deletes the plan and job built for each entry, found by the number bos_i18nbd_ plus the
		// entry id. Either may be missing and is then skipped. The plan is removed before the job.
		JobDispatcherProxy proxy = new JobDispatcherProxy();
		for (DynamicObject dynamicObject : deleteTables) {
			String number = "bos_i18nbd_" + dynamicObject.getString(ID);
			DynamicObject plan = BusinessDataServiceHelper.loadSingle("sch_schedule", "status",
					new QFilter[] { new QFilter(NUMBER, "=", number) });
			DynamicObject job = BusinessDataServiceHelper.loadSingle("sch_job", "",
					new QFilter[] { new QFilter(NUMBER, "=", number) });
			if (plan != null) {
				proxy.deletePlan(plan.getString(ID));
			}
			if (job != null) {
				proxy.deleteJob(job.getString(ID));
			}
		}
	}

	/**
	 * 更新定时任务
	 * 
	 * @param oldCollection
	 * @param exrateSyncEntry
	 */
	public static void updateSyncPlan(List<DynamicObject> oldCollection,
			List<DynamicObject> exrateSyncEntry) {
		// Indexes old entries by primary key; Collectors.toMap throws IllegalStateException if two
		// old entries share a key. Entries matched below are removed from this map, so those left
		// are no longer present.
		Map<Object, DynamicObject> oldEntryMap = oldCollection.stream().collect(
				Collectors.toMap(DataEntityBase::getPkValue, v -> v));
		List<DynamicObject> createTables = new ArrayList<>();
		for (DynamicObject dynamicObject : exrateSyncEntry) {
			DynamicObject old = oldEntryMap.get(dynamicObject.getPkValue());
			if (old != null) {
				oldEntryMap.remove(dynamicObject.getPkValue());
				// An unchanged entry keeps its job and plan. A changed one is rebuilt, and
				// createJob and createPlan replace the old ones by number, so no delete is needed
				// first.
				if(isDifferent(old, dynamicObject)) {
					createTables.add(dynamicObject);
				}
			} else {
				// An entry with no old counterpart is new and gets a job and a plan.
				createTables.add(dynamicObject);
			}
		}
        if(!createTables.isEmpty()) {
            createSyncPlan(createTables);
        }
		Collection<DynamicObject> values = oldEntryMap.values();
		//删除任务和计划
		if (!values.isEmpty()) {
            // Old entries missing from the new list lose their plan and job.
            deletePlanAndJob(new ArrayList<>(values));
		}
	}

	/**
	 * 比较数据是否有变化
	 * @param oldDynamicObject
	 * @param newDynamicObject
	 * @return true-有变化，false-没有变化
	 */
	private static boolean isDifferent(DynamicObject oldDynamicObject, DynamicObject newDynamicObject) {
		// Compares table, data source, type, cron, start and end time, currency pairs, notify type
		// and notify user, and returns true at the first difference found.
		Object tablePk = newDynamicObject.getDynamicObject(EXRATE_TABLE).getPkValue();
		String dataSource = newDynamicObject.getString(DATA_SOURCE);
		String type = newDynamicObject.getString(TYPE);
		String cron = newDynamicObject.getString(CRON);
		Date startTime = newDynamicObject.getDate(START_TIME);
		Date endTime = newDynamicObject.getDate(END_TIME);
		String notifyType = newDynamicObject.getString(SNOTIFY_TYPE);
		DynamicObject user = newDynamicObject.getDynamicObject(NOTIFY_USER);
		DynamicObjectCollection newCurrPair = newDynamicObject.getDynamicObjectCollection(CURR_PAIR);
		Object oldTablePk = oldDynamicObject.getDynamicObject(EXRATE_TABLE).getPkValue();
		String oldDataSource = oldDynamicObject.getString(DATA_SOURCE);
		String oldType = oldDynamicObject.getString(TYPE);
		String oldCron = oldDynamicObject.getString(CRON);
		Date oldStartTime = oldDynamicObject.getDate(START_TIME);
		Date oldEndTime = oldDynamicObject.getDate(END_TIME);
		String oldNotifyType = oldDynamicObject.getString(SNOTIFY_TYPE);
		DynamicObject oldUser = oldDynamicObject.getDynamicObject(NOTIFY_USER);
		DynamicObjectCollection oldCurrPair = oldDynamicObject.getDynamicObjectCollection(CURR_PAIR);
		if(!tablePk.equals(oldTablePk)) {
			return true;
		}
		if(!dataSource.equals(oldDataSource)) {
			return true;
		}
		if(!type.equals(oldType)) {
			return true;
		}
		if(!cron.equals(oldCron)) {
			return true;
		}
		if(!startTime.equals(oldStartTime)) {
			return true;
		}
		if(!endTime.equals(oldEndTime)) {
			return true;
		}
		if(!newCurrPair.equals(oldCurrPair)) {
			return true;
		}
		// For notify type, a value on one side only counts as a change; when both are null or
		// equal, the comparison moves on to the notify user.
		if(notifyType != null && oldNotifyType != null) {
			if(!notifyType.equals(oldNotifyType)) {
				return true;
			}
		} else if(notifyType != null) {
			return true;
		} else if(oldNotifyType != null) {
			return true;
		}
		// Notify users are compared by primary key, and a user on one side only counts as a
		// change.
		if(user != null && oldUser != null) {
			return !user.getPkValue().equals(oldUser.getPkValue());
		} else if(user != null) {
			return true;
		} else {
			return oldUser != null;
		}
	}
}
