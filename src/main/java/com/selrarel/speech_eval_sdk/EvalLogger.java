/*
 * Appends timestamped lines to hourly files named like yyyyMMdd-HH.log in the directory from
 * Reporter.getLogDir. init keeps the context only weakly and deletes old log files. logEvent does
 * nothing until init has run, once the context is collected, or while EvalParams.logEnabled is
 * false.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class EvalLogger {
    private static WeakReference<Context> contextRef;
    public  static  void init( Context context) {
        contextRef = new WeakReference<>(context);
        cleanOldFiles();
    }
    private static boolean isCacheFile(File dir, String name) {
        // Only names of exactly 15 characters count as log files. Their first eleven characters
        // are parsed as the date and hour.
        return name.length() == 15;
    }
    private static void cleanOldFiles() {
        File[] files = Reporter.getLogDir(contextRef.get()).listFiles((dir, name) -> isCacheFile(dir, name));
        if (files != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HH");

            for (File file : files) {
                try {
                    Date date = dateFormat.parse(file.getName().substring(0, 11));
                    // Whole days, truncated. A file whose hour began 47 hours ago gives 1 and is
                    // kept; at 48 hours it gives 2 and is deleted.
                    long diffDays = (new Date().getTime() - date.getTime()) / 1000L / 3600L / 24L;
                    if (diffDays > 1L) {
                        file.delete();
                    }
                } catch (ParseException e) {
                    // A 15-character name that does not parse is skipped and left in place.
                    e.printStackTrace();
                }
            }

        }
    }
    public static  void logEvent(String logTag, String logContent) {
        Context context = contextRef == null ? null : contextRef.get();
        if (context == null || !SpeechEval.EvalParams.logEnabled) {
            return;
        }
        Date now = new Date();
        // The 11-character hour stamp plus ".log" makes 15 characters, which is the length
        // isCacheFile accepts for cleanup.
        String name = new SimpleDateFormat("yyyyMMdd-HH").format(now) + ".log";
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now);
        // A writer in append mode is opened per call and closed by try-with-resources.
        try (FileWriter writer = new FileWriter(new File(Reporter.getLogDir(context), name), true)) {
            writer.write(time + " [" + logTag + "] " + logContent + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
