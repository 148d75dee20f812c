/*
 * A two-value flag; neither value tells which kind of media is present.
 */
package dk.daltario.stp.taskplanner.data.entity.extension;

/**
 * Whether the task being edited shows media (a local attachment or a media URL) or none.
 */
public enum AttachmentStatus {
    Empty,
    HasAttachment
}
