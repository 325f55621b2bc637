/*
 * Runs JobTask, built with 10, on a new thread; onStartJob returning true keeps the job open, and
 * onStopJob returning true asks the scheduler to retry it.
 */
package press.newpoint.jarvis.jarvis_app;

import app.tasks.JobTask;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class WakeSyncJob extends JobService {
    public static final int JOB_ID = 7551;

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(new JobTask(
                this,
                params,
                10)).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
