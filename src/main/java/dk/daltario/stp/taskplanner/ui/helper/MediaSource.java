/*
 * Wraps an enum choice and its label, and every CharSequence method delegates to the label, so the
 * choice object itself can sit in a dialog list.
 */
package dk.daltario.stp.taskplanner.ui.helper;

/**
 * Where attached media comes from (picked from the gallery or taken with the camera), with the
 * label the choice dialog shows. It is a CharSequence, so the dialog's list takes it as an item
 * and hands it back on selection.
 */
public class MediaSource implements CharSequence {

    public enum MediaSourceOption {
        Pick, Take
    }

    private final MediaSourceOption mediaSourceOption;
    private final String label;

    public MediaSource(MediaSourceOption mediaSourceOption, String label) {
        this.mediaSourceOption = mediaSourceOption;
        this.label = label;
    }

    public MediaSourceOption getMediaSourceOption() {
        return mediaSourceOption;
    }

    /**
     * All of the CharSequence methods read the label, so a null label makes them throw
     * NullPointerException.
     */
    @Override
    public int length() {
        return label.length();
    }

    @Override
    public char charAt(int index) {
        return label.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return label.subSequence(start, end);
    }

    /**
     * The list displays this text. Equality is Object's identity, so a selected item is matched
     * with getMediaSourceOption, not by comparing labels.
     */
    @Override
    public String toString() {
        return label;
    }
}
