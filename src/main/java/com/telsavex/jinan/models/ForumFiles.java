/*
 * Describes one downloadable file: URL, icon, name and type. ReportCardActivity builds one from
 * each report-card JSON object and lists them for download.
 */
package com.telsavex.jinan.models;

public class ForumFiles {

    private String DownloadURL;
    private String FileIcon;
    private String FileName;
    private String FileType;

    public ForumFiles(String DownloadURL, String FileIcon, String FileName, String FileType) {
        this.DownloadURL = DownloadURL;
        this.FileIcon = FileIcon;
        this.FileName = FileName;
        this.FileType = FileType;
    }

    public String getDownloadURL() {
        return DownloadURL;
    }

    public String getFileIcon() {
        return FileIcon;
    }

    public String getFileName() {
        return FileName;
    }

    public String getFileType() {
        return FileType;
    }
}
