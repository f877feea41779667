package com.tallemex.tranair.android;

import com.tallemex.tranair.Job;
import com.tallemex.tranair.Vehicle;

/**
 * Listener to specify the status of a Job.
 */
interface OnJobStatusListener {

	/**
	 * Designate the status of a Job.
	 */
	void onJobStatus(Vehicle vehicle, Job job);

}
