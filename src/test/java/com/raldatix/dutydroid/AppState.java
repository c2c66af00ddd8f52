package com.raldatix.dutydroid;

import androidx.core.content.FileProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Process-wide state that the app leaves behind and the next test must not see: Activity_Main.onCreate installs
 * CustomExceptionHandler, which ends the process on a crash (the old handler is put back), and FileProvider keeps the
 * storage roots of the first test in a static cache (each test has its own).
 */
public class AppState extends ExternalResource {
    private Thread.UncaughtExceptionHandler handler;

    @Override
    protected void before() {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @Override
    protected void after() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }
}
