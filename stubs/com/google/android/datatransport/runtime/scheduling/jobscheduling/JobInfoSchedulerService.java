// Stand-in for datatransport's upload job service: only the type JobTask's default branch casts to.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobService;

public abstract class JobInfoSchedulerService extends JobService {
}
