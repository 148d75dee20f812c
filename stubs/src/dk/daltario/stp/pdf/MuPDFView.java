// Stand-in for the MuPDF viewer's page view interface (dk.daltario.stp.pdf; the native library
// is not here).
package dk.daltario.stp.pdf;

/**
 * A page shown by MuPDFReaderView, with text selection.
 */
public interface MuPDFView {

    /**
     * Selects the text inside the rectangle, in view coordinates.
     */
    void selectText(float x0, float y0, float x1, float y1);

    /**
     * Copies the selected text to the clipboard; false when nothing was copied.
     */
    boolean copySelection();

    void deselectText();
}
