/*
 * Gives a WebView a client that shows and hides the attached activity's progress bar around page
 * loads, forwards page start and finish to an optional OnLoadedListener, and shows a dialog on
 * load errors. attach() must run after the activity's layout containing the probar view is set,
 * and detach() clears the bar so later callbacks skip all UI work. On Android 4.1 with
 * accessibility enabled, links containing "$" open through an external ACTION_VIEW intent instead
 * of the WebView.
 */
package net.jalrilia.fahrplan3.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import de.selmerix.bahnlib.util.Box;

import net.jalrilia.fahrplan3.R;

public class CustomWebViewClient extends WebViewClient {
    private ProgressBar mProgressBar;
    /**
     * Holds an optional listener; the callbacks call it only when isFull() reports that one is
     * set.
     */
    private Box<OnLoadedListener> mOnLoadedListener = new Box<OnLoadedListener>();

    /**
     * Returning true stops the WebView from loading the URL because an external activity takes it.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        final String LEGACY_ANDROID_WV_CODE_HINT = "$";

        // this workaround is only applied on Android 4.1
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) { // Android 4.1

            AccessibilityManager accessibilityManager =
                    (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

            if (accessibilityManager.isEnabled()) {
                // does the link contain (potentially) executeable js code
                Uri uri = Uri.parse(url);
                // Any "$" anywhere in the URL is enough to trigger the external view.
                int indexOfCode = url.indexOf(LEGACY_ANDROID_WV_CODE_HINT);
                if (indexOfCode != -1) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    view.getContext().startActivity(intent);
                    return true;
                }
            }
        }

        // return false to indicate that the webview should handle it
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        // onLoad fires before the superclass call, at the start of each page load.
        if (mOnLoadedListener.isFull()) {
            mOnLoadedListener.getContent().onLoad(url);
        }

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }

        if (mOnLoadedListener.isFull()) {
            mOnLoadedListener.getContent().onLoaded(url);
        }

        super.onPageFinished(view, url);
    }

    /**
     * When detached the error is ignored entirely, including the superclass call, because the
     * dialog needs the progress bar's context.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
            AlertDialog dialog = new AlertDialog.Builder(mProgressBar.getContext())
                    .setTitle("Fehler beim Laden")
                    .setMessage("Bist Du sicher, dass du eine funktionierende Internetverbindung hast?")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.show();
            super.onReceivedError(view,errorCode,description,failingUrl);
        }
    }

    /**
     * Also hides the bar right away so it only appears once a page starts loading.
     */
    public void attach(Activity activity) {
        mProgressBar = activity.findViewById(R.id.probar);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Call when the activity goes away so the client keeps no reference to its views.
     */
    public void detach() {
        mProgressBar = null;
    }

    public OnLoadedListener getOnLoadedListener() {
        return mOnLoadedListener.getContent();
    }

    public void setOnLoadedListener(OnLoadedListener onLoadedListener) {
        this.mOnLoadedListener.setContent(onLoadedListener);
    }


    /**
     * onLoad is called when a page starts loading and onLoaded when it finishes, each with that
     * page's URL.
     */
    public interface OnLoadedListener {
        public void onLoad(String url);
        public void onLoaded(String url);
    }

}
