package com.bravenix.hfresistancenetwork;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, not a test: launches SplashActivity (with HomefrontApplication) under Robolectric, lets
 * the main looper run the app's own routing, follows each activity the app starts and, for every screen and
 * dialog it reaches, prints the visible texts and writes a PNG to target/screens/. A dialog is answered with
 * its right-hand (positive) button, as a user who agrees would, and a screen that waits with a Skip button
 * (the walkthrough) is skipped, so the run goes on to the main screen. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private int shots = 0;

    @Test
    public void start() throws Exception {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Frames come as the clock moves on, so the splash's endless blink does not spin the looper.
        ShadowChoreographer.setPaused(true);

        File[] old = new File("target/screens").listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }

        ActivityController<? extends Activity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        Set<Dialog> answered = new HashSet<Dialog>();
        for (int screen = 0; screen < 8 && controller != null; screen++) {
            Activity activity = controller.get();
            String name = activity.getClass().getSimpleName();
            ActivityController<? extends Activity> next = null;
            // Up to 30 s of real time a screen: the backend answers in real time, the app's timers in app time.
            for (int tick = 0; tick < 300 && next == null; tick++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                Thread.sleep(100);
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing() && answered.add(dialog)) {
                    View root = dialog.getWindow().getDecorView();
                    capture(root, name + "-dialog", View.MeasureSpec.AT_MOST);
                    Button positive = lastButton(root);
                    if (positive != null) {
                        positive.performClick();
                    } else {
                        dialog.dismiss();
                    }
                }
                View skip = activity.findViewById(R.id.btn_skip);
                if (tick == 100 && skip != null && skip.isShown()) {
                    skip.performClick();
                }
                Intent intent = shadowOf(activity).getNextStartedActivity();
                if (intent != null && intent.getComponent() != null) {
                    capture(activity.getWindow().getDecorView(), name, View.MeasureSpec.EXACTLY);
                    controller.pause().stop();
                    if (activity.isFinishing()) {
                        controller.destroy();
                    }
                    next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Activity.class), intent).setup();
                }
            }
            if (next == null) {
                capture(activity.getWindow().getDecorView(), name, View.MeasureSpec.EXACTLY);
            }
            controller = next;
        }
    }

    private void capture(View window, String name, int heightMode) throws Exception {
        View root = window.findViewById(android.R.id.content);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, heightMode));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", String.format("%02d-%s.png", ++shots, name));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== " + name + " (" + file + ")");
        StringBuilder texts = new StringBuilder();
        AppTestCase.appendTexts(root, texts);
        for (String line : texts.toString().split("\n")) {
            if (line.trim().length() > 0) {
                System.out.println("   " + line);
            }
        }
    }

    private Button lastButton(View view) {
        Button found = view instanceof Button && view.isShown() ? (Button) view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button child = lastButton(((ViewGroup) view).getChildAt(i));
                found = child != null ? child : found;
            }
        }
        return found;
    }
}
