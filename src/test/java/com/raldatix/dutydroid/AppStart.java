/*
 * Starts the launcher activity named in the manifest, then moves through screens by pressing the
 * buttons whose text matches each given word. start finds that activity and runs the click loop.
 * launch builds an activity, follows activities that finish at once, prints its view tree and any
 * showing dialogs, then saves a screenshot. print and find both walk the view tree depth first:
 * print lists the texts, and find returns the first clickable TextView whose text matches. The
 * static counter shots numbers the PNG files in launch order.
 */
package com.raldatix.dutydroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (README): resolves the MAIN/LAUNCHER activity from the manifest, starts it the
 * way Android does, prints the texts on screen and saves a PNG of the window to target/start-N.png.
 * -Dclicks="I agree,..." presses the buttons (of the open dialogs first) with these words in turn and follows the
 * activity each one starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        String manifest = new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), "UTF-8");
        // The regex needs the intent-filter to follow the activity tag directly, with the MAIN
        // action before the LAUNCHER category; a manifest laid out another way finds no match, and
        // the check below throws.
        Matcher m = Pattern.compile("<activity\\s+android:name=\"([^\"]+)\"[^>]*>\\s*<intent-filter>\\s*"
                + "<action android:name=\"android.intent.action.MAIN\" />\\s*"
                + "<category android:name=\"android.intent.category.LAUNCHER\" />").matcher(manifest);
        if (!m.find()) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        // A name starting with a dot is relative to the package, so ".Activity_Main" becomes
        // "com.raldatix.dutydroid.Activity_Main".
        String name = m.group(1).startsWith(".") ? "com.raldatix.dutydroid" + m.group(1) : m.group(1);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.raldatix.dutydroid", name);
        Activity activity = launch(intent);
        String clicks = System.getProperty("clicks", "");
        int n = 0;
        // The empty check keeps an unset property from turning into one empty word.
        for (String word : clicks.isEmpty() ? new String[0] : clicks.split(",")) {
            View button = null;
            // Dialogs are searched before the activity window, and the first showing dialog with a
            // match wins, so its button beats a button with the same text underneath.
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (button == null && d.isShowing() && d.getWindow() != null) button = find(d.getWindow().getDecorView(), word.trim());
            }
            if (button == null) button = find(activity.getWindow().getDecorView(), word.trim());
            if (button == null) throw new IllegalStateException("no button \"" + word + "\" on screen");
            System.out.println("[start] press \"" + word.trim() + "\"");
            button.performClick();
            // Idling the main looper runs the work posted by the click before the next started
            // activity is read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) continue;         // a dialog's button: same screen
            activity = launch(next);
            // n counts only the launches after the first, which is the index that save gave the
            // last screenshot, so the final message names that file.
            n++;
        }
        System.out.println("[start] screenshot: target/start-" + n + ".png");
    }

    private static Activity launch(Intent intent) throws Exception {
        Intent i = intent;
        Activity a = null;
        // an activity that starts the next one and finishes at once (a launch gate) is followed
        for (int hop = 0; hop < 5; hop++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            a = Robolectric.buildActivity(cls, i).setup().get();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            System.out.println("[start] " + cls.getName() + (a.isFinishing() ? " (finished)" : " shows:"));
            Intent next = shadowOf(a).getNextStartedActivity();
            // The loop stops at the first activity that stays open, or at a finishing one that
            // starts nothing.
            if (!a.isFinishing() || next == null) break;
            i = next;
        }
        print(a.getWindow().getDecorView(), "  ");
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (!d.isShowing() || d.getWindow() == null) continue;
            System.out.println("[start] dialog:");
            print(d.getWindow().getDecorView(), "    ");
        }
        save(a);
        return a;
    }

    private static int shots = 0;

    private static void save(Activity a) throws Exception {
        View v = a.getWindow().getDecorView();
        // Before layout a view can report a width or height of zero, which createBitmap rejects,
        // so each side is at least one pixel.
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File out = new File("target/start-" + (shots++) + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fo = new FileOutputStream(out)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
    }

    private static void print(View v, String indent) {
        // An invisible or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Newlines become spaces, and texts over 100 characters are cut to 100 plus "...", so
            // each view prints on one line.
            String t = ((TextView) v).getText().toString().replace('\n', ' ');
            System.out.println(indent + v.getClass().getSimpleName() + ": " + (t.length() > 100 ? t.substring(0, 100) + "..." : t));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
        }
    }

    private static View find(View v, String word) {
        if (v instanceof TextView && v.isClickable() && ((TextView) v).getText().toString().equalsIgnoreCase(word)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), word);
                if (f != null) return f;
            }
        }
        return null;
    }
}
