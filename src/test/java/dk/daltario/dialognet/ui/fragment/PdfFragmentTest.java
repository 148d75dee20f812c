package dk.daltario.dialognet.ui.fragment;

import dk.daltario.dialognet.JobTest;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

public class PdfFragmentTest extends JobTest {

    private static final String PAGE = "[pageCounter] TextView: ";

    @Test
    public void theDownloadedPdfShowsWithItsPageControlsAndIsSentByMail() throws Exception {
        loginAsStaff();
        PhotoAlbumFragmentTest.open(phone, "gridView", "Husorden");
        await("pageCounter");
        assertTrue(phone.screen().contains(PAGE + "1/3"));
        assertTrue(run("tap pdfNextBtn").contains(PAGE + "2/3"));
        assertTrue(run("item pdfSeekBar 2").contains(PAGE + "3/3"));
        assertTrue(run("tap pdfPrevBtn").contains(PAGE + "2/3"));

        String screen = run("tap node_send_message_view");
        Matcher mail = Pattern.compile("-> .*action.SEND;type=application/pdf;.*SUBJECT=Husorden;.* attaching file://(\\S+)").matcher(screen);
        assertTrue(screen, mail.find());
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/media/husorden.pdf").toPath()),
                Files.readAllBytes(new File(mail.group(1)).toPath()));
    }
}
