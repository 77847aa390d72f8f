/*
 * Runs queued offline book downloads as a foreground service. start() launches it, onCreate posts
 * the progress notification and marks it running, and onStartCommand starts a single worker thread
 * that runs loop(). loop() takes one book at a time from Offline.nextActive() and calls
 * download(), which reads the first page and works out each volume's page range through
 * lastIndex() or walk(). It then fetches the missing pages on a pool of THREADS threads. The
 * volatile stop flag, set by the pause action, onTimeout and onDestroy, is checked through alive()
 * in the volume loop, walk() and each page task. When the queue empties, finish() either restarts
 * the worker or stops the service.
 */
package com.solderel.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.util.List;

public class DownloadService extends Service {

    /**
     * onStartCommand treats an intent with this action as a pause request instead of a start; the
     * notification's pause button sends it.
     */
    static final String ACT_PAUSE = "com.solderel.library.dl.PAUSE";
    private static final String CH = "downloads";
    /**
     * NID is shared by the foreground notification and every progress post, so each update
     * replaces it; NID_DONE is separate, so removing the foreground notification does not take the
     * completion notice with it.
     */
    private static final int NID = 4711, NID_DONE = 4712;
    /**
     * Static so isRunning() can be asked without an instance; it is set at the end of onCreate and
     * cleared in finish() and onDestroy().
     */
    private static volatile boolean running;

    /**
     * Written from the main thread and read by the worker and pool threads, hence volatile; once
     * it is true, alive() fails for every book.
     */
    private volatile boolean stop;
    private Thread worker;
    private NotificationManager nm;
    /**
     * Time of the last notification post, used by update() to post at most once per second.
     */
    private long lastNotif;
    private PowerManager.WakeLock wake;
    /**
     * Size of the fixed pool in download(), so at most three page fetches for a book run at once.
     */
    private static final int THREADS = 3;

    /** Jalankan servis unduhan (foreground di API 26+). */
    static void start(Context c) {
        Intent i = new Intent(c, DownloadService.class);
        // Any exception from the start call, such as the platform refusing a start, is swallowed,
        // so callers cannot tell whether the service started.
        try {
            // On API 26+ the service must call startForeground soon after this, which onCreate
            // does.
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
            else c.startService(i);
        } catch (Exception ignored) {
        }
    }

    static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // servis latar bisa bangkit tanpa MainActivity: pasang bahasa yang tersimpan
        L.set(Store.get(this).lang());
        Net.init(this);
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && nm != null) {
            NotificationChannel ch = new NotificationChannel(
                    CH, L.t("dl_channel"), NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        // startForeground needs a notification; it starts as an indeterminate bar until update()
        // knows the page counts.
        Notification n = notif(L.t("dl_preparing"), "", 0, 0, true);
        // Tipe foreground servis eksplisit (API 29+)
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else
            startForeground(NID, n);
        // Set only after startForeground returns, so isRunning() is not true for a service that
        // failed to enter the foreground.
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Tombol "Jeda" di notifikasi: jeda semua buku yang aktif lalu hentikan pekerja.
        if (intent != null && ACT_PAUSE.equals(intent.getAction())) {
            // Active books are paused first. stop then makes page tasks and the worker loop exit,
            // and loop's posted finish() stops the service.
            for (Offline.Book b : Offline.all()) if (b.active()) Offline.pause(b);
            stop = true;
            return START_NOT_STICKY;
        }
        // Any other start clears an earlier pause, so starting again after the pause button
        // resumes work.
        stop = false;   // kirim ulang = cabut jeda
        // Only one worker runs at a time; a worker that is still alive picks up newly queued books
        // itself through nextActive().
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(this::loop, "offline-dl");
            worker.start();
        }
        return START_NOT_STICKY;   // jangan dibangkitkan otomatis
    }

    /** Batas waktu foreground servis tercapai: bekukan unduhan dengan rapi,
     * servis berhenti. */
    @Override
    public void onTimeout(int startId, int fgsType) {
        // Pauses the active books like the pause action does, then calls finish() directly;
        // because stop is already set, finish() stops the foreground notification and the service.
        for (Offline.Book b : Offline.all()) if (b.active()) Offline.pause(b);
        stop = true;
        finish();
    }

    @Override
    public void onDestroy() {
        // stop is set first, so a worker still running after destroy sees it and exits.
        stop = true;
        running = false;
        releaseWake();
        super.onDestroy();
    }

    /** Antrean persis berurutan — satu buku selesai/di-jeda sebelum yang berikut. */
    private void loop() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                // A worker restarted by finish() or onStartCommand drops the lock of the last one.
                releaseWake();
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wilayah:offline");
                // The timeout, 6 * 60 * 60 * 1000 = 21,600,000 ms, bounds how long the CPU is kept
                // awake if release is never reached.
                wake.acquire(6 * 60 * 60 * 1000L);     // maksimum 6 jam
            }
        } catch (Exception ignored) {
        }
        while (!stop) {
            Offline.Book b = Offline.nextActive();
            // An empty queue ends the loop.
            if (b == null) break;
            try {
                download(b);
            } catch (Exception e) {
                // String.valueOf turns a null message into the text "null". A book in run or
                // paused is saved as paused so its progress can be resumed; a book in any other
                // state is left as it is.
                b.err = String.valueOf(e.getMessage());
                if ("run".equals(b.state) || "paused".equals(b.state)) {
                    b.state = "paused";
                    Offline.saveMeta(b);            // simpan progres agar bisa lanjut
                }
            }
            // download() returns early on cancel and leaves the deletion to this line, which
            // removes the offline/<key> directory under the app files directory.
            if (b.cancel) Offline.deleteDir(new File(new File(getFilesDir(), "offline"), b.key()));
            Offline.changed(true);
        }
        // finish() is posted instead of called, so it does not run on the worker thread.
        Async.MAIN.post(this::finish);
    }

    /** Tutup layanan bila antrean selesai; kalau data baru masuk, lanjutkan lagi. */
    private void finish() {
        // If books were queued after the worker's last nextActive() check, a new worker is started
        // instead of stopping; a worker that is still alive is left alone.
        if (!stop && Offline.hasActive()) {
            if (worker != null && worker.isAlive()) return;
            worker = new Thread(this::loop, "offline-dl");
            worker.start();
            return;
        }
        running = false;
        releaseWake();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        Offline.changed(true);
    }

    /**
     * The isHeld check skips locks already released by their timeout. The field is cleared either
     * way, so a new lock can be created.
     */
    private void releaseWake() {
        try {
            if (wake != null && wake.isHeld()) wake.release();
        } catch (Exception ignored) {
        }
        wake = null;
    }

    private boolean alive(Offline.Book b) {
        // A book goes on only while the service is not stopping, the book is not cancelled and its
        // state is still "run". The pause action, onTimeout or a page task's network stop each
        // make this false.
        return !stop && !b.cancel && "run".equals(b.state);
    }

    /** Unduh sebuah buku: telusuri risalah tiap jilid (bila perlu), lalu
     * unduh halaman dengan {@link #THREADS} utas. Lewati yang sudah ada. */
    private void download(Offline.Book b) throws Exception {
        // The state is reset and saved before any network work, so the UI shows the book as
        // running and an old error is cleared.
        b.state = "run";
        b.netStop = false;
        b.err = "";
        Offline.saveMeta(b);
        Offline.changed(true);
        Lib lib = b.library();
        update(b);

        // Baca halaman pertama untuk daftar jilid + indeks (tanpa diunduh ganda).
        String firstUrl = b.url();
        // The first page goes through fetchStore, so it is cached. A failure here throws out of
        // download(), and loop() then keeps the book paused.
        Parse.Page first = Parse.page(fetchStore(b, firstUrl), firstUrl);
        // The volume list is built only once, so a resumed book keeps its saved volumes. If the
        // page lists none, a single volume named first.vol is used when that is numeric, otherwise
        // "1".
        if (b.vols.isEmpty()) {
            for (Parse.Link vl : first.vols) b.vols.add(new Offline.Vol(vl.url, vl.label));
            if (b.vols.isEmpty())
                b.vols.add(new Offline.Vol(Parse.isNum(first.vol) ? first.vol : "1", ""));
        }
        // The index page is optional: tryStore undoes the pause that a failed fetch would set.
        if (first.index != null) tryStore(b, first.index);

        // Pastikan rentang halaman tiap jilid sudah dikenali.
        for (Offline.Vol vol : b.vols) {
            if (!alive(b)) return;
            // A volume whose range is already known, from an earlier run, is not probed again.
            if (vol.last > 0) continue;
            String s = lib.url(b.id + "/" + vol.v + "/1");
            Parse.Page pg = Parse.page(fetchStore(b, s), s);
            // lastIndex returns -1 when there is no "last" link, and walk() then follows the next
            // links. Math.max(1, ...) guarantees at least one page.
            int last = lastIndex(pg);
            if (last <= 0) last = walk(b, pg);
            vol.last = Math.max(1, last);
            // The index is fetched again only when this volume's index differs from the first
            // page's.
            if (pg.index != null && !pg.index.equals(first.index)) tryStore(b, pg.index);
            Offline.saveMeta(b);
            update(b);
        }

        // Unduh halaman secara paralel (THREADS utas).
        java.util.concurrent.atomic.AtomicInteger done = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicInteger fail = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicInteger consecFail = new java.util.concurrent.atomic.AtomicInteger();
        // Starts from the size already measured on disk and grows with each page write.
        java.util.concurrent.atomic.AtomicLong nbytes =
                new java.util.concurrent.atomic.AtomicLong(Offline.measure(b));
        java.util.concurrent.ExecutorService pool =
                java.util.concurrent.Executors.newFixedThreadPool(THREADS);
        for (Offline.Vol vol : b.vols) {
            for (int n = 1; n <= vol.last; n++) {
                String url = lib.url(b.id + "/" + vol.v + "/" + n);
                // Cached pages are counted without a task, so a resume fetches only the missing
                // pages.
                if (Offline.has(url)) {      // sudah tercache → langsung hitung
                    done.incrementAndGet();
                    continue;
                }
                pool.execute(() -> {
                    // Tasks still queued after a pause or cancel return without fetching.
                    if (!alive(b)) return;
                    boolean okp = false;
                    // Up to three attempts. A response that fails valid() is retried at once; an
                    // exception waits 1.5 s, 3 s or 4.5 s (1500 * (a + 1)) before the next try.
                    for (int a = 0; a < 3 && !okp && alive(b); a++) {
                        try {
                            String html = Net.fetch(url);
                            if (valid(html)) {
                                nbytes.addAndGet(Offline.write(url, html));
                                okp = true;
                            }
                        } catch (Exception e) {
                            sleep(1500 * (a + 1));
                        }
                    }
                    if (okp) {
                        done.incrementAndGet();
                        consecFail.set(0);
                    } else if (alive(b)) {
                        fail.incrementAndGet();
                        if (consecFail.incrementAndGet() >= 12) {
                            b.netStop = true;       // koneksi putus total
                            b.state = "paused";
                        }
                    }
                    b.done = done.get();
                    b.bytes = nbytes.get();
                    update(b);
                    // Saves the metadata each time done reaches a multiple of 40 (40, 80, 120
                    // ...), not after every page.
                    if (b.done % 40 == 0 && alive(b)) Offline.saveMeta(b);
                });
            }
        }
        // Set here so cached pages show up even when no task runs.
        b.done = done.get();
        pool.shutdown();
        // Polls once a second. On cancel or stop, shutdownNow drops the queued tasks and
        // interrupts the running ones; it may be called on several rounds until the pool ends.
        while (!pool.awaitTermination(1, java.util.concurrent.TimeUnit.SECONDS)) {
            if (b.cancel || stop) {
                pool.shutdownNow();
            }
        }
        if (b.cancel) return;   // hapus dilakukan pemanggil
        b.done = done.get();
        b.failed = fail.get();
        // The running byte sum is replaced by a fresh measure of the disk.
        b.bytes = Offline.measure(b);
        // A book with failed pages still becomes "done"; the count is kept in b.failed. A book
        // that was paused or stopped is only saved.
        if ("run".equals(b.state) && !stop) {
            b.state = "done";
            Offline.saveMeta(b);
            notifyDone(b);
        } else {
            if (b.netStop) b.state = "paused";
            Offline.saveMeta(b);
        }
        Offline.changed(true);
    }

    /** Sah = halaman bacaan asli (bukan halaman blokir/kosong). */
    private static boolean valid(String html) {
        // A response counts as a real reading page only if it is longer than 500 characters and
        // contains one of the three markers.
        return html != null && html.length() > 500
                && (html.contains("book-page-show") || html.contains("Book_Title")
                || html.contains("fehresttable"));
    }

    /** Muat dari cache, atau unduh (3 coba + mundur) lalu simpan. Melempar jika gagal. */
    private String fetchStore(Offline.Book b, String url) throws Exception {
        // A cached copy is returned without any network access.
        String c = Offline.read(url);
        if (c != null) return c;
        String html = null;
        Exception last = null;
        // Three attempts with waits of 2 s, 4 s and 6 s after each failure, so up to 12 s in
        // waits.
        for (int a = 0; a < 3 && html == null; a++) {
            try {
                html = Net.fetch(url);
            } catch (Exception e) {
                last = e;
                sleep(2000L * (a + 1));
            }
        }
        // The book is paused with netStop before throwing, so loop()'s catch saves the paused
        // state. If fetch returned null without throwing, a generic exception is thrown.
        if (html == null) {
            b.netStop = true;
            b.state = "paused";
            throw (last != null ? last : new Exception("fetch"));
        }
        // The size is added only for network writes, not for cache hits.
        b.bytes += Offline.write(url, html);
        return html;
    }

    /** Unduh sekali; kegagalan TANPA menjeda unduhan (indeks opsional). */
    private void tryStore(Offline.Book b, String url) {
        // Saves the state so that the netStop and pause set by a failed fetchStore can be undone.
        String st = b.state;
        try {
            fetchStore(b, url);
        } catch (Exception e) {
            b.netStop = false;
            b.state = st;
        }
    }

    /** Indeks halaman terakhir dari tautan "ke akhir" pada halaman ini. */
    private static int lastIndex(Parse.Page p) {
        // Returns -1 when there is no "last" link or its third path segment is not numeric;
        // download() then falls back to walk().
        if (p.last == null) return -1;
        List<String> seg = Parse.segments(p.last);
        if (seg.size() > 2 && Parse.isNum(seg.get(2))) return Integer.parseInt(seg.get(2));
        return -1;
    }

    /** Telusuri halaman berikutnya sampai buntu (untuk bagian tanpa tautan "akhir"). */
    private int walk(Offline.Book b, Parse.Page first) throws Exception {
        // Follows the next links, fetching and caching each page. It keeps the highest page number
        // seen and stops at a link without a numeric third segment, when the book is no longer
        // alive, or once max reaches 6000.
        int max = 1;
        Parse.Page cur = first;
        while (cur.next != null && alive(b) && max < 6000) {
            List<String> seg = Parse.segments(cur.next);
            if (seg.size() < 3 || !Parse.isNum(seg.get(2))) break;
            String n = cur.next;
            cur = Parse.page(fetchStore(b, n), n);
            max = Math.max(max, Integer.parseInt(seg.get(2)));
            // Refreshes progress each time max is a multiple of 20.
            if (max % 20 == 0) update(b);
        }
        return max;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** Sinkronkan dengan UI (batasi kecepatan) + perbarui notifikasi. */
    private void update(Offline.Book b) {
        // The UI is told about every call, but the notification is throttled: calls at 0, 400 and
        // 1200 ms post at 0 and 1200 only.
        Offline.changed(false);
        long now = System.currentTimeMillis();
        if (now - lastNotif < 1000) return;
        lastNotif = now;
        String title = b.title.isEmpty() ? L.t("dl_channel") : b.title;
        // Once the book is planned, the bar shows done out of total; otherwise it stays
        // indeterminate.
        if (b.planned()) {
            Notification n = notif(title,
                    L.f("dl_running", b.percent()) + " · "
                            + L.f("dl_pages", b.done, b.total()),
                    b.total(), b.done, false);
            post(n);
        } else {
            post(notif(title, L.t("dl_preparing"), 0, 0, true));
        }
    }

    private void post(Notification n) {
        try {
            // Posting under NID replaces the foreground notification instead of adding a new one.
            if (nm != null) nm.notify(NID, n);
        } catch (Exception ignored) {
        }
    }

    private Notification notif(String title, String text, int max, int val, boolean indet) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CH)
                : new Notification.Builder(this);
        // Ongoing and alert-once settings keep the frequent progress updates silent and
        // non-dismissable.
        b.setSmallIcon(R.drawable.ic_download)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setColor(0xFF0D4372)
                .setProgress(max, val, indet)
                .setContentIntent(openApp());
        // Tombol "Jeda" → servis ini lagi (ACT_PAUSE), bukan membuka aplikasi
        PendingIntent pause = PendingIntent.getService(this, 1,
                new Intent(this, DownloadService.class).setAction(ACT_PAUSE),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        b.addAction(new Notification.Action.Builder(0,
                L.t("dl_pause"), pause).build());
        // Tampilkan notifikasi foreground segera (API 31+).
        if (Build.VERSION.SDK_INT >= 31)
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return b.build();
    }

    private PendingIntent openApp() {
        // Opens MainActivity with the open_offline extra set to true.
        Intent i = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("open_offline", true);
        return PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void notifyDone(Offline.Book b) {
        // Exceptions are swallowed, so the completion notice cannot disturb the end of a download.
        try {
            Notification.Builder n = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(this, CH) : new Notification.Builder(this);
            n.setSmallIcon(R.drawable.ic_download).setColor(0xFF0D4372)
                    .setContentTitle(L.f("dl_finished_n", b.title))
                    .setContentText(Offline.status(b))
                    .setAutoCancel(true)
                    .setContentIntent(openApp());
            if (nm != null) nm.notify(NID_DONE, n.build());
        } catch (Exception ignored) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
