/*
 * Wraps the bridge's WebView in a pull-to-refresh layout when the activity is created, so swiping
 * down at the top of the page reloads the app. A reload loads the configured server URL, or
 * reloads the current page if none is set. A bridge listener hides the spinner once a page loads
 * or fails.
 */
package com.cyrafen.openrod;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupPullToRefresh();
    }

    private void setupPullToRefresh() {
        if (getBridge() == null || getBridge().getWebView() == null) {
            return;
        }

        WebView webView = getBridge().getWebView();
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent == null) {
            return;
        }

        // Saving the index and layout params before removal lets the wrapper take the WebView's
        // exact slot and sizing in the parent.
        int webViewIndex = parent.indexOfChild(webView);
        ViewGroup.LayoutParams webViewLayoutParams = webView.getLayoutParams();

        parent.removeView(webView);

        swipeRefreshLayout = new SwipeRefreshLayout(this) {
            @Override
            public boolean canChildScrollUp() {
                // A swipe starts a refresh only when the page is scrolled to its top; any positive
                // offset scrolls the content instead.
                return webView.getScrollY() > 0;
            }
        };

        swipeRefreshLayout.setLayoutParams(webViewLayoutParams);
        swipeRefreshLayout.addView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        swipeRefreshLayout.setColorSchemeColors(0xFFF3FF17);
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(0xFF2C2C2E);
        swipeRefreshLayout.setOnRefreshListener(this::reloadApp);

        parent.addView(swipeRefreshLayout, webViewIndex);

        // Every load outcome, success or error, ends the spinner so it cannot stay visible.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                stopRefreshing();
            }

            @Override
            public void onReceivedError(WebView webView) {
                stopRefreshing();
            }

            @Override
            public void onReceivedHttpError(WebView webView) {
                stopRefreshing();
            }
        });
    }

    private void reloadApp() {
        if (getBridge() == null || getBridge().getWebView() == null) {
            // With no WebView there is nothing to reload, so the spinner is cleared at once.
            stopRefreshing();
            return;
        }

        WebView webView = getBridge().getWebView();
        String serverUrl = getBridge().getConfig().getServerUrl();

        // A blank or whitespace-only URL counts as unset.
        if (serverUrl != null && !serverUrl.trim().isEmpty()) {
            webView.loadUrl(serverUrl);
        } else {
            webView.reload();
        }
    }

    private void stopRefreshing() {
        // Stays null when setup returned early.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
