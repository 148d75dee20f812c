/*
 * Opens the "Husorden" PDF from the home grid and steps through its three pages with the buttons
 * and the seek bar. It then checks that the mailed attachment holds the same bytes as the stub
 * media file. A second test swaps the stub server's seed so the PDF comes from an address without
 * ".pdf". Its download first fails, then succeeds after a restart, and still opens after the
 * server has stopped.
 */
package dk.daltario.dialognet.ui.fragment;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.stubserver.StubServer;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PdfFragmentTest extends JobTest {

    /**
     * The page counter prints as "current/total", for example "1/3" on the first of three pages.
     */
    private static final String PAGE = "[pageCounter] TextView: ";

    @Test
    public void theDownloadedPdfShowsWithItsPageControlsAndIsSentByMail() throws Exception {
        loginAsStaff();
        PhotoAlbumFragmentTest.open(phone, "gridView", "Husorden");
        await("pageCounter");
        assertTrue(phone.screen().contains(PAGE + "1/3"));
        assertTrue(run("tap pdfNextBtn").contains(PAGE + "2/3"));
        // Seek bar position 2 is zero-based, so it shows the counter's third page, "3/3".
        assertTrue(run("item pdfSeekBar 2").contains(PAGE + "3/3"));
        assertTrue(run("tap pdfPrevBtn").contains(PAGE + "2/3"));

        String screen = run("tap node_send_message_view");
        // The group captures the attached file's path up to the next whitespace, so its contents
        // can be compared with the source file.
        Matcher mail = Pattern.compile("-> .*action.SEND;type=application/pdf;.*SUBJECT=Husorden;.* attaching file://(\\S+)").matcher(screen);
        assertTrue(screen, mail.find());
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/media/husorden.pdf").toPath()),
                Files.readAllBytes(new File(mail.group(1)).toPath()));
    }

    /** A PDF linked by an address without ".pdf": a failed download is tried again, a finished one opens offline. */
    @Test
    public void aFailedDownloadIsRetriedAndAFinishedOneIsKept() throws Exception {
        // The seed copy is written under target, so its media file paths are rewritten to lead
        // back to stubs/server/media. Media 3006 is replaced by an address on the stub server
        // ending in .bin.
        String seed = new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()), StandardCharsets.UTF_8)
                .replace("\"file\": \"media/", "\"file\": \"../stubs/server/media/")
                .replace("\"fldSource\": \"3006\"", "\"fldSource\": \"http://localhost:8765/media/3006.bin\"");
        File withPdf = new File("target/seed-pdf-link.json");
        File withoutPdf = new File("target/seed-pdf-missing.json");
        Files.write(withPdf.toPath(), seed.getBytes(StandardCharsets.UTF_8));
        // In the second seed, the media with id 3006 is renumbered 3906, so the address for
        // 3006.bin finds nothing and the download fails.
        Files.write(withoutPdf.toPath(), seed.replace("\"id\": 3006,", "\"id\": 3906,").getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = StubServer.start(8765, withoutPdf);
        loginAsStaff();
        PhotoAlbumFragmentTest.open(phone, "gridView", "Husorden");
        // waitUntil returns false if the page counter does not appear within three seconds, which
        // shows the failed download opened nothing.
        assertFalse(phone.waitUntil("pageCounter", 3));

        run("back");
        server.stop();
        // The same node is opened again against the seed that has the media, so the download is
        // attempted again and succeeds.
        server = StubServer.start(8765, withPdf);
        PhotoAlbumFragmentTest.open(phone, "gridView", "Husorden");
        await("pageCounter");
        assertTrue(phone.screen().contains(PAGE + "1/3"));

        run("back");
        // With no server running, the PDF still opens at "1/3" from the file kept after the
        // finished download.
        server.stop();
        PhotoAlbumFragmentTest.open(phone, "gridView", "Husorden");
        await("pageCounter");
        assertTrue(phone.screen().contains(PAGE + "1/3"));
    }
}
