/*
 * Shows a PDF with MuPDF inside the fragment layout, with an optional bottom bar of page counter,
 * seek bar and previous and next buttons. newInstance stores the path, panel mode and listener
 * before the view exists; onCreateView then calls addPdf, which resolves the path through getFile
 * to a local file, or starts a DownloadFileTask that calls addPdf again with the downloaded path.
 * Once a local file is known, addPdf opens a MuPDFCore, builds the reader view and wires the seek
 * bar, buttons and reader to the same 0-based page index, reporting 1-based page numbers to
 * OnPDFListener. extractText copies the text of the displayed page and passes it to the listener.
 */
package dk.daltario.dialognet.ui.pdf;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import dk.daltario.dialognet.R;
import dk.daltario.stp.pdf.FilePicker;
import dk.daltario.stp.pdf.MuPDFCore;
import dk.daltario.stp.pdf.MuPDFPageAdapter;
import dk.daltario.stp.pdf.MuPDFReaderView;
import dk.daltario.stp.pdf.MuPDFView;

import java.io.File;

public class PDFFragment extends Fragment {

    public static final String TAG = PDFFragment.class.getSimpleName();

    /**
     * Control panel modes; setControlPanels accepts only 1 to 3, so any other value keeps the
     * current mode, NO_PANEL by default.
     */
    public static final int NO_PANEL = 0;
    public static final int PAGE_PANEL = 1;
    public static final int SLIDE_PANEL = 2;
    public static final int BOTH_PANELS = 3;

    private String filePath;
    private MuPDFCore pdfCore;
    private MuPDFReaderView pdfView;
    private RelativeLayout rootLayout;

    /**
     * Page numbers passed to onPageSelected are 1-based; onTextCaptured gets an empty string when
     * nothing could be copied.
     */
    public interface OnPDFListener {
        void onTextCaptured(String text);
        void onPageSelected(int page);
        void onTapPdfScreen();
    }

    private int currentControls = NO_PANEL;
    private OnPDFListener listener;
    /**
     * Empty by default, so a fragment built without a path shows only its empty layout.
     */
    private String path = "";
    
    public static PDFFragment newInstance(String path) {
        return newInstance(path, NO_PANEL, null);
    }

    public static PDFFragment newInstance(String path, int controlls) {
        return newInstance(path, controlls, null);
    }

    /**
     * The setters run before the fragment is attached; the stored path is only used once
     * onCreateView calls addPdf.
     */
    public static PDFFragment newInstance(String path, int controlls, PDFFragment.OnPDFListener listener) {
        PDFFragment fragment = new PDFFragment();
        fragment.setControlPanels(controlls);
        fragment.setPDFPath(path);
        fragment.setListener(listener);
        return fragment;
    }
    
    public void setListener(OnPDFListener listener) {
        this.listener = listener;
    }

    public PDFFragment() {
        // Required empty public constructor
    }

    /**
     * For example 5 or 0 leaves currentControls unchanged rather than resetting it.
     */
    public void setControlPanels(int controlls) {
        if (controlls > 0 && controlls < 4)
            this.currentControls = controlls;
    }

    public void setPDFPath(String path) {
        this.path = path;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_pdf_module, null);
        // rootLayout must be set before addPdf, since the progress bar helpers look the bar up
        // inside it.
        rootLayout = (RelativeLayout)root.findViewById(R.id.root_pdf_layout);
        try {
            // Errors while opening the document are logged so the inflated layout is still
            // returned.
            addPdf(path);
        } catch (Exception e) {
            Log.e(TAG, "Exception inside PDF fragment: " + e.toString());
        }
        return root;
    }

    void addPdf(String path) {

        if (path == null || path.isEmpty()) {
            return;
        }

        // The bar brackets only the synchronous getFile lookup; a download it starts runs after
        // the bar is hidden again.
        PDFUtils.showProgressBar(rootLayout);
        // filePath stays null while a download is pending.
        filePath = getFile(path);
        PDFUtils.hideProgressBar(rootLayout);

        // File is being downloaded; addPdf is called again when it is done
        if (filePath == null) {
            return;
        }

        try {

            pdfCore = (MuPDFCore)getActivity().getLastNonConfigurationInstance();
            // Uri.decode turns percent escapes back into characters, so a path given with %20
            // opens the file whose name has a space.
            pdfCore = new MuPDFCore(getActivity(), Uri.decode(filePath));
        } catch(Exception e) {
            Log.e(TAG, "Can't initialize muPdf reader.");
        }

        LayoutInflater inflater = (LayoutInflater)getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View pdfControls = inflater.inflate(R.layout.view_pdf_controls_layout, null);
        RelativeLayout.LayoutParams pdfControlsParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pdfControlsParams.topMargin = 10;
        pdfControlsParams.bottomMargin = 10;
        pdfControlsParams.rightMargin = 10;
        pdfControlsParams.leftMargin = 10;
        pdfControlsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        pdfControls.setLayoutParams(pdfControlsParams);
        pdfControls.setVisibility(View.VISIBLE);

        final TextView pdfPageCounter = (TextView)pdfControls.findViewById(R.id.pageCounter);
        // The counter starts at 1 of the page count, and the listener is told page 1 before any
        // navigation.
        pdfPageCounter.setText("1/" + pdfCore.countPages());
        if (listener != null) { listener.onPageSelected(1); }
        View pdfFlipPanel = pdfControls.findViewById(R.id.pdfNavPanel);

        pdfView = new MuPDFReaderView(getActivity()) {


            @Override
            protected void onTapMainDocArea() {
                if (listener != null) {
                    listener.onTapPdfScreen();
                }
            }

            @Override
            protected void onMoveToChild(int index) {
                // index is the 0-based index of the page now shown. The seek bar gets index, and the
                // counter and listener get index + 1.
                SeekBar seekBar = (SeekBar)pdfControls.findViewById(R.id.pdfSeekBar);
                seekBar.setProgress(index);
                pdfPageCounter.setText((index + 1) + "/" + pdfCore.countPages());
                if (listener != null) {
                    listener.onPageSelected(index + 1);
                }
            }
        };
        // The adapter renders pages from pdfCore; the file picker hook does nothing.
        pdfView.setAdapter(new MuPDFPageAdapter(getActivity(), new FilePicker.FilePickerSupport(){

            @Override
            public void performPickFor(FilePicker picker) {
                //nothing interesting
            }
        }, pdfCore));
        final SeekBar pdfSeekBar = (SeekBar)pdfControls.findViewById(R.id.pdfSeekBar);
        // Seek bar progress equals the 0-based page index: a 10-page document gives a range of 0
        // to 9.
        pdfSeekBar.setMax(pdfCore.countPages() - 1);
        pdfSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags move the reader; setProgress from the buttons and from
                // onMoveToChild reports fromUser false, so those calls do not loop back.
                if (fromUser) {
                    pdfView.setDisplayedViewIndex(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        final ImageButton nextBtn = (ImageButton)pdfControls.findViewById(R.id.pdfNextBtn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int current = pdfView.getDisplayedViewIndex();
                final int total = pdfCore.countPages();
                // With 10 pages, current 9 is the last index and the click does nothing.
                if (current < (total - 1)) {
                    pdfView.setDisplayedViewIndex(current + 1);
                    // The seek bar is moved alongside the reader so both show the same index.
                    pdfSeekBar.setProgress(current + 1);
                }
            }
        });
        final ImageButton prevBtn = (ImageButton)pdfControls.findViewById(R.id.pdfPrevBtn);
        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int current = pdfView.getDisplayedViewIndex();
                // Index 0 is the first page, so a click there does nothing.
                if (current > 0) {
                    pdfView.setDisplayedViewIndex(current - 1);
                    pdfSeekBar.setProgress(current - 1);
                }
            }
        });

        // The reader is added before the controls, so the controls draw on top of it at the
        // bottom.
        rootLayout.addView(pdfView);
        if (currentControls > 0 || currentControls < 4) {
            rootLayout.addView(pdfControls);
        }
    }

    /**
     * The name comes from the "id" query parameter or else the last path segment; an address's
     * segment without ".pdf" gets it, as DownloadFileTask names the download (the local path it
     * hands back already names the file). If a file of that
     * name is in storage, this returns its absolute path. Otherwise it starts a download and
     * returns null, and addPdf runs again when the download ends. A failed lookup also falls
     * through to the download. An empty path returns null and does nothing.
     */
    public String getFile(String path) {
        String newFileName;
        String oldFileName = "";
        String fullPath = null;
        boolean samePdf = true;

        try {
            newFileName = Uri.parse(path).getQueryParameter("id");

            if (newFileName == null) {
                newFileName = Uri.parse(path).getLastPathSegment();
                if (Uri.parse(path).getScheme() != null && !TextUtils.isEmpty(newFileName) && !newFileName.contains(".pdf")) {
                    newFileName += ".pdf";
                }
            }

            File file = new File(PDFUtils.getFullPath(newFileName, getActivity()));
            if (file.exists()) {
                oldFileName = file.getName();
            }
            // getFullPath keeps only the last name component, so when newFileName has no directory
            // part and the file exists the names match; for example manual.pdf found in storage
            // gives samePdf true.
            samePdf = newFileName.equals(oldFileName);
        } catch (Exception e) {
        }

        if (samePdf && !oldFileName.isEmpty()) {
            File file = new File(PDFUtils.getFullPath(oldFileName, getActivity()));
            fullPath = file.getAbsolutePath();
        } else if (!path.isEmpty()) {
            new DownloadFileTask(path, this).execute();
        }
        return fullPath;
    }

    /**
     * Null until addPdf has opened a local file.
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * Selects the whole area of the displayed page, waits 100 ms on a Handler bound to the calling
     * thread's Looper, then copies the selection through the system clipboard and reads it back.
     * pdfView must exist, so addPdf must already have opened a file.
     */
    public void extractText() {

        final MuPDFView muPdfView = (MuPDFView)pdfView.getDisplayedView();
        muPdfView.selectText(0, 0, pdfView.getWidth(), pdfView.getHeight());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String text = "";
                boolean copied = muPdfView.copySelection();
                if (copied) {
                    ClipboardManager clipboard =
                            (ClipboardManager)PDFFragment.this.getActivity().
                                    getSystemService(Context.CLIPBOARD_SERVICE);
                    // Only text on the clipboard is read; otherwise the listener gets an empty
                    // string.
                    if (clipboard.hasText()) {
                        text = clipboard.getText().toString();
                    }
                }
                // The selection is cleared whether or not copying worked.
                muPdfView.deselectText();
                if (listener != null) { listener.onTextCaptured(text); }
            }
        }, 100);
    }

}
