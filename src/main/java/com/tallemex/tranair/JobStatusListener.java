package com.tallemex.tranair;

/**
 * Notified with a JobStatusEvent whenever a job's status changes.
 */
public interface JobStatusListener {

	/**
	 * Invoked on job status changes.
	 *
	 * @param event
	 *            See {@link JobStatusEvent#getJob()} and
	 *            {@link JobStatusEvent#getCurrentStatus()}
	 */
	void statusChanged(JobStatusEvent event);
}
