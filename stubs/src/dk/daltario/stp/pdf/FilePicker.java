// Stand-in for the MuPDF viewer's file picker (dk.daltario.stp.pdf; the native library is not
// here). The plain pages have no form fields, so nothing ever asks for a file.
package dk.daltario.stp.pdf;

/**
 * Picks a file for a form field of a document.
 */
public class FilePicker {

    /**
     * What the host provides so that a picker can ask the user for a file.
     */
    public interface FilePickerSupport {
        void performPickFor(FilePicker picker);
    }
}
