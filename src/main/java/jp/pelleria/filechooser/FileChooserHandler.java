package jp.pelleria.filechooser;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * Opens the chooser for the page's file input. The callback gets the picked files, or null.
 */
public interface FileChooserHandler {

    boolean onShowFileChooser(Intent intent, ValueCallback<Uri[]> resultMsg);
}
