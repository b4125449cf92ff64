/*
 * Collects job definitions, each a Runnable plus its timing, in a list and hands them all to one
 * Spring ThreadPoolTaskScheduler when registerJobs runs. registerJobs first calls the subclass
 * hook initialize, so subclasses add their jobs there. Only jobs present in the list at that
 * moment are scheduled. The pool is created only when at least one job exists, and unregisterJobs
 * shuts it down.
 */
package com.sysazo.d3f.job;

import com.sysazo.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.scheduling.support.PeriodicTrigger;

public abstract class ScheduledJobManager {

	private static final Logger logger = LoggerFactory
			.getLogger(ScheduledJobManager.class);	

	
	/**
	 * Selects which scheduler call registerJobs makes for a job.
	 */
	public static enum Type {
		ONCE, FIXED_DELAY, FIXED_RATE, CRON_EXPR,
	};

	/**
	 * Holder for one job's settings, read by registerJobs according to type: date is the one-shot
	 * time or the optional start time, initial and delay are milliseconds for periodic jobs, and
	 * cronExpr is used only for CRON_EXPR; int fields left unset stay 0.
	 */
	public class ScheduledJob {
		private Runnable	job;
		private Date		date;
		private int			initial;
		private int			delay;
		private String		cronExpr;
		private Type		type;
		public Runnable getJob() {
			return job;
		}
		public void setJob(Runnable job) {
			this.job = job;
		}
		public Date getDate() {
			return date;
		}
		public void setDate(Date date) {
			this.date = date;
		}
		public int getInitial() {
			return initial;
		}
		public void setInitial(int initial) {
			this.initial = initial;
		}
		public int getDelay() {
			return delay;
		}
		public void setDelay(int delay) {
			this.delay = delay;
		}
		public String getCronExpr() {
			return cronExpr;
		}
		public void setCronExpr(String cronExpr) {
			this.cronExpr = cronExpr;
		}
		public Type getType() {
			return type;
		}
		public void setType(Type type) {
			this.type = type;
		}

	}
	
	/**
	 * Filled by the add methods and read by registerJobs; getJobList exposes this same list, so
	 * changes made through it change what gets scheduled.
	 */
	private List<ScheduledJob>	jobList = new ArrayList<ScheduledJob>();
	/**
	 * Stays null until registerJobs finds at least one job; unregisterJobs checks for this.
	 */
	private ThreadPoolTaskScheduler taskPool;

	/**
	 * Returns false without adding anything when job or date is null; otherwise returns the result
	 * of ArrayList.add, which is true.
	 */
	public boolean addJobForOnce(Runnable job, Date date) {
		if(job == null || date == null) {
			return false;
		}
		ScheduledJob newJob = new ScheduledJob();
		newJob.job = job;
		newJob.date = date;
		newJob.type = Type.ONCE;
		return jobList.add(newJob);
	}

	/**
	 * start may be null; registerJobs then sees initial as 0 and schedules with the delay alone,
	 * starting immediately; delays below 1 ms are rejected.
	 */
	public boolean addJobWithFixedDelay(Runnable job, Date start, int delayMillisec) {
		if(job == null || delayMillisec < 1) {
			return false;
		}
		ScheduledJob newJob = new ScheduledJob();
		newJob.job = job;
		newJob.date = start;
		newJob.delay = delayMillisec;
		newJob.type = Type.FIXED_DELAY;		
		return jobList.add(newJob);
	}
	
	/**
	 * An initialDelay of 0 is accepted, and registerJobs builds a PeriodicTrigger only when
	 * initial is above 0.
	 */
	public boolean addJobWithFixedDelay(Runnable job, int initialDelay, int delayMillisec) {
		if(job == null || delayMillisec < 1 || initialDelay < 0) {
			return false;
		}
		ScheduledJob newJob = new ScheduledJob();
		newJob.job = job;
		newJob.initial = initialDelay;
		newJob.delay = delayMillisec;
		newJob.type = Type.FIXED_DELAY;		
		return jobList.add(newJob);
	}
	
	public boolean addJobAtFixedRate(Runnable job, Date start, int delayMillisec) {
		if(job == null || delayMillisec < 1) {
			return false;
		}
		ScheduledJob newJob = new ScheduledJob();
		newJob.job = job;
		newJob.date = start;
		newJob.delay = delayMillisec;
		newJob.type = Type.FIXED_RATE;		
		return jobList.add(newJob);
	}

	public boolean addJobAtFixedRate(Runnable job, int initialDelay, int delayMillisec) {
		if(job == null || delayMillisec < 1 || initialDelay < 0) {
			return false;
		}
		ScheduledJob newJob = new ScheduledJob();
		newJob.job = job;
		newJob.initial = initialDelay;
		newJob.delay = delayMillisec;
		newJob.type = Type.FIXED_RATE;		
		return jobList.add(newJob);
	}
	
	/**
	 * Rejects a null job or a cron string that Utils.isEmpty reports as empty; the expression is
	 * only parsed by CronTrigger inside registerJobs, so bad syntax surfaces there as an
	 * IllegalArgumentException, not here.
	 */
	public boolean addJobWithCronExpr(Runnable job, String cronExpression) {
		if(job == null || Utils.isEmpty(cronExpression)) {
			return false;
		}
		ScheduledJob newJob = new ScheduledJob();
		newJob.job = job;
		newJob.cronExpr = cronExpression;
		newJob.type = Type.CRON_EXPR;		
		return jobList.add(newJob);
	}
	
	public List<ScheduledJob> getJobList() {
		return jobList;
	}
	
	public void registerJobs() {
		
		// Runs the subclass hook before the size check so that jobs it adds are counted and
		// scheduled.
		initialize();
		
		if(jobList.size() < 1) {
			logger.info("initScheduledJobs : No jobs to process.");
			return;
		}
		
		taskPool = new ThreadPoolTaskScheduler();
		// Three threads per job, e.g. two jobs give a pool of six.
		taskPool.setPoolSize(jobList.size() * 3);
		taskPool.setThreadNamePrefix("UPSD");
		taskPool.initialize();

		logger.info("initScheduledJobs : size = " + jobList.size());
	
		for (ScheduledJob job : jobList) {
			
			switch(job.getType()) {
			case ONCE:
				taskPool.schedule(job.getJob(), job.getDate());
				break;
			case FIXED_DELAY:
				// A start date takes precedence over an initial delay; e.g. no date, initial 500
				// and delay 1000 gives a first run after 500 ms, then 1000 ms from each run's end
				// to the next start.
				if(job.getDate() != null)
					taskPool.scheduleWithFixedDelay(job.getJob(), job.getDate(), job.getDelay());
				else if(job.getInitial() > 0) {
					PeriodicTrigger trigger = new PeriodicTrigger(job.getDelay());
					trigger.setInitialDelay(job.getInitial());
					taskPool.schedule(job.getJob(), trigger);
				}
				else
					taskPool.scheduleWithFixedDelay(job.getJob(), job.getDelay());
				break;
			case FIXED_RATE:
				if(job.getDate() != null)
					taskPool.scheduleAtFixedRate(job.getJob(), job.getDate(), job.getDelay());
				else if(job.getInitial() > 0) {
					PeriodicTrigger trigger = new PeriodicTrigger(job.getDelay());
					// Fixed rate measures the period between scheduled start times instead of from
					// the end of the previous run.
					trigger.setFixedRate(true);
					trigger.setInitialDelay(job.getInitial());
					taskPool.schedule(job.getJob(), trigger);
				}
				else
					taskPool.scheduleAtFixedRate(job.getJob(), job.getDelay());
				break;
			case CRON_EXPR:
				CronTrigger trigger = new CronTrigger(job.getCronExpr());
				taskPool.schedule(job.getJob(), trigger);
				break;
			default:
				break;
			}
		}
		logger.info("initScheduledJobs : finished.");
	}
	
	public void unregisterJobs() {
		// no pool is created when there were no jobs to register
		if(taskPool == null)
			return;
		taskPool.shutdown();
	}
	
	/**
	 * Hook called at the start of registerJobs; subclasses register their jobs here through the
	 * add methods.
	 */
	public abstract void initialize();

}
