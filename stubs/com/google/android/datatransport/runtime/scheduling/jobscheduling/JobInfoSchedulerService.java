// Stand-in for datatransport's upload job service: only the job-id field JobTask's default branch reads.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobService;

public abstract class JobInfoSchedulerService extends JobService {
    public static int i;
}
