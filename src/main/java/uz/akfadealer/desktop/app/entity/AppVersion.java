/*
 * Mutable holder of version metadata: a release date plus five string values (version code,
 * installer, path, zip file, launcher), read and written only through plain getters and setters
 * that check nothing. It carries no persistence annotations, unlike the entities beside it, so
 * every field stays null until its setter runs.
 */
package uz.akfadealer.desktop.app.entity;

import java.util.Date;

public class AppVersion {
    private Date releaseDate;
    private String versionCode;
    private String installer;
    private String path;
    private String zipFile;
    private String launcher;

    /**
     * The no-argument constructor leaves every field null, and callers fill the object through the
     * setters.
     */
    public AppVersion() {
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getInstaller() {
        return installer;
    }

    public String getPath() {
        return path;
    }

    public String getZipFile() {
        return zipFile;
    }

    public String getLauncher() {
        return launcher;
    }

    public void setReleaseDate(Date releaseDate) {
        this.releaseDate = releaseDate;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public void setInstaller(String installer) {
        this.installer = installer;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setZipFile(String zipFile) {
        this.zipFile = zipFile;
    }

    public void setLauncher(String launcher) {
        this.launcher = launcher;
    }
}
