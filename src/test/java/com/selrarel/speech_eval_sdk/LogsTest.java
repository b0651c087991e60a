/*
 * Robolectric tests for the Reporter log files and their upload, and for EvalLogger's hourly
 * files. Reporter writes one file a day per app, language, online flag and level into its log
 * directory. Engine create, pointed at a local SpeechServiceStub, uploads pending logs grouped by
 * online flag, keeps them when the service is unreachable or an upload fails, and deletes only
 * logs older than thirty days when there is no network. Each test owns its stub, which is shut
 * down after it.
 */
package com.selrarel.speech_eval_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.SpeechServiceStub;
import testing.DartApp;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    private static final long DAY = 24L * 3600 * 1000;
    private static final SpeechEval.Language EN = SpeechEval.Language.enUS;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Reporter's daily files and EvalLogger's hourly files share this directory.
     */
    private final File dir = Reporter.getLogDir(context);
    /**
     * This stub accepts only app-1 with secret-1.
     */
    private final SpeechServiceStub stub = new SpeechServiceStub(Map.of("app-1", "secret-1"));
    private DartApp dart;

    @After
    public void stopService() {
        stub.shutdown();
    }

    private static String day(long ago) {
        // Returns the local date, ago milliseconds before now, in the form used as the prefix of
        // the log file names.
        return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date(System.currentTimeMillis() - ago));
    }

    private static String read(File file) throws Exception {
        return Files.readString(file.toPath());
    }

    /** engineCreate (which runs Reporter.uploadPendingLogs) against the service at url. */
    private void create(String url) {
        // DartApp is built once per test; later creates reuse it with a new server URL.
        if (dart == null) dart = new DartApp();
        dart.call("engineSetServerAPI", url);
        dart.create("secret-1", "app-1", 1, "OralOnLine", "OralOnLine", "");
    }

    /** Names in folder other than the log folder, and the merged upload_ files. */
    private static Set<String> others(File folder) {
        Set<String> names = new TreeSet<>(Arrays.asList(folder.list()));
        // soe-log and the merged upload_ files may stay, so only other leftovers count.
        names.removeIf(n -> n.equals("soe-log") || n.startsWith("upload_"));
        return names;
    }

    private void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            // The failure message lists the callbacks received so far.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; got " + dart.order());
            dart.idle(20);
        }
    }

    @Test
    public void logsGoToADailyFilePerAppLanguageModeAndLevelWhileEnabled() throws Exception {
        String today = day(0);
        Reporter.logEvent(context, "app-1", "", "s1", "normal", "first", EN);
        Reporter.logEvent(context, "app-1", "", "s2", "oov", "second", EN);
        // The error level goes to its own file, named with the Chinese language code.
        Reporter.logError(context, "app-1", "", "s3", null, EvalStatus.ACTIVATION_EXPIRED, false, SpeechEval.Language.zhHans);
        // logEnabled is static, so it is restored in finally; otherwise later tests would log
        // nothing.
        SpeechEval.EvalParams.logEnabled = false;
        try {
            Reporter.logEvent(context, "app-2", "", "s4", "normal", "hidden", EN);
        } finally {
            SpeechEval.EvalParams.logEnabled = true;
        }
        String info = today + "_app-1_en-US_offline_info.log", error = today + "_app-1_zh-cmn-Hans-CN_offline_error.log";
        // Only these two files exist for today, because app-2's event was dropped while logging
        // was off.
        assertEquals(Set.of(info, error), Set.of(dir.list((d, n) -> n.startsWith(today + "_"))));
        String[] lines = read(new File(dir, info)).split("\n");
        assertEquals(2, lines.length);
        // Line format is [number] [] [session] [kind] text, with the empty brackets holding the
        // empty second argument.
        assertTrue(lines[0], lines[0].matches("\\[\\d+\\] \\[\\] \\[s1\\] \\[normal\\] first"));
        assertTrue(lines[1], lines[1].endsWith("[s2] [oov] second"));
        // ACTIVATION_EXPIRED is written as 12101 followed by a bar.
        assertTrue(read(new File(dir, error)).contains("[s3] [error] 12101|"));
    }

    @Test
    public void pendingLogsAreKeptUntilTheLogServiceTakesThem() throws Exception {
        Reporter.logEvent(context, "app-1", "", "s1", "normal", "first", EN);
        Reporter.logError(context, "app-1", "", "s2", null, EvalStatus.ACTIVATION_EXPIRED, false, EN);
        Reporter.reportOnlineWarning(context, "app-1", "", "t1", EvalStatus.of("23110", "warned"), EN);
        String[] pending = dir.list();
        File root = context.getExternalFilesDir(null);
        // Starting and stopping the stub gives a URL where nothing listens, so the upload fails.
        stub.start(0);
        stub.shutdown();
        create(stub.url());
        waitFor(() -> others(root).isEmpty());
        // Every pending log file survives the failed upload.
        assertTrue(Set.of(dir.list()).containsAll(Arrays.asList(pending)));

        SpeechServiceStub up = new SpeechServiceStub(Map.of("app-1", "secret-1"));
        up.start(0);
        try {
            create(up.url());
            // Offline and online logs go as two uploads. The wait ends when no level files remain,
            // the external folder holds one entry, and the second create has reported.
            waitFor(() -> up.logUploads.size() == 2 && dir.list((d, n) -> n.endsWith("_info.log") || n.endsWith("_error.log")
                    || n.endsWith("_warning.log")).length == 0 && root.list().length == 1
                    && dart.count("engineInitState") == 2); // the first token request's retry has ended
        } finally {
            up.shutdown();
        }
        Map<String, String> offline = up.logUploads.get(0), online = up.logUploads.get(1);
        // Upload order is not fixed, so the two uploads are told apart by their online field.
        if (offline.get("online").equals("true")) {
            offline = up.logUploads.get(1);
            online = up.logUploads.get(0);
        }
        assertTrue(offline.get("file"), offline.get("file").contains("[s1] [normal] first\n") && offline.get("file").contains("[s2] [error] 12101|"));
        assertTrue(online.get("file"), online.get("file").contains("[t1] [warning] 23110|warned"));
        assertEquals("en-US", online.get("langType"));
        assertEquals("app-1", online.get("appId"));
    }

    @Test
    public void aGroupWhoseUploadFailsKeepsItsLogsForTheNextRun() throws Exception {
        File root = context.getExternalFilesDir(null);
        // A merged file left from yesterday must be sent along with today's log.
        Files.writeString(new File(root, "upload_" + day(DAY) + "_" + day(DAY) + "_en-US_offline.log").toPath(), "[old] earlier\n");
        Reporter.logEvent(context, "app-1", "", "s1", "normal", "first", EN);
        stub.start(0);
        // The first log upload fails, so the second run has to send what it still holds.
        stub.failLogUploads.set(1);
        create(stub.url());
        waitFor(() -> stub.logUploads.size() == 1 && others(root).isEmpty());
        create(stub.url());
        waitFor(() -> stub.logUploads.size() == 2 && others(root).isEmpty());
        // Taken together, the two uploads carry both the old merged text and today's line.
        String sent = stub.logUploads.get(0).get("file") + stub.logUploads.get(1).get("file");
        assertTrue(sent, sent.contains("[old] earlier\n") && sent.contains("[s1] [normal] first\n"));
    }

    @Test
    public void withoutNetworkOnlyLogsOlderThanThirtyDaysAreDeleted() throws Exception {
        stub.start(0);
        String old = day(40 * DAY) + "_app-1_en-US_offline_info.log", kept = day(10 * DAY) + "_app-1_en-US_offline_error.log";
        Files.writeString(new File(dir, old).toPath(), "old\n");
        Files.writeString(new File(dir, kept).toPath(), "kept\n");
        Reporter.logEvent(context, "app-1", "", "s1", "normal", "today", EN);
        // Without an active network, create uploads nothing and only prunes old files.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        create(stub.url());
        dart.idle(300);
        // Forty days is past the thirty-day limit; the ten-day file and today's file are kept.
        assertFalse(new File(dir, old).exists());
        assertTrue(new File(dir, kept).exists() && new File(dir, day(0) + "_app-1_en-US_offline_info.log").exists());
        assertTrue(stub.logUploads.isEmpty());
    }

    @Test
    public void evalLoggerWritesTheHoursFileAndInitDropsFilesOlderThanADay() throws Exception {
        // Default-locale yyyyMMdd-HH, the form of EvalLogger's file names.
        SimpleDateFormat hour = new SimpleDateFormat("yyyyMMdd-HH");
        long now = System.currentTimeMillis();
        File old = new File(dir, hour.format(new Date(now - 3 * DAY)) + ".log");
        File recent = new File(dir, hour.format(new Date(now - 3600 * 1000)) + ".log");
        assertTrue(old.createNewFile() && recent.createNewFile());
        // init deletes files older than a day: the three-day file goes and the one-hour file
        // stays.
        EvalLogger.init(context);
        assertFalse(old.exists());
        assertTrue(recent.exists());
        EvalLogger.logEvent("tag-1", "content one");
        String text = read(new File(dir, hour.format(new Date()) + ".log"));
        // Each line holds the local time to milliseconds, the tag in brackets, then the content.
        assertTrue(text, Pattern.compile("(?m)^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[tag-1\\] content one$").matcher(text).find());
    }
}
