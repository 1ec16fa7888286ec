package org.dormedex.tateapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.dormedex.tateapp.client.TateContentProvider;
import org.robolectric.RuntimeEnvironment;
import retrofit2.Call;

/** Waits for the app's asynchronous work, running the main looper meanwhile. */
public final class AppTesting {
    private AppTesting() {}

    /**
     * Starts the replacement servers and sets the device's wall clock (Robolectric's, which
     * android code such as DateUtils reads) to the real time, which the app code reads.
     */
    public static void start() throws java.io.IOException {
        stubs.ReplacementServers.start();
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The data of a content call that succeeds. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Consumer<TateContentProvider.Callback<T>> request) throws InterruptedException {
        Object result = call(request);
        if (result instanceof Throwable) {
            throw new AssertionError((Throwable) result);
        }
        return (T) result;
    }

    /** The result of a content call: its data, or the Throwable it failed with. */
    public static <T> Object call(Consumer<TateContentProvider.Callback<T>> request) throws InterruptedException {
        final AtomicReference<Object> result = new AtomicReference<>();
        request.accept(new TateContentProvider.Callback<T>() {
            @Override
            public void onStart(Call call) {
            }

            @Override
            public void onSuccess(T data) {
                result.set(data);
            }

            @Override
            public void onFailure(Throwable t) {
                result.set(t);
            }
        });
        idleUntil(() -> result.get() != null);
        return result.get();
    }

    public static TateContentProvider content() {
        return new TateContentProvider(RuntimeEnvironment.getApplication());
    }
}
