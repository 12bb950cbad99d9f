package com.zentavel.neonsurvivors;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import org.json.JSONObject;

/**
 * Periodic background job that sends a cloud save still owed to the AGS server (for example when
 * the app was closed before its stop-time flush got through).
 */
public class CloudSyncJobService extends JobService {
    public static final int JOB_ID = 4207;
    private static final long PERIOD_MS = 6L * 60L * 60L * 1000L;

    /** Schedules the job once; an already pending job keeps its period. */
    public static void schedulePeriodic(Context context) {
        try {
            JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null || js.getPendingJob(JOB_ID) != null) return;
            JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, CloudSyncJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(PERIOD_MS)
                    .build();
            js.schedule(job);
        } catch (Exception ignored) { }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        AgsApiClient api = new AgsApiClient(getSharedPreferences("ags_neon_survivors_v1", MODE_PRIVATE));
        JSONObject snapshot = api.shouldFlushOnStop() ? api.getPendingSnapshot() : null;
        if (snapshot == null) return false;
        api.syncGameProgress(RetentionEngine.GAME_SLUG, snapshot, new AgsApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                jobFinished(params, false);
            }

            @Override
            public void onError(String message) {
                // The flush stays pending; the next period tries again.
                jobFinished(params, false);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
