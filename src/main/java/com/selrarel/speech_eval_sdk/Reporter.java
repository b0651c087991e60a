/*
 * Keeps the SDK's diagnostic log: entries are appended to per-day files under soe-log in the app's
 * external files directory, and uploadPendingLogs later sends them to the log service. Each local
 * write goes through writeLogEntry, which names the file by date, appId, language type,
 * online/offline tag and level. reportOnlineError alone posts an entry at once, and it falls back
 * to such a file when the request fails. uploadPendingLogs merges the warning, error and info
 * sources into upload_ files per date and tag, joins those by creation date into temp files,
 * uploads each one, and deletes files according to the callback. Without network it only ages out
 * source files older than 30 days.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import model.LogFileEntry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and there are no fields, so the files on disk are the only state the
 * methods share.
 */
public abstract class Reporter {
    /**
     * Opens the file in append mode on each call, so every line lands after the existing content.
     * An IOException is printed and the line is lost; the stream is still flushed and closed in
     * finally.
     */
    private static void appendLine(File file, String text) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, true);
            fos.write((text + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Ages out files in soe-log by the date prefix of their name. Only names that split into
     * exactly five parts on "_" are considered; the first part is parsed as yyyyMMdd, and a name
     * that fails to parse is printed and kept.
     */
    private static void deleteExpiredLogs(Context context) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        File logDir = getLogDir(context);
        File[] logFiles = logDir.listFiles();

        if (logFiles == null) {
            return;
        }
        for (File f : logFiles) {
            String[] split = f.getName().split("_");
            if (split.length == 5) {
                try {
                    Date date = simpleDateFormat.parse(split[0]);

                    // Counts whole days since local midnight of the file's date, truncated by
                    // integer division. A file dated 31 days and 5 hours ago gives 31 and is
                    // deleted; one dated 30 days and 23 hours ago gives 30 and stays.
                    long gapDays = (new Date().getTime() - date.getTime()) / 1000 / 3600 / 24;

                    if (gapDays > 30) {
                        f.delete();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Merges the source entries of one tag into upload_ files directly in the external files
     * directory, one file per date found in the entries. The name upload_<today>_<source
     * date>_<language>_<tag>.log splits into the five parts that uploadPendingLogs reads back. The
     * language comes from the first entry of each group, so entries of other languages with the
     * same date go into the same file.
     */
    private static void buildUploadFiles(final Context context, List<LogFileEntry> logFiles, boolean isOnline) {
        if (logFiles.isEmpty()) {
            return;
        }
        final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        String onlineTag = "offline";
        if (isOnline) {
            onlineTag = "online";
        }
        Map<String, List<LogFileEntry>> files = new HashMap<>();
        for (LogFileEntry file : logFiles) {
            String fileDate = file.getDate();
            if (files.containsKey(fileDate)) {
                files.get(fileDate).add(file);
            } else {
                List<LogFileEntry> group = new ArrayList<>();
                group.add(file);
                files.put(fileDate, group);
            }
        }
        Set<String> dates = files.keySet();
        for (String date : dates) {
            List<LogFileEntry> group = files.get(date);
            // The stamp is computed per group, so all files built in one run normally share
            // today's stamp; it becomes the second part of the name, which uploadPendingLogs
            // groups on.
            String now = df.format(new Date());
            File uploadFile = new File(context.getExternalFilesDir(null), "upload_" + now +
                    "_" + date + "_" + group.get(0).getLanguage() + "_" + onlineTag + ".log");
            try {
                // An existing file with the same name is reused, and writeLogsToFile truncates it.
                // A second run on the same day therefore rewrites the file with the current
                // sources instead of appending to it.
                if (!uploadFile.exists()) {
                    boolean created = uploadFile.createNewFile();
                    if (!created) {
                        Log.e("SoeLog", "upload.log 创建失败");
                        continue;
                    }
                }
                writeLogsToFile(group, uploadFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Writes each date's joined text to a file with a random UUID name in logDir and returns date
     * -> (language, file). A failed write is only printed, and the file is still returned,
     * possibly empty or missing; this is why uploadPendingLogs checks length() afterward.
     */
    private static Map<String, Pair<String, File>> writeTempFiles(File logDir, Map<String, Pair<String, String>> logContents) {
        Map<String, Pair<String, File>> tempFiles = new HashMap<>();
        Set<String> dates = logContents.keySet();
        for (String date : dates) {
            File tempFile = new File(logDir, UUID.randomUUID().toString());
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                fos.write(logContents.get(date).second.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
            }
            tempFiles.put(date, new Pair<>(logContents.get(date).first, tempFile));
        }
        return tempFiles;
    }

    /**
     * Produces "[epoch seconds] [ip] [sessionId] [level] message". The timestamp is taken when the
     * line is formatted, not when the event happened.
     */
    private static String formatLogLine(String ip, String sessionId, String level, String message) {
        return String.format(Locale.CHINA, "[%d] [%s] [%s] [%s] %s", System.currentTimeMillis() / 1000, ip, sessionId, level, message);
    }

    /**
     * Returns the soe-log directory, replacing a regular file of that name with a directory. The
     * result of mkdirs is not checked, so callers may get a path that does not exist; listFiles
     * then returns null, which deleteExpiredLogs handles.
     */
    static File getLogDir(Context context) {
        File filesDir = context.getExternalFilesDir(null);
        File logDir = new File(filesDir, "soe-log");
        if (logDir.exists() && logDir.isFile()) {
            logDir.delete();
            logDir.mkdirs();
        }
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        return logDir;
    }

    /**
     * Builds a new map on each call, so callers can add online, langType and data without
     * affecting other requests. deviceId is the device's ANDROID_ID, and userId is always sent
     * empty.
     */
    private static Map<String, String> buildCommonParams(Context context, String appId) {
        Map<String, String> data = new HashMap<>();
        data.put("sdk", "android");
        data.put("version", "1.5.4.2");
        data.put("os", "Android " + Build.VERSION.RELEASE);
        data.put("appId", appId);
        data.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        data.put("userId", "");
        return data;
    }

    /**
     * Carries the result of one log-file upload from uploadFile: onSuccess only for a JSON reply
     * whose status is "00000", and onFailure for transport errors or any other status.
     */
    private interface UploadCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Selects source files by level suffix; the file argument is ignored. Files of any other level
     * written through logEvent stay in soe-log and are removed only by the 30-day cleanup.
     */
    private static boolean isErrorOrInfoLogName(File file, String name) {
        return name.endsWith("_warning.log") || name.endsWith("_error.log") || name.endsWith("_info.log");
    }

    /**
     * Matches the merged files written by buildUploadFiles; the file argument is ignored.
     */
    private static boolean isUploadLogName(File file, String name) {
        return name.startsWith("upload_") && name.endsWith(".log");
    }

    /**
     * True for the six listed codes and for any code starting with "110" or "13". For example,
     * "11005" passes through its prefix, while "23113" does not.
     */
    private static boolean isReportableError(EvalStatus.Status status) {
        String code = status.getCode();
        return "23110".equals(code) || "23111".equals(code) || "23114".equals(code)
                || "23112".equals(code) || "23117".equals(code) || "23118".equals(code)
                || code.startsWith("110") || code.startsWith("13");
    }

    /**
     * Returns at once when isOnline is true, so only offline errors reach the file. For code
     * "23110" with message "timeout" and blank audio, the message is "23110|timeout"; non-blank
     * audio is added as a third field.
     */
    static void logError(Context context, String appId, String ip, String sessionId, String audioBase64, EvalStatus.Status status, boolean isOnline, SpeechEval.Language language) {
        if (isOnline) {
            return;
        }
        String message = status.getCode() + "|" + status.getMessage();
        if (audioBase64 != null && !audioBase64.trim().isEmpty()) {
            message = message + "|" + audioBase64;
        }
        writeLogEntry(context, appId, ip, sessionId, "error", message, false, language);
    }

    /**
     * This public entry point always writes with the offline tag. A level of "normal" or "oov"
     * ends up in an _info.log file.
     */
    public static void logEvent(Context context, String appId, String ip, String sessionId, String level, String message, SpeechEval.Language language) {
        writeOfflineLog(context, appId, ip, sessionId, level, message, language);
    }

    /**
     * Works like logError without audio: only offline calls write, and the message has the form
     * code|message.
     */
    static void logWarning(Context context, String appId, String ip, String sessionId, EvalStatus.Status status, boolean isOnline, SpeechEval.Language language) {
        if (isOnline) {
            return;
        }
        writeLogEntry(context, appId, ip, sessionId, "warning", status.getCode() + "|" + status.getMessage(), false, language);
    }

    /**
     * Appends one line to soe-log/<date>_<appId>_<langType>_<tag>_<level>.log. Nothing is written
     * when SpeechEval.EvalParams.logEnabled is false, and that includes the fallback from
     * reportOnlineError.
     */
    private static void writeLogEntry(Context context, String appId, String ip, String sessionId, String level, String message, boolean isOnline, SpeechEval.Language language) {
        String onlineTag = "offline";
        if (isOnline) {
            onlineTag = "online";
        }
        if (!SpeechEval.EvalParams.logEnabled) {
            return;
        }
        // The line is formatted before level is remapped, so an "oov" entry keeps "oov" in its
        // text while it lands in the _info.log file.
        String line = formatLogLine(ip, sessionId, level, message);
        File logDir = getLogDir(context);
        // Uses the device clock at write time. This is the date that deleteExpiredLogs and the
        // upload grouping later read back from the name.
        String date = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
        if ("normal".equals(level) || "oov".equals(level)) {
            level = "info";
        }
        // The name is date_appId_langType_onlineTag_level.log. listLogFiles and deleteExpiredLogs
        // split it on "_" and expect five parts, so an appId or langType containing "_" yields a file
        // that is never uploaded or aged out.
        File logFile = new File(logDir, date + "_" + appId + "_" + language.getLangType() + "_" + onlineTag + "_" + level + ".log");
        // A failed createNewFile is only printed. appendLine's FileOutputStream creates the file
        // when it can and prints its own error when it cannot.
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        appendLine(logFile, line);
    }

    private static void writeOfflineLog(Context context, String appId, String ip, String sessionId, String level, String message, SpeechEval.Language language) {
        writeLogEntry(context, appId, ip, sessionId, level, message, false, language);
    }

    /**
     * Posts one error line as form data at once with online=true. It skips codes that
     * isReportableError rejects, and also 11005 and 23113.
     */
    public static void reportOnlineError(final Context context, final String appId, final String ip, final String sessionId, final EvalStatus.Status status, final SpeechEval.Language language) {
        if (!isReportableError(status)) {
            return;
        }
        if (status.getCode().equals("11005") || status.getCode().equals("23113")) {
            return;
        }

        Map<String, String> params = buildCommonParams(context, appId);
        params.put("online", "true");
        params.put("langType", language.getLangType());

        String logData = formatLogLine(ip, sessionId, "error", status.getCode() + "|" + status.getMessage());

        params.put("data", logData);
        // Only a transport failure reaches onFailure. An HTTP response of any status lands in the
        // empty onResponse, and the entry is not stored.
        HttpUtils.postForm(ServiceUrls.getLogUploadUrl(), params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();

                // Upload failed: keep the entry locally so it is retried later
                writeLogEntry(context, appId, ip, sessionId, "error", status.getCode() + "|" + status.getMessage(), true, language);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
            }
        });
    }

    /**
     * Sends nothing now: a reportable warning is appended to an online-tagged _warning.log file,
     * which uploadPendingLogs sends in its online batch.
     */
    static void reportOnlineWarning(Context context, String appId, String ip, String sessionId, EvalStatus.Status status, SpeechEval.Language language) {
        if (!isReportableError(status)) {
            return;
        }
        writeLogEntry(context, appId, ip, sessionId, "warning", status.getCode() + "|" + status.getMessage(), true, language);
    }

    /**
     * Groups entries by getDate and joins each group's file text in list order, returning date ->
     * (language of the first entry, text). A group whose files are all empty or unreadable maps to
     * an empty string, which uploadPendingLogs treats as nothing to send.
     */
    private static Map<String, Pair<String, String>> groupLogContents(List<LogFileEntry> files) {
        Map<String, List<LogFileEntry>> classifiedFiles = new HashMap<>();
        for (LogFileEntry file : files) {
            String key = file.getDate();
            if (classifiedFiles.containsKey(key)) {
                classifiedFiles.get(key).add(file);
            } else {
                List<LogFileEntry> entries = new ArrayList<>();
                entries.add(file);
                classifiedFiles.put(key, entries);
            }
        }
        Map<String, Pair<String, String>> logContents = new HashMap<>();
        Set<String> dates = classifiedFiles.keySet();
        for (String key : dates) {
            List<LogFileEntry> entries = classifiedFiles.get(key);
            StringBuilder sb = new StringBuilder();
            for (LogFileEntry entry : entries) {
                sb.append(readFileText(entry.getFile()));
            }
            logContents.put(key, new Pair<>(entries.get(0).getLanguage(), sb.toString()));
        }
        return logContents;
    }

    /**
     * Reads filesDir/soe-log directly instead of calling getLogDir, so it never creates the
     * directory. The returned array has the same length as the listing; names with fewer than five
     * parts leave null slots, so callers must skip nulls.
     */
    private static LogFileEntry[] listLogFiles(File filesDir) {
        File logDir = new File(filesDir, "soe-log");
        File[] listFiles = logDir.listFiles((dir, name) -> isErrorOrInfoLogName(dir, name));

        if (listFiles == null) {
            listFiles = new File[0];
        }

        LogFileEntry[] files = new LogFileEntry[listFiles.length];
        for (int i = 0; i < listFiles.length; i++) {
            File f = listFiles[i];
            String[] split = f.getName().split("_");
            if (split.length >= 5) {
                // Part four is the tag and counts as online only when it is exactly "online". Part
                // five still carries the ".log" suffix, as in "error.log".
                files[i] = new LogFileEntry(f, split[0], split[1], split[2], "online".equals(split[3]), split[4]);
            }
        }
        return files;
    }

    /**
     * Returns the file text with each line ending in "\n", so groupLogContents can join files
     * without running lines together. It uses the platform default charset, and on a read error it
     * returns the text read so far.
     */
    private static String readFileText(File file) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            String ln;
            while ((ln = reader.readLine()) != null) {
                sb.append(ln);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Sends the file as multipart with the text media type to the log upload URL, then maps the
     * reply to the callback.
     */
    private static void uploadFile(Map<String, String> params, final File file, final UploadCallback callback) {
        HttpUtils.uploadFile(ServiceUrls.getLogUploadUrl(), params, file,
                HttpUtils.textMediaType, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        callback.onFailure();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A body that is not JSON, or that lacks status, throws JSONException. The
                        // exception is printed without calling either callback, so the temp file
                        // and the upload files stay on disk.
                        String resBody = response.body().string();
                        try {
                            JSONObject resBodyJsonObj = new JSONObject(resBody);
                            String status = resBodyJsonObj.getString("status");
                            if ("00000".equals(status)) {
                                callback.onSuccess();
                            } else {
                                callback.onFailure();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Sends pending logs in stages: merge soe-log sources into today's upload_ files, gather every
     * upload_ file including leftovers from earlier runs, join them per creation date into temp
     * files, and upload each with the common params. Deletion happens only in the callbacks, so
     * sources and upload files survive a failed upload and are sent again on a later call.
     */
    static void uploadPendingLogs(final Context context, final String appId) {
        // Without network only logs older than 30 days are cleaned up
        if (!HttpUtils.isNetworkAvailable(context)) {
            deleteExpiredLogs(context);
            return;
        }
        final File filesDir = context.getExternalFilesDir(null);
        // The key of the group that buildUploadFiles fills from the sources in this run.
        final String today = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
        LogFileEntry[] files = listLogFiles(filesDir);
        final List<LogFileEntry> onlineList = new ArrayList<>();
        final List<LogFileEntry> offlineList = new ArrayList<>();
        for (LogFileEntry file : files) {
            if (file != null) {
                if (file.isOnline()) {
                    onlineList.add(file);
                } else {
                    offlineList.add(file);
                }
            }
        }
        // Online and offline sources are merged separately, so each upload_ file carries one tag
        // in its name.
        buildUploadFiles(context, onlineList, true);
        buildUploadFiles(context, offlineList, false);

        // The listing runs after the merge, so it picks up both the files just written and upload_
        // files left by earlier runs.
        File[] listFiles = filesDir.listFiles((dir, name) -> isUploadLogName(dir, name));
        if (listFiles == null) {
            return;
        }


        final List<LogFileEntry> onlineLogs = new ArrayList<>();
        final List<LogFileEntry> offlineLogs = new ArrayList<>();
        for (File f : listFiles) {
            String[] split = f.getName().split("_");
            // split[4] is the tag plus ".log", such as "offline.log"; "offline" does not contain
            // "online", so the first test matches only online files. split[1], the creation stamp,
            // goes where listLogFiles passes the date, so the groups below are keyed by the day
            // each upload_ file was built.
            if (split[4].contains("online")) {
                onlineLogs.add(new LogFileEntry(f, split[1], split[2], split[3], true, ""));
            } else if (split[4].contains("offline")) {
                offlineLogs.add(new LogFileEntry(f, split[1], split[2], split[3], false, ""));
            }
        }
        final Map<String, Pair<String, String>> onlineContents = groupLogContents(onlineLogs);
        final Map<String, Pair<String, String>> offlineContents = groupLogContents(offlineLogs);
        // Groups whose text is empty have their upload files deleted here. The flags record
        // whether any group of each tag has text.
        boolean onlineAllEmpty = true;
        Set<String> dates = onlineContents.keySet();
        for (String date : dates) {
            if (onlineContents.get(date).second.isEmpty()) {
                for (LogFileEntry log : onlineLogs) {
                    if (log.getDate().equals(date)) log.getFile().delete();
                }
            } else {
                onlineAllEmpty = false;
            }
        }

        boolean offlineAllEmpty = true;
        dates = offlineContents.keySet();
        for (String date : dates) {
            if (offlineContents.get(date).second.isEmpty()) {
                for (LogFileEntry log : offlineLogs) {
                    if (log.getDate().equals(date)) log.getFile().delete();
                }
            } else {
                offlineAllEmpty = false;
            }
        }

        // Nothing to send, so the method returns before any temp file is written.
        if (onlineAllEmpty && offlineAllEmpty) {
            return;
        }

        // Temp files go straight into the external files directory. One is written for every
        // group, including the empty groups just cleaned up.
        final Map<String, Pair<String, File>> onlineTempFiles = writeTempFiles(filesDir, onlineContents);
        final Map<String, Pair<String, File>> offlineTempFiles = writeTempFiles(filesDir, offlineContents);

        // Checked again on disk, because writeTempFiles ignores write failures.
        onlineAllEmpty = true;
        dates = onlineTempFiles.keySet();
        for (String date : dates) {
            if (onlineTempFiles.get(date).second.length() > 0) {
                onlineAllEmpty = false;
                break;
            }
        }

        offlineAllEmpty = true;
        dates = offlineTempFiles.keySet();
        for (String date : dates) {
            if (offlineTempFiles.get(date).second.length() > 0) {
                offlineAllEmpty = false;
                break;
            }
        }

        if (onlineAllEmpty && offlineAllEmpty) {
            dates = onlineTempFiles.keySet();
            for (String date : dates) {
                onlineTempFiles.get(date).second.delete();
            }
            dates = offlineTempFiles.keySet();
            for (String date : dates) {
                offlineTempFiles.get(date).second.delete();
            }
            return;
        }

        // Once any online temp file has content, every online group is uploaded, empty ones
        // included; otherwise all online temp files are deleted in the else branch.
        if (!onlineAllEmpty) {
            dates = onlineTempFiles.keySet();
            for (String date : dates) {
                // Fresh params are built for each group, since langType is set per group.
                Map<String, String> params = buildCommonParams(context, appId);
                final Pair<String, File> pair = onlineTempFiles.get(date);
                params.put("online", "true");
                params.put("langType", pair.first);
                uploadFile(params, pair.second, new UploadCallback() {
                    @Override
                    public void onSuccess() {
                        // On success this group's merged upload files are removed, and the
                        // soe-log sources too when this run's group holds them. On failure only
                        // the temp file goes, so the next call retries the group.
                        if (date.equals(today)) {
                            for (LogFileEntry log : onlineList) {
                                log.getFile().delete();
                            }
                        }
                        for (LogFileEntry log : onlineLogs) {
                            if (log.getDate().equals(date)) log.getFile().delete();
                        }
                        pair.second.delete();
                    }

                    @Override
                    public void onFailure() {
                        pair.second.delete();
                    }
                });
            }
        } else {
            dates = onlineTempFiles.keySet();
            for (String date : dates) {
                onlineTempFiles.get(date).second.delete();
            }
        }

        if (!offlineAllEmpty) {
            dates = offlineTempFiles.keySet();
            for (String date : dates) {
                Map<String, String> params = buildCommonParams(context, appId);
                final Pair<String, File> pair = offlineTempFiles.get(date);
                params.put("online", "false");
                params.put("langType", pair.first);
                uploadFile(params, pair.second, new UploadCallback() {
                    @Override
                    public void onSuccess() {
                        // Today's group is the only one that contains offlineList's sources, so
                        // those sources are removed only when that group succeeds.
                        if (date.equals(today)) {
                            for (LogFileEntry log : offlineList) {
                                log.getFile().delete();
                            }
                        }
                        for (LogFileEntry log : offlineLogs) {
                            if (log.getDate().equals(date)) log.getFile().delete();
                        }
                        pair.second.delete();
                    }

                    @Override
                    public void onFailure() {
                        pair.second.delete();
                    }
                });
            }
        } else {
            dates = offlineTempFiles.keySet();
            for (String date : dates) {
                offlineTempFiles.get(date).second.delete();
            }
        }
    }

    /**
     * Truncates target and copies each entry's lines in list order, using the platform default
     * charset. copyLines swallows its own read errors, so a failing source only shortens the
     * output.
     */
    private static void writeLogsToFile(List<LogFileEntry> files, File target) throws IOException {
        BufferedWriter writer = new BufferedWriter(new FileWriter(target));
        for (LogFileEntry file : files) {
            copyLines(writer, file);
        }
        writer.flush();
        writer.close();
    }

    /**
     * Adds "\n" after every line, so a source without a final newline still ends with one in the
     * merged file.
     */
    private static void copyLines(BufferedWriter writer, LogFileEntry file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file.getFile()))) {
            String ln;
            while ((ln = reader.readLine()) != null) {
                writer.write(ln + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
