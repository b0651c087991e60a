/*
 * Immutable record of one log file to upload, holding the date, language and online/offline flag
 * parsed from its name. The getters return the fields as they were given, with no checks.
 */
package model;

import java.io.File;

/**
 * 一个待上传的日志文件及其文件名中的信息：日期_appId_语言_在线/离线_级别（appId与级别不再读取）。
 */
public class LogFileEntry {
    private final File file;
    private final String date;
    private final String language;
    private final boolean online;

    public LogFileEntry(File file, String date, String appId, String language, boolean online, String level) {
        this.file = file;
        this.date = date;
        this.language = language;
        this.online = online;
    }

    public File getFile() {
        return file;
    }

    public String getDate() {
        return date;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isOnline() {
        return online;
    }
}
