package com.ralteria.sirr_app.console

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowJobService

/**
 * The host's side of a user-initiated job's notification, which Robolectric's JobService drops:
 * shown from [setNotification] on, and removed when the job finishes if its end policy says so.
 */
@Implements(JobService::class)
class JobNotices : ShadowJobService() {
    @RealObject private lateinit var service: JobService
    private var removeAtEnd: Int? = null

    @Implementation
    override fun setNotification(params: JobParameters, id: Int, notification: Notification, policy: Int) {
        service.getSystemService(NotificationManager::class.java).notify(id, notification)
        removeAtEnd = id.takeIf { policy == JobService.JOB_END_NOTIFICATION_POLICY_REMOVE }
    }

    @Implementation
    override fun jobFinished(params: JobParameters, wantsReschedule: Boolean) {
        super.jobFinished(params, wantsReschedule)
        removeAtEnd?.let { service.getSystemService(NotificationManager::class.java).cancel(it) }
    }
}
