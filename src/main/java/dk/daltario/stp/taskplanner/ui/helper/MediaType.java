/*
 * Pairs a photo-or-video choice with its label, and every CharSequence method delegates to that
 * label.
 */
package dk.daltario.stp.taskplanner.ui.helper;

/**
 * Kind of media a user attaches to a task (photo or video), with the label the choice dialog
 * shows. It is a CharSequence, so the dialog's list takes it as an item and hands it back on
 * selection.
 */
public class MediaType implements CharSequence {

    public enum MediaTypeOption {
        Photo, Video
    }

    private final MediaTypeOption mediaTypeOption;
    private final String label;

    public MediaType(MediaTypeOption mediaTypeOption, String label) {
        this.mediaTypeOption = mediaTypeOption;
        this.label = label;
    }

    public MediaTypeOption getMediaTypeOption() {
        return mediaTypeOption;
    }

    /**
     * A null label makes length, charAt and subSequence throw NullPointerException.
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
     * Equality is inherited identity, so a selected item is told apart by getMediaTypeOption
     * rather than by its label.
     */
    @Override
    public String toString() {
        return label;
    }
}
