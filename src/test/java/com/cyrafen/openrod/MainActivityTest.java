/*
 * Robolectric tests for MainActivity's pull-to-refresh wrapper around the Capacitor bridge
 * WebView. The `LoadedWebView` shadow makes every WebView report a finished load, `start` builds
 * the activity with an injected config, and `pull` fires a refresh on a loaded page. The tests
 * check where the wrapper sits in the layout, what a pull loads or reloads, and that page events
 * stop the spinner.
 */
package com.cyrafen.openrod;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.*;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.getcapacitor.CapConfig;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.LoadedWebView.class)
public class MainActivityTest {

    /** Host part: a loaded page reports progress 100. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            // Every shadowed WebView reports 100 whatever was loaded, so the code under test
            // always sees a completed page.
            return 100;
        }
    }

    private static WebView start(CapConfig config) {
        PackageInfo webViewPackage = new PackageInfo(); // host part: the WebView package
        webViewPackage.versionName = "120.0";
        // Registered before the activity is built, so code that queries the WebView package during
        // setup finds one.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // This must precede `setup()`, which runs `onCreate` and so reads `config`.
        ReflectionHelpers.setField(controller.get(), "config", config); // null: the app's own
        return controller.setup().get().getBridge().getWebView();
    }

    private static ShadowWebView pull(String serverUrl) {
        WebView webView = start(new CapConfig.Builder(RuntimeEnvironment.getApplication()).setServerUrl(serverUrl).create());
        webView.loadUrl("about:blank");
        // The WebView's parent is the `SwipeRefreshLayout`; its stored listener is invoked
        // directly instead of simulating a swipe gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(webView.getParent(), "mListener").onRefresh();
        return shadowOf(webView);
    }

    @Test
    public void startWrapsWebViewInItsSlot() {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) start(null).getParent();
        // Index 0 means the wrapper is the first child of the `CoordinatorLayout`, and -1 is
        // `MATCH_PARENT`.
        assertEquals(0, ((CoordinatorLayout) layout.getParent()).indexOfChild(layout));
        assertEquals(-1, ((CoordinatorLayout.LayoutParams) layout.getLayoutParams()).height);
    }

    @Test
    public void pullAtTopLoadsServerUrlElseReloads() {
        ShadowWebView server = pull("http://localhost:8100/");
        assertEquals("http://localhost:8100/", server.getLastLoadedUrl());
        assertEquals(0, server.getReloadInvocations());
        // A null or whitespace-only server URL falls back to one `reload()` instead of a load.
        assertEquals(1, pull(null).getReloadInvocations());
        assertEquals(1, pull("  ").getReloadInvocations());
        WebView webView = start(null);
        // Any positive scroll offset lets the child scroll up, which keeps a pull from starting a
        // refresh.
        webView.setScrollY(5);
        assertTrue(((SwipeRefreshLayout) webView.getParent()).canChildScrollUp());
        webView.setScrollY(0);
        assertFalse(((SwipeRefreshLayout) webView.getParent()).canChildScrollUp());
    }

    @Test
    public void loadAndErrorsClearSpinner() {
        WebView webView = start(null);
        SwipeRefreshLayout layout = (SwipeRefreshLayout) webView.getParent();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Every method on this proxy returns `false`, so boolean queries such as `isForMainFrame`
        // answer `false`.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> false);
        for (Runnable event : new Runnable[] {() -> client.onPageFinished(webView, null),
                () -> client.onReceivedError(webView, request, null),
                () -> client.onReceivedHttpError(webView, request, null)}) {
            // Refreshing is switched on before each event, so each event must clear it by itself.
            layout.setRefreshing(true);
            event.run();
            assertFalse(layout.isRefreshing());
        }
    }
}
