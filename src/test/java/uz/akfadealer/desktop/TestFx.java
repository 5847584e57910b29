package uz.akfadealer.desktop;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Runs test code on the JavaFX thread, starting the toolkit once per test JVM.
 */
public class TestFx {

    public static <T> T call(Callable<T> callable) throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
        // tests close all windows between steps; the program may have turned implicit exit on again
        Platform.setImplicitExit(false);
        FutureTask<T> task = new FutureTask<>(callable);
        // Must not be called on the JavaFX thread itself: get would block the thread that the task
        // needs.
        Platform.runLater(task);
        // Waits at most 60 seconds. An exception from the callable comes back wrapped in
        // ExecutionException.
        return task.get(60, TimeUnit.SECONDS);
    }

    public static void run(Runnable runnable) throws Exception {
        call(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Waits up to 30 seconds for a condition that is checked on the JavaFX thread.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        // Each check goes through call, so the condition always reads UI state on the JavaFX
        // thread.
        while (!call(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(100);
        }
    }
}
