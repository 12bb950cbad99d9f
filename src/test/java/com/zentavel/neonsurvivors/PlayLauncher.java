/*
 * Turns a text script into harness actions: play reads the steps, step dispatches each one by its
 * first word, and report prints whatever toasts, dialogs, notifications and started activities
 * appeared since the previous step. The counters and last-seen fields make report print each event
 * only once. redirect and report share the application's queue of started activities, so report
 * leaves the first VIEW intent in place for a later redirect step to take.
 */
package com.zentavel.neonsurvivors;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: builds nothing of its own, it launches MainActivity under Robolectric against the
 * stand-in server and plays the script named by -Dplay.script (one step a line, see README).
 * Without a script it waits out the splash and takes one shot. Not part of the test run.
 */
public class PlayLauncher extends GameHarness {
    /**
     * Counts of toasts and notifications already printed, plus the last dialog and VIEW intent
     * printed, so that report shows only new ones.
     */
    private int toastsSeen, notificationsSeen;
    private Intent lastStarted;
    private Dialog lastDialogSeen;

    @Test
    public void play() throws Exception {
        String script = System.getProperty("play.script", "");
        List<String> steps = script.isEmpty()
                ? List.of("wait 2.2", "shot start") : Files.readAllLines(Paths.get(script));
        launch();
        System.out.println("started MainActivity; stand-in server at " + server.baseUrl());
        report();
        for (String line : steps) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // A type line splits into at most three parts, so the text after the field name keeps
            // its spaces; every other step splits on all whitespace.
            step(line.startsWith("type ") ? line.split("\\s+", 3) : line.split("\\s+"));
            report();
        }
    }

    private void step(String[] a) throws Exception {
        switch (a[0]) {
            case "wait": wait(Double.parseDouble(a[1])); break;
            case "tap": tap(f(a[1]), f(a[2])); frames(1); break;
            case "drag": drag(f(a[1]), f(a[2]), f(a[3]), f(a[4]), Double.parseDouble(a[5])); break;
            case "back": activity.onBackPressed(); frames(1); break;
            case "shot": shot(a[1]); break;
            // A type step with no text enters an empty string, and any {otp} in the text becomes
            // the server's latest code.
            case "type": type(a[1], a.length > 2 ? otp(a[2]) : ""); break;
            // press joins the remaining words back together, because labels can hold spaces, as in
            // "press Unlock for $8.99".
            case "press": press(otp(String.join(" ", List.of(a).subList(1, a.length)))); break;
            case "redirect": redirect(a[1]); break;
            case "pause": controller.pause(); break;
            case "resume": controller.resume(); frames(1); break;
            case "alarm": alarm(); break;
            case "notification-tap": notificationTap(); break;
            case "boot": broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); break;
            case "job": job(); break;
            default: throw new IllegalArgumentException("unknown step: " + a[0]);
        }
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }

    private String otp(String s) {
        return s.replace("{otp}", String.valueOf(server.lastCode()));
    }

    private void shot(String name) throws Exception {
        // Draws one frame first, so the snapshot shows the state after the previous step.
        frames(1);
        // Images go under target/play, named by the step's argument; mkdirs creates the folder on
        // the first shot.
        File out = new File("target/play/" + name + ".png");
        out.getParentFile().mkdirs();
        Bitmap b = BitmapSurfaceShadow.snapshot();
        try (FileOutputStream os = new FileOutputStream(out)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("  shot " + out.getPath() + " (" + b.getWidth() + "x" + b.getHeight() + ")");
    }

    /** The browser's part of Google sign-in: the stand-in signs EMAIL in and redirects back. */
    private void redirect(String email) throws Exception {
        Intent browse = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Discards started intents until a VIEW intent is found, because other activities may have
        // been started first.
        while (browse != null && !Intent.ACTION_VIEW.equals(browse.getAction())) {
            browse = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (browse == null) throw new IllegalStateException("no sign-in page was opened");
        Uri auth = browse.getData();
        // Sends the app's own authorization query to the server's sign-in endpoint, with the email
        // passed as login_hint.
        URL url = new URL(server.googleAuthUrl() + "?" + auth.getEncodedQuery()
                + "&login_hint=" + Uri.encode(email));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so the Location header can be read and handed to the
        // activity as a new VIEW intent.
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        c.disconnect();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(location)));
        // Idling the main looper runs the work the new intent queued.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Fires the alarms that are due; when none is yet, the clock is taken to the next one. */
    private void alarm() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>(am.getScheduledAlarms());
        // Sorting uses ScheduledAlarm's ordering by trigger time, so the fallback below takes the
        // earliest alarm.
        Collections.sort(alarms);
        List<ShadowAlarmManager.ScheduledAlarm> due = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm s : alarms) {
            if (s.getTriggerAtMs() <= System.currentTimeMillis()) due.add(s);
        }
        // When nothing is due, only the earliest alarm is fired; the clock itself is not moved.
        if (due.isEmpty() && !alarms.isEmpty()) due.add(alarms.get(0));
        for (ShadowAlarmManager.ScheduledAlarm s : due) {
            System.out.println("  alarm " + new java.util.Date(s.getTriggerAtMs()));
            // Each alarm's saved intent is broadcast to this app, as the alarm manager would do
            // when the alarm fires.
            broadcast(shadowOf(s.operation).getSavedIntent());
        }
    }

    private void broadcast(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        // Limiting the intent to this package sends it to the app's own receivers, and idling the
        // looper runs them before the method returns.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void notificationTap() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        if (all.isEmpty()) {
            System.out.println("  no notification to tap");
            return;
        }
        // Only the most recent notification's content intent is delivered, as if the user had
        // tapped it.
        PendingIntent tap = all.get(all.size() - 1).contentIntent;
        controller.newIntent(shadowOf(tap).getSavedIntent());
        frames(1);
    }

    private void job() {
        CloudSyncJobService job = Robolectric.setupService(CloudSyncJobService.class);
        // onStartJob reports whether work goes on in the background; if it does, the wait lasts
        // until the service marks the job finished.
        boolean working = job.onStartJob(null);
        until(() -> !working || shadowOf(job).getIsJobFinished(), 10000);
        System.out.println("  job " + (working ? "sent the pending snapshot" : "had nothing to send"));
    }

    /** Prints the toasts, dialogs, notifications and started intents that are new since last time. */
    private void report() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        if (ShadowToast.shownToastCount() > toastsSeen) {
            // Toasts are tracked by count, so only the latest text is printed even when several
            // appeared during one step.
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog is printed once, when it is new and showing; its visible texts are joined, and
        // edit fields show their hint in brackets.
        if (d != null && d != lastDialogSeen && d.isShowing()) {
            lastDialogSeen = d;
            StringBuilder sb = new StringBuilder("  dialog:");
            for (View v : views(d.getWindow().getDecorView())) {
                if (v instanceof TextView && v.isShown()) {
                    CharSequence t = v instanceof EditText ? "[" + ((EditText) v).getHint() + "]" : ((TextView) v).getText();
                    if (t.length() > 0) sb.append(" | ").append(t.toString().replace('\n', ' '));
                }
            }
            System.out.println(sb);
        }
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Notifications are printed in posting order, starting from the first one not yet printed.
        for (; notificationsSeen < all.size(); notificationsSeen++) {
            Notification n = all.get(notificationsSeen);
            System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        Intent started;
        // Started intents other than VIEW are consumed and printed; a VIEW intent is only peeked,
        // left at the head for redirect, and printed once through lastStarted.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null
                && !Intent.ACTION_VIEW.equals(started.getAction())) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("  started: " + started);
        }
        if (started != null && started != lastStarted) {
            lastStarted = started;
            System.out.println("  started: " + started.getAction() + " " + started.getData());
        }
    }
}
