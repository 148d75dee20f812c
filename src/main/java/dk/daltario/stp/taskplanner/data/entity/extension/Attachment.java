/*
 * Plain value object: both fields are fixed in the constructor and have no setters, and neither is
 * checked for null.
 */
package dk.daltario.stp.taskplanner.data.entity.extension;

import java.io.Serializable;

/**
 * A local media file (photo or video) attached to a task before it is sent: its path and MIME
 * type.
 */
public class Attachment implements Serializable {
    private String mimeType;
    private String path;

    public Attachment(String mimeType, String path) {
        this.mimeType = mimeType;
        this.path = path;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getPath() {
        return path;
    }
}
