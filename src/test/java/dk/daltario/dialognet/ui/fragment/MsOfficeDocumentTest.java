/*
 * Robolectric checks for an office document opened from the home grid. The web view must load the
 * media address that Utils.getImageLink builds for 3007, and the page's node 2181 must be recorded
 * as read for user 1001. Tapping the favourite star must make it a favourite. A tapped link to a
 * file must be taken by the web view's client and reopened through a viewer address that wraps the
 * link.
 */
package dk.daltario.dialognet.ui.fragment;

import android.webkit.WebView;

import dk.daltario.dialognet.JobTest;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.data.storage.DatabaseHelper;
import dk.daltario.dialognet.utils.Utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MsOfficeDocumentTest extends JobTest {

    @Test
    public void anOfficeDocumentLoadsItsMediaAddressIsMarkedReadAndBecomesAFavourite() throws Exception {
        loginAsStaff();
        PhotoAlbumFragmentTest.open(phone, "gridView", "Vejledning til besøgende");
        WebView web = (WebView) phone.find("document_content");
        assertEquals(Utils.getImageLink("3007"), shadowOf(web).getLastLoadedUrl());
        // The stub server keeps a read list per user id, and opening the page must add node 2181
        // to the list of user 1001.
        assertTrue(server.store().reads(1001).contains(2181L));

        // The node is checked to be missing from the favourites first, so that the later assertion
        // shows the tap made the change.
        assertFalse(User.getCurrent().getFavorites().contains(2181L));
        run("tap node_favorite_view");
        assertTrue(User.getCurrent().isFavorite(DatabaseHelper.getInstance().getNodeDao().getNodeById(2181)));
    }

    @Test
    public void aLinkToAFileInThePageOpensInTheViewerInsteadOfTheFile() {
        loginAsStaff();
        PhotoAlbumFragmentTest.open(phone, "gridView", "Vejledning til besøgende");
        WebView web = (WebView) phone.find("document_content");
        String link = "http://localhost:8765/media/3007.docx";
        // the WebView asks its client about a tapped link and loads the link itself unless the client takes it
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        // The viewer address is the fixed prefix followed by the link exactly as given, not
        // encoded, so this link ends in 3007.docx.
        assertEquals("http://docs.google.com/gview?embedded=true&url=" + link, shadowOf(web).getLastLoadedUrl());
    }
}
