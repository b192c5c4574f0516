package com.talnevex.android.hi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The start: runs the app from the manifest's launcher in Robolectric, its host, and does the
 * host's part (permissions, the folder picker, time passing). Each screen reached is printed and
 * drawn to target/start/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    private final File out = new File("target/start");
    private int shots;

    @Test
    public void start() throws Exception {
        Uri tree = Host.storageFolder(new File(out, "storage"));
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());

        // First run: permissions, the folder, then the profile settings; Back leads on.
        ActivityController<? extends Activity> splash = launch(launcher);
        Host.answerPermissions(splash, true);
        show(ShadowDialog.getLatestDialog());
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Host.pickFolder(splash.get(), tree);
        Activity settings = follow(splash.get());
        settings.onBackPressed();
        follow(settings);

        // Second run: straight to the locations.
        splash = launch(launcher);
        follow(splash.get());
    }

    private ActivityController<? extends Activity> launch(Intent intent) throws IOException {
        ActivityController<? extends Activity> controller = controllerFor(intent);
        controller.setup();
        Host.idle();
        show(controller.get());
        return controller;
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> controllerFor(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the timers run, then opens the screen that the activity started. */
    private Activity follow(Activity from) throws IOException {
        Host.wait(Duration.ofSeconds(3));
        return launch(shadowOf(from).getNextStartedActivity()).get();
    }

    private void show(Activity activity) throws IOException {
        draw(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
    }

    private void show(Dialog dialog) throws IOException {
        draw("dialog", dialog.getWindow().getDecorView());
    }

    private void draw(String name, View view) throws IOException {
        out.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(out, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screen: " + name + " -> " + file);
    }
}
