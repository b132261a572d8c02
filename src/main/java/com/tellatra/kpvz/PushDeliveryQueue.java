/*
 * Keeps incoming push deliveries in a private preferences store, one JSON entry per binding and
 * delivery pair, and works through them by sending a RECEIVED receipt and posting a notification
 * when the server allows it. received validates and stores a message, schedules the retry job,
 * then drains on the shared worker thread; the retry job drains the same store later. Within this
 * class every read or write of the store and of runningJobs happens under the NativePush class
 * lock, and each pending call also prunes dead entries. Each attempt is recorded before its
 * network call, so backoff holds even if the process dies mid-call.
 */
package com.tellatra.kpvz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.json.JSONObject;

final class PushDeliveryQueue {

    /**
     * Entries expire one hour after firstAt; pending and the post-receipt check in drain both
     * enforce it.
     */
    static final long MAX_AGE_MS = 60L * 60L * 1000L;
    static final int MAX_ATTEMPTS = 6;
    static final int MAX_PENDING = 32;
    /**
     * One ID shared by schedule and clear, so scheduling replaces the single outstanding retry job
     * instead of adding another.
     */
    static final int JOB_ID = 1263556186;

    /**
     * One worker thread, so drains started by received and by the retry job run one after another.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Count of retry jobs between start and stop; schedule does nothing while it is above zero.
     */
    private static int runningJobs;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pending_push", Context.MODE_PRIVATE);
    }

    /**
     * Store key: binding b1 and delivery d9 give "b1:d9"; the ID patterns exclude ':', so distinct
     * pairs cannot collide.
     */
    private static String key(JSONObject payload) {
        return payload.optString("bindingId") + ':' + payload.optString("deliveryId");
    }

    /**
     * A missing field reads as an empty string, which fails the ID patterns, so a payload lacking
     * either ID is rejected.
     */
    private static boolean validPayload(JSONObject payload) {
        return payload.optString("bindingId").matches("[A-Za-z0-9_-]{1,128}")
                && payload.optString("deliveryId").matches("[A-Za-z0-9_-]{1,128}")
                && payload.optString("url").length() <= 2048
                && NativePush.safeUrl(payload.optString("url"))
                && payload.optString("title").length() <= 200
                && payload.optString("body").length() <= 900;
    }

    /**
     * Returns the live entries and deletes all others in the same pass, committing once at the
     * end; callers hold the NativePush class lock.
     */
    private static List<JSONObject> pending(Context context, long now) {
        List<JSONObject> result = new ArrayList<>();
        SharedPreferences store = prefs(context);
        SharedPreferences.Editor editor = store.edit();
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            try {
                JSONObject payload = new JSONObject((String) entry.getValue());
                long firstAt = payload.optLong("firstAt", -1L);
                // An entry with attempts at six still counts while its nextAt lies ahead, e.g.
                // nextAt = now + 300000, and is dropped once now passes it.
                boolean active = validPayload(payload)
                        && entry.getKey().equals(key(payload))
                        && firstAt >= 0L
                        && now >= firstAt
                        && now - firstAt < MAX_AGE_MS
                        && (payload.optInt("attempts") < MAX_ATTEMPTS || payload.optLong("nextAt") > now)
                        && NativePush.currentBinding(context, payload.optString("bindingId"))
                        && NativePush.permission(context);
                if (active) result.add(payload);
                else editor.remove(entry.getKey());
            } catch (Exception ignored) {
                // A value that is not a string fails the cast and is removed here too.
                editor.remove(entry.getKey());
            }
        }
        editor.commit();
        return result;
    }

    /**
     * Returns true when the message is stored now or was already stored; false when it is invalid,
     * unbound, lacks permission, was already displayed, the queue is full, or the write fails.
     */
    static boolean enqueue(Context context, Map<String, String> source, long now) {
        synchronized (NativePush.class) {
        try {
            JSONObject payload = new JSONObject();
            for (String field : new String[]{"bindingId", "deliveryId", "url", "title", "body"}) {
                payload.put(field, source.get(field));
            }
            if (!validPayload(payload)
                    || !NativePush.currentBinding(context, payload.optString("bindingId"))
                    || !NativePush.permission(context)) return false;
            // Called first for its pruning, so expired entries neither count against capacity nor
            // pass the duplicate check.
            List<JSONObject> active = pending(context, now);
            String itemKey = key(payload);
            if (NativePush.prefs(context).contains("displayed:" + itemKey)) return false;
            // A duplicate counts as success and leaves the stored attempts and timing as they
            // were.
            if (prefs(context).contains(itemKey)) return true;
            if (active.size() >= MAX_PENDING) return false;
            // nextAt equal to now makes the first drain attempt it at once.
            payload.put("firstAt", now).put("nextAt", now).put("attempts", 0);
            return prefs(context).edit().putString(itemKey, payload.toString()).commit();
        } catch (Exception ignored) {
            return false;
        }
        }
    }

    static void received(Context context, Map<String, String> source) {
        Context appContext = context.getApplicationContext();
        // The job is scheduled before the in-process drain so the entry still gets a retry if this
        // process ends mid-drain; the second schedule then matches the nextAt values the drain
        // left.
        if (!enqueue(appContext, source, System.currentTimeMillis())) return;
        schedule(appContext);
        execute(() -> {
            drain(appContext, NativePush::post, System::currentTimeMillis, () -> true, PushDeliveryQueue::show);
            schedule(appContext);
        });
    }

    static void execute(Runnable work) {
        IO.execute(work);
    }

    static void jobStarted() {
        synchronized (NativePush.class) { runningJobs++; }
    }

    static void jobStopped() {
        // Clamped so an extra stop cannot push the count below zero.
        synchronized (NativePush.class) { runningJobs = Math.max(0, runningJobs - 1); }
    }

    static boolean hasPending(Context context) {
        synchronized (NativePush.class) {
            return !pending(context, System.currentTimeMillis()).isEmpty();
        }
    }

    /**
     * A drain in progress then skips the cleared entries, since it rereads the store before each
     * one and checks it again after the receipt.
     */
    static void clear(Context context) {
        synchronized (NativePush.class) {
        prefs(context).edit().clear().commit();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) scheduler.cancel(JOB_ID);
        }
    }

    static void schedule(Context context) {
        synchronized (NativePush.class) {
        // A running job reschedules itself through jobFinished, and scheduling the same ID now
        // would replace it.
        if (runningJobs > 0) return;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        long now = System.currentTimeMillis();
        List<JSONObject> active = pending(context, now);
        if (active.isEmpty()) {
            scheduler.cancel(JOB_ID);
            return;
        }
        // Earliest nextAt across entries: values now+30000 and now+15000 give a 15-second minimum
        // latency, and an overdue one gives 0.
        long nextAt = Long.MAX_VALUE;
        for (JSONObject payload : active) {
            nextAt = Math.min(nextAt, payload.optLong("nextAt", now));
        }
        // A scheduling failure is ignored; the entries stay stored for the next received call or
        // job run.
        try {
            scheduler.schedule(new JobInfo.Builder(
                    JOB_ID,
                    new ComponentName(context, PushDeliveryRetryJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setMinimumLatency(Math.max(0L, nextAt - now))
                    .setBackoffCriteria(15_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build());
        } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Sends a RECEIVED receipt for each due item and shows it when the result is ALLOW. running is
     * polled so a stopped job can quit between items.
     */
    static void drain(
            Context context,
            NativePush.Transport transport,
            LongSupplier clock,
            BooleanSupplier running,
            Presenter presenter) {
        // Snapshot under the lock, then each entry is handled in two locked steps around the
        // unlocked receipt call.
        List<JSONObject> active;
        synchronized (NativePush.class) {
            active = pending(context, clock.getAsLong());
        }
        for (JSONObject candidate : active) {
            if (!running.getAsBoolean()) break;
            String itemKey = key(candidate);
            JSONObject payload;
            synchronized (NativePush.class) {
                try {
                    // Reread because another drain or clear may have changed or removed the entry
                    // since the snapshot.
                    String stored = prefs(context).getString(itemKey, "");
                    if (stored.isEmpty()) continue;
                    payload = new JSONObject(stored);
                    long now = clock.getAsLong();
                    if (payload.optLong("nextAt") > now
                            || !NativePush.currentBinding(context, payload.optString("bindingId"))
                            || !NativePush.permission(context)) continue;
                    // Delay is 15 s doubled per earlier attempt, capped at 5 minutes: attempts 0
                    // to 5 give 15, 30, 60, 120, 240 and 300 seconds.
                    int attempts = payload.optInt("attempts");
                    payload.put("attempts", attempts + 1)
                            .put("nextAt", now + Math.min(300_000L, 15_000L << attempts));
                    // The attempt is committed before the receipt is sent; if that write fails no
                    // receipt goes out.
                    if (!prefs(context).edit().putString(itemKey, payload.toString()).commit()) continue;
                } catch (Exception ignored) {
                    continue;
                }
            }
            NativePush.ReceiptResult result = NativePush.receiptResult(
                    context, payload.optString("deliveryId"), payload.optString("bindingId"),
                    "RECEIVED", transport);
            synchronized (NativePush.class) {
                // A stopped job leaves the entry stored with its raised attempt count for a later
                // run.
                if (!running.getAsBoolean()) break;
                long now = clock.getAsLong();
                long firstAt = payload.optLong("firstAt");
                // Rechecks what may have changed during the call, including removal by clear and
                // the one-hour age.
                boolean stillValid = prefs(context).contains(itemKey)
                        && NativePush.currentBinding(context, payload.optString("bindingId"))
                        && NativePush.permission(context)
                        && now >= firstAt && now - firstAt < MAX_AGE_MS;
                if (stillValid && result == NativePush.ReceiptResult.ALLOW &&
                        NativePush.claimDisplay(
                                context, payload.optString("bindingId"), payload.optString("deliveryId"))) {
                    try {
                        presenter.show(context, payload);
                    } catch (RuntimeException ignored) {}
                }
                // Only a valid RETRY with attempts under six keeps the entry; RETRY at six
                // attempts, ALLOW or any other result removes it, even if the presenter threw.
                if (!stillValid
                        || result != NativePush.ReceiptResult.RETRY
                        || payload.optInt("attempts") >= MAX_ATTEMPTS) {
                    prefs(context).edit().remove(itemKey).commit();
                }
            }
        }
    }

    static void show(Context context, JSONObject payload) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(
                    "kpvz_updates",
                    "Смены КомандаПВЗ",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        String notificationId = payload.optString("deliveryId");
        Intent intent = new Intent(context, MainActivity.class)
                .setData(Uri.parse(payload.optString("url")))
                .putExtra("kpvzDeliveryId", notificationId)
                .putExtra("kpvzBindingId", payload.optString("bindingId"))
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code from the delivery ID keeps PendingIntents of different deliveries apart;
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                notificationId.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, "kpvz_updates")
                : new Notification.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(payload.optString("title"))
                .setContentText(payload.optString("body"))
                .setStyle(new Notification.BigTextStyle().bigText(payload.optString("body")))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        // Tag is the delivery ID with fixed ID 0, so posting the same delivery again replaces its
        // notification.
        manager.notify(notificationId, 0, builder.build());
    }

    interface Presenter {
        void show(Context context, JSONObject payload);
    }
}
