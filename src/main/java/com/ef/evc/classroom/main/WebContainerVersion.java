/*
 * Holds a web container's zip file name and dotted version string, compares two versions by both
 * fields, and reports whether their major versions differ.
 */
package com.ef.evc.classroom.main;

public class WebContainerVersion {

    String FileName = "";
    String Version = "";

    public String getFileName() {
        return FileName;
    }

    public String getVersion() {
        return Version;
    }

    public void setFileName(String fileName) {
        FileName = fileName;
    }

    public void setVersion(String version) {
        Version = version;
    }

    /**
     * Only a three-part version gives a number, for example "2.1.0" gives 2, while "2.1" or a
     * non-numeric part such as "x.1.0" gives 0.
     */
    private int getMajorVersion() {
        try {
            String[] items = Version.split("\\.");
            return (items != null && items.length == 3) ? Integer.valueOf(items[0]) : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * A null argument gives false, and two versions that both fail to parse count as the same
     * major version.
     */
    public boolean isMajorVersionUpdate(WebContainerVersion version) {
        if (version == null) {
            return false;
        }

        return getMajorVersion() != version.getMajorVersion();
    }

    /**
     * Two versions are equal only when both file name and version string match exactly.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof WebContainerVersion) {
            WebContainerVersion webContainerVersion = (WebContainerVersion) object;
            return FileName.equals(webContainerVersion.FileName)
                    && Version.equals(webContainerVersion.Version);
        }
        return false;
    }

    @Override
    public String toString() {
        return "WebContainerVersion{" +
                "FileName='" + FileName + '\'' +
                ", Version='" + Version + '\'' +
                '}';
    }

}
