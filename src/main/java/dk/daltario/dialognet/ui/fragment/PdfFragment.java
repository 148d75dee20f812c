/*
 * Shows a node's PDF document in a child PDFFragment, with a bottom bar for toggling the node's
 * favorite status and for emailing the file. onCreateView works out the document URL from the
 * node, wires the bar, and then either adds a new child viewer or reconnects the one kept by the
 * child fragment manager after recreation. Taps that the viewer reports back through the
 * OnPDFListener callbacks toggle full-screen mode, which hides the bar. The isFullScreen flag is
 * written in onSaveInstanceState and read back in onCreateView. Sending mail takes the viewer's
 * local file path as the attachment.
 */
package dk.daltario.dialognet.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.data.entity.User;
import dk.daltario.dialognet.ui.pdf.PDFFragment;
import dk.daltario.dialognet.utils.Utils;

import java.io.File;

public class PdfFragment extends BaseFragment implements PDFFragment.OnPDFListener
{
    private PDFFragment pdfFragment;
    private boolean isFullScreen = false;

    private View bottomView, favoriteView, sendView;
    private TextView favoriteTextView, sendTextView;

    private long mLastClickTime;
    private String url;

    public PdfFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View parent = inflater.inflate(R.layout.fragment_pdf, null);
        // init receives the fragment arguments before currentNode is read on the lines below.
        init(getArguments(), inflater);
        markNoteAsOld(currentNode);

        // An empty or null source falls back to the additional source. An all-digit value is then
        // turned into a link: for example, source "" and additional source "12345" give url
        // "12345", which matches the pattern, so Utils.getImageLink("12345") is used instead. If
        // both sources are empty, url may be null, and the null check skips the match.
        url = !TextUtils.isEmpty(currentNode.getSource()) ? currentNode.getSource() : currentNode.getAdditionalSource();
        String regex = "[0-9]+";
        if (url != null && url.matches(regex)) {
            url = Utils.getImageLink(url);
        }

        bottomView = parent.findViewById(R.id.node_bottom_view);
        favoriteView = parent.findViewById(R.id.node_favorite_view);
        favoriteView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                changeFavorite();
            }
        });

        favoriteTextView = (TextView) parent.findViewById(R.id.node_favorite_image);

        // Only the favorite case is set here; otherwise the text and icon from the layout are
        // kept.
        if (User.getCurrent().isFavorite(currentNode))
        {
            favoriteTextView.setText(getString(R.string.remove_from_favorites));
            favoriteTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_remove, 0, 0, 0);
        }

        sendView = parent.findViewById(R.id.node_send_message_view);
        sendView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Ignores repeat taps within 2000 ms of the last accepted one. A tap at 10000 ms
                // is accepted, and a tap at 11500 ms is dropped because 1500 < 2000.
                if (SystemClock.elapsedRealtime() - mLastClickTime >= 2000)
                {
                    mLastClickTime = SystemClock.elapsedRealtime();
                    sendMail();
                }
            }
        });
        sendTextView = (TextView) parent.findViewById(R.id.node_send_message);

        // A null bundle means a first creation, so a new viewer is added under PDFFragment.TAG.
        // That tag is what the lookup in the else branch uses to find it again.
        if (savedInstanceState == null)
        {
            pdfFragment = PDFFragment.newInstance(url, PDFFragment.PAGE_PANEL, this);
            FragmentManager childFragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.pdf_fragment, pdfFragment, PDFFragment.TAG);
            fragmentTransaction.commit();
        }
        else
        {
            if (savedInstanceState.getBoolean("isFullScreen"))
            {
                isFullScreen = true;
                changeFullscreenMode(savedInstanceState.getBoolean("isFullScreen"));
            }

            // The child fragment manager restores the viewer itself, but the listener, control
            // panels and path are set again here.
            pdfFragment = (PDFFragment) getChildFragmentManager().findFragmentByTag(PDFFragment.TAG);
            if (pdfFragment != null)
            {
                pdfFragment.setListener(this);
                pdfFragment.setControlPanels(PDFFragment.PAGE_PANEL);
                pdfFragment.setPDFPath(url);
            }
        }

        return parent;
    }

    @Override
    public void onPageSelected(int page)
    {
    }

    @Override
    public void onTextCaptured(String text)
    {

    }

    @Override
    public void onTapPdfScreen()
    {
        if (!activity.isSlideMenuOpen())
        {
            isFullScreen = !isFullScreen;

            changeFullscreenMode(isFullScreen);
        }
    }

    /**
     * Switches this fragment between full-screen and normal mode
     */
    private void changeFullscreenMode(boolean isFullscreenMode)
    {
        // The flag is set in both branches, so callers such as the restore path stay in sync with
        // the bar's visibility.
        if (isFullscreenMode)
        {
            isFullScreen = true;
            bottomView.setVisibility(View.GONE);
            showFullscreenMode();
        }
        else
        {
            isFullScreen = false;
            bottomView.setVisibility(View.VISIBLE);
            showNormalMode();
        }
    }

    @Override
    public void changeState(String state)
    {
        // Only showNormalMode is called; isFullScreen and the bar's visibility are left as they
        // were.
        super.changeState(state);
        showNormalMode();
    }

    private String getPDFUrl()
    {
        return url;
    }

    private String getPDFLocation()
    {
        // Returns "" when there is no viewer, which sendMail treats as no attachment.
        return pdfFragment != null ? pdfFragment.getFilePath() :"";
    }

    /**
     * Reads the current favorite status, flips the label, icon and membership to the opposite
     * state, then stores the node through the node DAO.
     */
    private void changeFavorite()
    {
        if (User.getCurrent().isFavorite(currentNode))
        {
            favoriteTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_add, 0, 0, 0);
            favoriteTextView.setText(getString(R.string.add_to_favorites));
            User.getCurrent().removeFromFavorites(currentNode);
        }
        else
        {
            favoriteTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_remove, 0, 0, 0);
            favoriteTextView.setText(getString(R.string.remove_from_favorites));
            User.getCurrent().addToFavorites(currentNode);
        }

        getNodeDao().updateNode(currentNode);
    }

    /**
     * Builds the email from the user's address, or "" if there is none, and from the node's title,
     * falling back to its name when the title is empty.
     */
    private void sendMail()
    {
        String email;
        String title;

        email = User.getCurrent().getEmail();

        String filePath = getPDFLocation();

        if (TextUtils.isEmpty(email))
        {
            email = "";
        }

        if (TextUtils.isEmpty(currentNode.getTitle()))
        {
            title = currentNode.getName();
        }
        else
        {
            title = currentNode.getTitle();
        }

        Uri filePathUri = null;

        if (!TextUtils.isEmpty(filePath))
        {
            // A path with ".pdf" anywhere in it is attached as it is. Otherwise the file is
            // renamed with the suffix added, for example "/cache/abc" becomes "/cache/abc.pdf",
            // and the URI points at the new name.
            if (filePath.contains(".pdf"))
            {
                filePathUri = Uri.fromFile(new File(filePath));
            }
            else
            {
                File oldFile = new File(filePath);
                File newFile = new File(oldFile.getAbsolutePath() + ".pdf");
                oldFile.renameTo(newFile);
                filePathUri = Uri.fromFile(newFile);
            }
        }

        Utils.sendEmail(getActivity(), "application/pdf", email, title, "", filePathUri);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Read back in onCreateView to restore full-screen mode.
        outState.putBoolean("isFullScreen", isFullScreen);
    }

}
