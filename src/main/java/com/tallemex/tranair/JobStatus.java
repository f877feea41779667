package com.tallemex.tranair;

/** Enumeration of job status states. */
public enum JobStatus {
	ACCEPTED,

	CANCELLED,

	COMPLETE,

	GAC_PAYMENT,

	LOADED,

	OFFERED,

	/**
	 * Every Job starts here. LOADED, not NEW, records the start time.
	 */
	NEW,

	NO_SHOW,

	PAYMENT,

	REJECTED,

	SOON_TO_CLEAR,
}
