/*
 * Drives a PrintDocumentAdapter through start, layout, write and finish so that every page is
 * rendered into a file, then reports the outcome through Done. write starts the adapter and
 * requests a layout. When layout succeeds it recreates the output file, opens it and asks the
 * adapter to write all pages. Each way out of layout or write goes through finish, which ends the
 * adapter before calling the callback. Writing paths also close the descriptor first.
 */
package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;

/**
 * Renders every page of a document through Android's
 * {@link PrintDocumentAdapter} pipeline into a PDF file on-device.
 */
public final class PdfWriter {
    /**
     * Static helper only; no instances.
     */
    private PdfWriter() {
    }

    /**
     * ok is true only when writing finished and the output file has content. error is null on that
     * path and holds a message or "cancelled" otherwise.
     */
    public interface Done {
        void done(boolean ok, String error);
    }

    /**
     * A missing parent directory for out makes getParentFile return null. The resulting exception
     * is caught below and reported as a failure, with no write attempted.
     */
    public static void write(final PrintDocumentAdapter adapter, final PrintAttributes attrs,
                             final File out, final Done cb) {
        // One signal is shared by layout and write. Nothing here ever cancels it.
        final CancellationSignal cancel = new CancellationSignal();
        adapter.onStart();
        // Previous attributes are passed as null, and the trailing null is the extras bundle.
        adapter.onLayout(null, attrs, cancel, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final ParcelFileDescriptor fd;
                try {
                    // The file is recreated from scratch. Results of mkdirs and createNewFile are
                    // ignored, so any real problem shows up when the file is opened.
                    if (out.exists()) out.delete();
                    //noinspection ResultOfMethodCallIgnored
                    out.getParentFile().mkdirs();
                    //noinspection ResultOfMethodCallIgnored
                    out.createNewFile();
                    fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE
                            | ParcelFileDescriptor.MODE_TRUNCATE);
                } catch (Exception e) {
                    // The descriptor was never opened on this path, so there is nothing to close
                    // before finishing.
                    finish(adapter, cb, false, String.valueOf(e));
                    return;
                }
                try {
                    adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, cancel,
                            new PrintDocumentAdapter.WriteResultCallback() {
                                @Override
                                public void onWriteFinished(PageRange[] pages) {
                                    close(fd);
                                    // A write that reports success but leaves a zero-length file
                                    // still yields ok=false, with a null error.
                                    finish(adapter, cb, out.length() > 0, null);
                                }

                                @Override
                                public void onWriteFailed(CharSequence error) {
                                    close(fd);
                                    finish(adapter, cb, false, String.valueOf(error));
                                }

                                @Override
                                public void onWriteCancelled() {
                                    close(fd);
                                    finish(adapter, cb, false, "cancelled");
                                }
                            });
                } catch (Throwable t) {
                    // Covers onWrite throwing synchronously instead of calling back, so the
                    // descriptor is still released.
                    close(fd);
                    finish(adapter, cb, false, String.valueOf(t));
                }
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                finish(adapter, cb, false, String.valueOf(error));
            }

            @Override
            public void onLayoutCancelled() {
                finish(adapter, cb, false, "cancelled");
            }
        }, null);
    }

    /**
     * Close errors are swallowed so the following finish call always runs.
     */
    private static void close(ParcelFileDescriptor fd) {
        try {
            fd.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * onFinish runs before the callback, and its failure is ignored, so cb.done is still reached.
     */
    private static void finish(PrintDocumentAdapter adapter, Done cb, boolean ok, String err) {
        try {
            adapter.onFinish();
        } catch (Exception ignored) {
        }
        cb.done(ok, err);
    }
}
