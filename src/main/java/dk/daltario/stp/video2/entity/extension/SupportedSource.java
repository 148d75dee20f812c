/*
 * Has a single constant, which StpVideoComponent compares by identity.
 */
package dk.daltario.stp.video2.entity.extension;

/**
 * Kind of link StpVideoComponent is asked to play; DirectLink is a media address MediaPlayer
 * opens itself.
 */
public enum SupportedSource {
    DirectLink
}
