package com.tallemex.tranair;

import java.util.EventObject;

public class JobStatusEvent extends EventObject {

	private static final long serialVersionUID = -9016655576464962805L;
	private Job job;

	/**
	 * Constructs a new {@code JobStatusEvent} instance.
	 * 
	 * @param source
	 *            The object with the changed status state.
	 * @param job
	 *            This job's status has changed.
	 * @param priorStatus
	 *            The previous status.
	 */
	public JobStatusEvent(Vehicle source, Job job, JobStatus priorStatus) {
		super(source);
		// Job and priorStatus must be non-null. EventObject itself rejects a null source.
		if (job == null || priorStatus == null) {
			throw new NullPointerException();
		}
		this.job = job;
	}

	public Job getJob() {
		return job;
	}

	/**
	 * Read live from the job, so it reflects later status changes.
	 */
	public JobStatus getCurrentStatus() {
		return job.getStatus();
	}
}
