/*
 * Exposes readText to page script and returns a JSON string whose "status" is ok, empty, image,
 * file or unavailable. readText looks only at the first clip item. It takes plain text first, then
 * HTML unless StringsKt.isBlank rejects it, then coerced text, and only when the item has no URI. The
 * collected MIME types, the text and the URI flag go to Companion.describeClipboard, which picks
 * the status. A null manager, a SecurityException or any other Throwable becomes an "unavailable"
 * result with an error message instead of an exception thrown into script.
 */
package io.brasarix.desktop;

import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class AndroidClipboardJsBridge {
    public final Context context;
    public final ClipboardManager clipboardManager;

    public AndroidClipboardJsBridge(Context context, ClipboardManager clipboardManager) {
        this.context = context;
        this.clipboardManager = clipboardManager;
    }

    @JavascriptInterface
    public final String readText() throws JSONException {
        // With no clipboard manager, this returns before touching the clipboard.
        if (this.clipboardManager == null) {
            return Companion.unavailableResult("Clipboard service unavailable");
        }

        try {
            // Three cases each report "empty": no primary clip, a null clip, and a clip with zero
            // items.
            if (!this.clipboardManager.hasPrimaryClip()) {
                return Companion.statusResult("empty");
            }

            ClipData clip = this.clipboardManager.getPrimaryClip();
            if (clip == null) {
                return Companion.statusResult("empty");
            }
            if (clip.getItemCount() == 0) {
                return Companion.statusResult("empty");
            }

            ClipDescription description = clip.getDescription();
            List mimeTypes = CollectionsKt.createListBuilder(10);
            // A missing description leaves the type list empty, and the result then depends only
            // on the text and the URI flag.
            if (description != null) {
                for (int i = 0; i < description.getMimeTypeCount(); i++) {
                    mimeTypes.add(description.getMimeType(i));
                }
            }
            mimeTypes = CollectionsKt.build(mimeTypes);
            // Only item 0 is read; any further items in a multi-item clip are ignored.
            ClipData.Item item = clip.getItemAt(0);

            String text = item.getText() != null ? item.getText().toString() : null;
            if (text == null) {
                String htmlText = item.getHtmlText();
                if (htmlText == null || StringsKt.isBlank(htmlText)) {
                    htmlText = null;
                }
                text = htmlText;
                if (text == null) {
                    text = null;
                    // Coercion runs only for items without a URI, so URI-backed content is not
                    // read as text here; such an item reaches describeClipboard with null text and
                    // hasUri true.
                    if (item.getUri() == null) {
                        CharSequence coerced = item.coerceToText(this.context);
                        if (coerced != null) {
                            text = coerced.toString();
                        }
                    }
                }
            }

            return Companion.describeClipboard(mimeTypes, text, item.getUri() != null);
        } catch (SecurityException exception) {
            Log.w("BrasarixMobile", "AndroidClipboardJsBridge.readText denied: " + exception.getMessage());
            return Companion.unavailableResult("Android denied clipboard access");
        } catch (Throwable exception) {
            Log.w("BrasarixMobile", "AndroidClipboardJsBridge.readText failed: " + exception.getMessage());
            String message = exception.getMessage();
            // An exception with no message is named by its class, for example "Clipboard read
            // failed: NullPointerException".
            if (message == null) {
                message = exception.getClass().getSimpleName();
            }
            return Companion.unavailableResult("Clipboard read failed: " + message);
        }
    }

    public static final class Companion {
        public static final String unavailableResult(String error) throws JSONException {
            return new JSONObject()
                    .put("status", "unavailable")
                    .put("error", error)
                    .toString();
        }

        public static String describeClipboard(List mimeTypes, String text, boolean hasUri) throws JSONException {
            // Any non-empty text wins outright, whatever MIME types the clip declares.
            if (text != null && !text.isEmpty()) {
                return new JSONObject()
                        .put("status", "ok")
                        .put("text", text)
                        .toString();
            }

            List normalizedMimeTypes = new ArrayList(CollectionsKt.collectionSizeOrDefault(mimeTypes, 10));
            ListIterator iterator = mimeTypes.listIterator(0);
            while (iterator.hasNext()) {
                // Each type is passed through StringsKt.trim and lowercased with Locale.ROOT, so the
                // matches below don't depend on case or on the device locale.
                normalizedMimeTypes.add(StringsKt.trim((CharSequence) (String) iterator.next()).toString().toLowerCase(Locale.ROOT));
            }

            Iterator normalizedIterator = normalizedMimeTypes.iterator();
            while (normalizedIterator.hasNext()) {
                String mimeType = (String) normalizedIterator.next();
                // Image types are checked first, so a URI-backed image reports "image" rather than
                // "file".
                if (StringsKt.startsWith(mimeType, "image/", false)) {
                    return statusResult("image");
                }
            }

            if (hasUri) {
                return statusResult("file");
            }

            // Without a URI, an application, video or audio type still counts as a file; anything
            // else, such as text types with empty text, reports "empty".
            normalizedIterator = normalizedMimeTypes.iterator();
            while (normalizedIterator.hasNext()) {
                String mimeType = (String) normalizedIterator.next();
                if (StringsKt.startsWith(mimeType, "application/", false)
                        || StringsKt.startsWith(mimeType, "video/", false)
                        || StringsKt.startsWith(mimeType, "audio/", false)) {
                    return statusResult("file");
                }
            }

            return statusResult("empty");
        }

        public static String statusResult(String status) throws JSONException {
            return new JSONObject().put("status", status).toString();
        }
    }
}
