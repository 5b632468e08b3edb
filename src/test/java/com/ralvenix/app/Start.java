/*
 * Launches the manifest's launcher activity under Robolectric the way the system would, optionally
 * replacing the launch intent with a VIEW intent built from the link system property, then drains
 * the main looper so posted startup work runs. It then prints the resolved activity and the calls
 * recorded by GameCalls, and renders the window's decor view into a bitmap saved as a PNG.
 */
package com.ralvenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.ralvenix.common.running.RunningApp;

import org.cocos2dx.lib.GameCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as Android does, in Robolectric: the manifest's launcher activity, with the deep
 * link given in -Dlink if any. Prints what reached the game and writes target/start.png.
 * Run: mvn -B test -Dtest=Start [-Dlink=rrweightloss://sendEvent?name=X]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // An absent or empty property keeps the launcher intent; any other value replaces it
        // entirely, so the activity started is whichever one the manifest resolves for that VIEW
        // intent.
        String link = System.getProperty("link");
        if (link != null && !link.isEmpty()) {
            launcher = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }
        // Reset so static state left by an earlier launch in the same JVM does not carry into this
        // one.
        RunningApp.isRunningNow = false;
        // resolveActivity returns null when nothing matches, for example a link whose scheme no
        // activity handles, and the field access then throws.
        Class<?> activityClass = Class.forName(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.name);
        View screen = Robolectric.buildActivity(activityClass.asSubclass(android.app.Activity.class), launcher)
                .setup().get().getWindow().getDecorView();
        // Advances the clock one second to run delayed startup work, then runs anything that
        // became due, so the game has received its calls before GameCalls is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Started " + activityClass.getName() + " with " + launcher);
        System.out.println("What reached the game:\n" + GameCalls.take());
        // The size comes from the decor view after layout; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory, so the target directory must
        // already exist there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
