/*
 * Stand-in for the platform: the scheduler's dispatcher. Jobs and plans are stored as sch_job
 * and sch_schedule records (the job's parameters as JSON, the plan's cron under plan), and each
 * change is printed as a [job] or [plan] line.
 */
package kd.bos.schedule.server;

import host.Out;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The platform's dispatcher hands jobs and plans to its scheduler; this stub only saves or deletes
 * the records and prints a line, so no task class is ever run from here.
 */
public class JobDispatcherProxy {

    public String createJob(JobInfo job) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sch_job");
        record.set("id", job.getId());
        record.set("number", job.getNumber());
        record.set("name", job.getName());
        record.set("appid", job.getAppId());
        record.set("taskclassname", job.getTaskClassname());
        record.set("runbyuserid", job.getRunByUserId());
        record.set("enable", job.isEnable());
        record.set("params", SerializationUtils.toJsonString(job.getParams()));
        Store.save(record);
        Out.effect("job", "created " + job.getNumber() + " (" + job.getName() + ") " + record.getString("params"));
        return record.getString("id");
    }

    public boolean deleteJob(String jobId) {
        Out.effect("job", "deleted " + jobId);
        return Store.delete("sch_job", jobId);
    }

    public String createPlan(PlanInfo plan) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sch_schedule");
        record.set("number", plan.getNumber());
        record.set("name", plan.getName());
        record.set("job", plan.getJobId());
        record.set("plan", plan.getCronExpression());
        record.set("starttime", plan.getStartTime() == null ? null : plan.getStartTime().getTime());
        record.set("endtime", plan.getEndTime() == null ? null : plan.getEndTime().getTime());
        record.set("timezone", plan.getTimeZoneId());
        record.set("repeatmode", plan.getRepeatMode().name());
        record.set("enable", plan.isEnable());
        Store.save(record);
        Out.effect("plan", "created " + plan.getNumber() + " cron '" + plan.getCronExpression() + "' job "
                + plan.getJobId() + (plan.getTimeZoneId() == null ? "" : " time zone " + plan.getTimeZoneId()));
        return record.getString("id");
    }

    public boolean deletePlan(String planId) {
        Out.effect("plan", "deleted " + planId);
        return Store.delete("sch_schedule", planId);
    }
}
