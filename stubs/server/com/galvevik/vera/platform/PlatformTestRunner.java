package com.galvevik.vera.platform;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import com.galvevik.vera.host.HostJobScheduler;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Test helper for the platform stand-in: Robolectric's runner that first starts PlatformServer on
 * a free port (once per JVM) and sets the app's setting vera.platform.url to it, before any
 * application is created; each test starts from the seed data. The stand-in's package stays
 * outside Robolectric's class loader, so a test reaches the same server through server(). Each test
 * also gets a fresh default EventBus, so that no subscriber or sticky event of an earlier test's
 * application is left on it. The host's part of the system, that Robolectric leaves out, is
 * registered here: the job scheduler runs the work enqueued (HostJobScheduler), and the settings
 * every device has are given (airplane mode off, a device id).
 * Use: {@code @RunWith(PlatformTestRunner.class)} (test classes outside this package).
 */
public class PlatformTestRunner extends RobolectricTestRunner {

    private static PlatformServer server;

    public PlatformTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        server();
    }

    public static synchronized PlatformServer server() {
        if (server == null) {
            try {
                server = PlatformServer.start();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot start the platform stand-in", e);
            }
            System.setProperty(PlatformServer.SETTING, server.getUrl());
        }
        return server;
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        Class<?>[] configured = super.getExtraShadows(method);
        Class<?>[] shadows = Arrays.copyOf(configured, configured.length + 1);
        shadows[configured.length] = HostJobScheduler.class;
        return shadows;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.galvevik.vera.platform")
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        server().reset();
        Field bus = Class.forName("org.greenrobot.eventbus.EventBus", false, sandbox.getRobolectricClassLoader())
                .getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        putSetting(sandbox.getRobolectricClassLoader(), "System", "airplane_mode_on", "0");
        putSetting(sandbox.getRobolectricClassLoader(), "Secure", "android_id", "5f3c9a7e21b4d608");
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /** A value of the host's settings that every device has (android.provider.Settings.System / Secure). */
    private static void putSetting(ClassLoader loader, String table, String name, String value) throws ReflectiveOperationException {
        Class<?> resolver = Class.forName("android.content.ContentResolver", false, loader);
        Class.forName("android.provider.Settings$" + table, true, loader).getMethod("putString", resolver, String.class, String.class)
                .invoke(null, null, name, value);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        awaitNoRequest(bootstrappedMethod.getDeclaringClass().getClassLoader());
        super.afterTest(method, bootstrappedMethod);
    }

    /**
     * Lets the requests that the test's app still has in flight end (5 s at most) while its session
     * lasts and before its main looper is reset: a new process has none, but in one JVM the next test
     * would get their answers (a 401 after the reset logs its new session off, a late list of calls
     * replaces its own).
     */
    private static void awaitNoRequest(ClassLoader loader) {
        try {
            Field f = Class.forName("com.galvevik.vera.rest.RestClient", false, loader).getDeclaredField("instance");
            f.setAccessible(true);
            Object rest = f.get(null);
            if (rest == null) return;
            Object okClient = rest.getClass().getMethod("getOkClient").invoke(rest);
            Object dispatcher = okClient.getClass().getMethod("dispatcher").invoke(okClient);
            Method running = dispatcher.getClass().getMethod("runningCallsCount");
            Method queued = dispatcher.getClass().getMethod("queuedCallsCount");
            long end = System.currentTimeMillis() + 5000;
            for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; Thread.sleep(10)) {
                quiet = (int) running.invoke(dispatcher) + (int) queued.invoke(dispatcher) == 0 ? quiet + 1 : 0;
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException("Cannot wait for the app's requests", e);
        }
    }
}
