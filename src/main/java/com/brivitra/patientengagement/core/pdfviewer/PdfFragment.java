/*
 * Downloads a PDF from an http(s) or content URI into a uniquely named temporary file on a
 * background thread. It renders each page to a bitmap as wide as the screen, then posts back to
 * the main thread to show the bitmaps as stacked images. A failure in download or render shows the
 * error view instead. The file is kept in _file only on success, and share sends it through a
 * FileProvider URI.
 */
package com.brivitra.patientengagement.core.pdfviewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Shows a PDF document (from a web or content URL), page by page, with a button to share it when
 * sharing is allowed.
 */
public class PdfFragment extends Fragment {
    private static final String KEY_URI = "PdfFragment.KEY_URI";
    private static final String KEY_TITLE = "PdfFragment.KEY_TITLE";
    private static final String KEY_ALLOW_SHARE = "PdfFragment.KEY_ALLOW_SHARE";

    private View _loading;
    private View _error;
    private View _share;
    private LinearLayout _pages;
    private File _file;

    public static PdfFragment newInstance(Uri uri, String title, boolean allowShare) {
        PdfFragment fragment = new PdfFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_URI, uri);
        args.putString(KEY_TITLE, title);
        args.putBoolean(KEY_ALLOW_SHARE, allowShare);
        fragment.setArguments(args);
        return fragment;
    }

    public static PdfFragment newInstance(Context context, String url, String title, boolean allowShare) {
        // The context is not read; the URL string is only parsed into a Uri.
        return newInstance(Uri.parse(url), title, allowShare);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_core_pdf_fragment, container, false);
        _loading = view.findViewById(R.id.wp_core_pdf_loading);
        _error = view.findViewById(R.id.wp_core_pdf_error);
        _pages = view.findViewById(R.id.wp_core_pdf_pages);
        _share = view.findViewById(R.id.wp_core_pdf_share);
        _share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        // The activity title is set only when a title argument was given.
        if (getActivity() != null && requireArguments().getString(KEY_TITLE) != null) {
            getActivity().setTitle(requireArguments().getString(KEY_TITLE));
        }
        // Loading starts each time the view is created, so a recreated view downloads and renders
        // the document again.
        load();
        return view;
    }

    private void load() {
        // The application context is captured because the task may outlive this fragment. Width is
        // read here on the main thread, so every page renders at the screen width in pixels.
        final Context context = requireContext().getApplicationContext();
        final Uri uri = requireArguments().getParcelable(KEY_URI);
        final int width = getResources().getDisplayMetrics().widthPixels;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each load creates a new single-thread executor. Download runs before render because
        // render reads the file that download wrote.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(FileUtil.getDirectory(context, FileUtil.FileType.MYCHART_EXTERNAL_TEMPORARY), "document-" + UUID.randomUUID() + ".pdf");
                List<Bitmap> pages = null;
                try {
                    download(context, uri, file);
                    pages = render(file, width);
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
                final List<Bitmap> rendered = pages;
                final File loaded = file;
                // Views may only be changed on the main thread, so the result is posted there.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        show(loaded, rendered);
                    }
                });
            }
        });
    }

    private static void download(Context context, Uri uri, File file) throws IOException {
        String scheme = uri.getScheme();
        HttpURLConnection connection = null;
        InputStream in;
        // The scheme check ignores case. Any other scheme, such as content, goes through the
        // content resolver.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            // Only status 200 counts as success. Any other status fails the load with the code in
            // the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            in = connection.getInputStream();
        } else {
            in = context.getContentResolver().openInputStream(uri);
        }
        // Try-with-resources closes the input and the file output even when copying fails, and the
        // finally block then disconnects any HTTP connection.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, and until then the loop copies up to 8192 bytes at
            // a time.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static List<Bitmap> render(File file, int width) throws IOException {
        List<Bitmap> bitmaps = new ArrayList<>();
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // Each page is closed before the next one opens, as PdfRenderer allows only one
                // open page at a time.
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // The height keeps the page's aspect ratio at the given width, using integer
                    // division. For example, width 1080 and a 612 by 792 page give 1080*792/612 =
                    // 1397. Math.max guards against a zero page width and a zero height.
                    int height = width * page.getHeight() / Math.max(1, page.getWidth());
                    Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, height), Bitmap.Config.ARGB_8888);
                    // White is painted first so that areas the page leaves unpainted are not
                    // transparent.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    bitmaps.add(bitmap);
                }
            }
        }
        return bitmaps;
    }

    private void show(File file, List<Bitmap> pages) {
        // If the view is gone by the time the task ends, nothing is shown and the bitmaps are
        // dropped.
        if (getView() == null) {
            return;
        }
        _loading.setVisibility(View.GONE);
        if (pages == null) {
            _error.setVisibility(View.VISIBLE);
            return;
        }
        // The file is kept only on success, so share does nothing after a failed load.
        _file = file;
        for (Bitmap page : pages) {
            ImageView image = new ImageView(getContext());
            image.setAdjustViewBounds(true);
            image.setImageBitmap(page);
            _pages.addView(image);
        }
        // Share appears only after a successful load, and only when the allow-share argument was
        // true.
        _share.setVisibility(requireArguments().getBoolean(KEY_ALLOW_SHARE) ? View.VISIBLE : View.GONE);
    }

    private void share() {
        if (_file == null) {
            return;
        }
        // The URI comes from FileProvider under the app's authority, and the read-permission flag
        // lets the chosen app open the file.
        Uri uri = FileProvider.getUriForFile(requireContext(), FileUtil.getMyChartAuthority(requireContext()), _file);
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, null));
    }
}
