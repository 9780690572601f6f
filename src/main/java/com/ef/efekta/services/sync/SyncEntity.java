/*
 * Describes one item to fetch: its server-relative path, a local target path, a zip flag, a Type,
 * a State that starts at INITIATED, and a timestamp. The constructor adds a .download suffix to
 * the target, so data lands under a temporary name until renameTargetFileToDstFile moves it to the
 * final one. The key, equality and hash all come from serverRelativePath alone, so entities for
 * the same path match whatever their target, type or state.
 */
package com.ef.efekta.services.sync;

import com.ef.efekta.model.KeyedObject;

import java.io.File;

public class SyncEntity implements KeyedObject {

    public static final String POST_FIX_DOWNLOAD = ".download";

    public static enum Type {
        CONTENT, MEDIA, ANY
    }

    public static enum State {
        INITIATED,
        DOWNLOADING,
        UNZIPPING,
        COMPLETED,
        FAILED,
        CANCELED,
        FAILED_SEVERE
    }

    public static enum DownloadState {
        ONGOING, DELAYED, PAUSED
    }

    private State state = State.INITIATED;
    private Type type = null;
    private long timestamp;


    private boolean zip;
    private String serverRelativePath;
    private String targetPath;


    public SyncEntity(String serverRelativePath, String targetPath, boolean zip, Type type) {
        this.serverRelativePath = serverRelativePath;
        // For "/data/a.zip" the stored path becomes "/data/a.zip.download".
        this.targetPath = targetPath + POST_FIX_DOWNLOAD;
        this.zip = zip;
        this.type = type;
    }

    public State getState() {
        return state;
    }

    public Type getType() {
        return type;
    }

    public File getTargetFile() {
        return new File(targetPath);
    }


    /**
     * Takes the File before rewriting targetPath, so the rename goes from the suffixed name to the
     * path with ".download" removed. Afterwards getTargetFile returns the final file.
     */
    public void renameTargetFileToDstFile() {
        File targetFile = getTargetFile();
        targetPath = targetPath.replace(POST_FIX_DOWNLOAD, "");
        targetFile.renameTo(new File(targetPath));
    }

    public boolean isZip() {
        return zip;
    }


    public String getServerRelativePath() {
        return serverRelativePath;
    }

    @Override
    public String getKey() {
        return serverRelativePath;
    }

    public int comparePriority(SyncEntity another) {
        return -1;
    }

    public void setState(State state) {
        this.state = state;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long downloadTimestamp) {
        this.timestamp = downloadTimestamp;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((serverRelativePath == null) ? 0 : serverRelativePath.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SyncEntity other = (SyncEntity) obj;
        if (serverRelativePath == null) {
            if (other.serverRelativePath != null)
                return false;
        } else if (!serverRelativePath.equals(other.serverRelativePath))
            return false;
        return true;
    }


    private static SyncEntity instance;
    /**
     * Reuses one shared object: it is created on the first call and its fields are overwritten on
     * later calls, so anyone holding an earlier result sees the new values. Equality uses only
     * serverRelativePath, so the result matches any entity with that path.
     */
    public static SyncEntity compareInstance(String serverRelativePath, String targetPath, boolean zip, Type type) {
        if (instance == null) {
            instance = new SyncEntity(serverRelativePath, targetPath, zip, type);
        } else {
            instance.type = type;
            instance.targetPath = targetPath;
            instance.serverRelativePath = serverRelativePath;
            instance.zip = zip;
        }
        return instance;
    }

}
