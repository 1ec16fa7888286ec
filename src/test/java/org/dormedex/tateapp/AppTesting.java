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
     * Starts the replacement servers, grants location and sets the device's wall clock (Robolectric's, which
     * android code such as DateUtils reads) to the real time, which the app code reads.
     */
    public static void start() throws Exception {
        screens.clear();
        stubs.ReplacementServers.start();
        com.dalrovex.sdk.MovinSDKTest.freshStart();
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // A visitor who lets the app know where they are.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static final java.util.Map<android.app.Activity, org.robolectric.android.controller.ActivityController<?>> screens = new java.util.HashMap<>();

    /** Starts the activity the way the app does and lets its first content arrive. */
    public static <T extends android.app.Activity> T launch(Class<T> type, android.content.Intent intent) throws InterruptedException {
        org.robolectric.android.controller.ActivityController<T> screen = org.robolectric.Robolectric.buildActivity(type, intent).setup();
        screens.put(screen.get(), screen);
        settle();
        return screen.get();
    }

    /** The visitor leaves the launched activity, as for another app. */
    public static void away(android.app.Activity activity) throws InterruptedException {
        screens.get(activity).pause().stop();
        settle();
    }

    /** The visitor comes back to an activity they left. */
    public static void back(android.app.Activity activity) throws InterruptedException {
        screens.get(activity).restart().resume();
        settle();
    }

    /** Starts the activity while its content is still on the way, leaves it and comes back to it. */
    public static <T extends android.app.Activity> T leftWhileLoading(Class<T> type, android.content.Intent intent) throws InterruptedException {
        stubs.ReplacementServers.content().hold(true);
        org.robolectric.android.controller.ActivityController<T> screen;
        try {
            screen = org.robolectric.Robolectric.buildActivity(type, intent).setup();
            screens.put(screen.get(), screen);
            away(screen.get());
        } finally {
            stubs.ReplacementServers.content().hold(false);
        }
        back(screen.get());
        return screen.get();
    }

    /** Starts the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    public static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) throws InterruptedException {
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    /** Runs the main looper for a while, as content and map data come in on other threads. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            Thread.sleep(25);
        }
    }

    /** The visible texts under a view, in order. */
    public static java.util.List<String> texts(android.view.View view) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        if (view.getVisibility() == android.view.View.VISIBLE) {
            if (view instanceof android.widget.TextView) {
                texts.add(((android.widget.TextView) view).getText().toString());
            }
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /** The texts of all rows of a list, as its adapter makes them. */
    public static java.util.List<String> rowTexts(android.widget.ListView list) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    /** The row of a list whose texts contain the given text, scrolled onto the screen. */
    public static android.view.View row(android.widget.ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("No row " + text);
    }

    /** Draws the screen for a while, as the device does, so that animations such as the drawer's run their course. */
    public static void drawFrames(android.app.Activity activity) {
        android.view.View screen = activity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            screen.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    /** Taps the view, as a visitor can only when it is shown. */
    public static void tap(android.view.View view) {
        assertTrue("not shown: " + view, view.isShown());
        view.performClick();
    }

    /** The first view under the given one whose texts contain the text. */
    public static android.view.View find(android.view.View view, String text) {
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return texts(view).contains(text) ? view : null;
    }

    /** Clicks the view showing the text, or the nearest of its parents that takes clicks. */
    public static void click(android.view.View root, String text) {
        android.view.View view = find(root, text);
        while (!view.hasOnClickListeners() && view != root) {
            view = (android.view.View) view.getParent();
        }
        assertTrue("not shown: " + view, view.isShown());
        assertTrue(view.performClick());
    }

    /** Turns Bluetooth on, as a visitor would before asking where they are. */
    public static void bluetoothOn() {
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Makes a beacon of the map data advertise itself to every scan running, heard with the given strength. */
    public static void advertise(int major, int minor, int rssi) {
        com.dalrovex.scanner.MovinBeaconScannerTest.advertise(major, minor, rssi, 100);
    }

    /** The screen name last recorded on the app's tracker. */
    public static String screenName() {
        return ((TateApplication) RuntimeEnvironment.getApplication()).getDefaultTracker().get("&cd");
    }

    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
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
