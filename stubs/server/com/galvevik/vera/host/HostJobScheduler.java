package com.galvevik.vera.host;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;

/**
 * Test helper, the host's part (Robolectric is the host): the system's job scheduler for the work
 * that JobIntentServices enqueue. Robolectric's own scheduler keeps no work item and runs none; this
 * one starts each item as the system would, through the service's own onHandleWork, in a service
 * created for it and destroyed after it, on the main looper. Registered by PlatformTestRunner (this
 * package, unlike the stand-in's, is loaded by Robolectric, as its shadows must be).
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class HostJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        String service = job.getService().getClassName();
        Intent intent = work.getIntent();
        new Handler(Looper.getMainLooper()).post(() -> run(service, intent));
        return JobScheduler.RESULT_SUCCESS;
    }

    private static void run(String service, Intent intent) {
        try {
            ServiceController<? extends Service> controller = Robolectric.buildService(Class.forName(service).asSubclass(Service.class), intent).create();
            Method onHandleWork = controller.get().getClass().getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(controller.get(), intent);
            controller.destroy();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot run the work of " + service, e);
        }
    }
}
