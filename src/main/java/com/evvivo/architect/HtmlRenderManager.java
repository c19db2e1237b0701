/*
 * Manages web views that render HTML pages into bitmaps for native code. Each view is keyed by a
 * long render id and also looked up in the container by that id cast to int as its view id.
 * Creation, loading, script evaluation, colour changes, resizing and removal are posted to the UI
 * thread through the Activity, while hiding and showing only flip a volatile flag. Each
 * DrawableWebView draws itself into its own bitmap and hands it to native code through
 * HtmlDrawableInterface, and navigation and load events go back the same way.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class HtmlRenderManager {

    final Lock lock = new ReentrantLock();
    private final HtmlDrawableInterface drawableInterface;
    private final FrameLayout containerView;
    private final Context context;
    /**
     * Keyed by the full long id, while view lookups use the id cast to int, so two ids that agree
     * in their low 32 bits share one view id.
     */
    private final Map<Long, DrawableWebView> drawableViews = new ConcurrentHashMap<Long, DrawableWebView>();

    public HtmlRenderManager(final Context context, FrameLayout container, HtmlDrawableInterface jsInterface) {
        this.context = context;
        this.drawableInterface = jsInterface;
        this.containerView = container;
    }

    public void createRendererWithUri(final long renderId, final String url, final int renderWidth, final int renderHeight, String optionalColor) {
        final int color;
        // Colours arrive as #RRGGBBAA and are reordered into Android's #AARRGGBB; for example
        // #FF000080 becomes #80FF0000, which is red at about half alpha. A null string, or one of
        // seven characters or fewer such as #FF0000, gives transparent.
        if ( optionalColor != null && optionalColor.length() > 7 ) {
            color = Color.parseColor("#" + optionalColor.substring(optionalColor.length() - 2, optionalColor.length()) + optionalColor.substring(1, 7));
        } else {
            color = Color.TRANSPARENT;
        }

        ((Activity) this.context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A renderer already using this id is removed and destroyed first, so calling this
                // again replaces it, and the map entry is overwritten below.
                if ( HtmlRenderManager.this.containerView.findViewById((int) renderId) != null ) {
                    final DrawableWebView view = HtmlRenderManager.this.containerView.findViewById((int) renderId);
                    HtmlRenderManager.this.containerView.removeView(view);
                    view.destroy();
                }

                final DrawableWebView renderTarget = new DrawableWebView(HtmlRenderManager.this.context, renderId, HtmlRenderManager.this.drawableInterface, renderWidth, renderHeight);
                renderTarget.setId((int) renderId);
                final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(renderWidth, renderHeight);
                renderTarget.setLayoutParams(params);

                renderTarget.setBackgroundColor(color);

                renderTarget.loadUrl(url);
                HtmlRenderManager.this.containerView.addView(renderTarget);
                HtmlRenderManager.this.drawableViews.put(renderId, renderTarget);
            }
        });
    }

    public void createRendererWithHtml(final long renderId, final String html, final int renderWidth, final int renderHeight, String optionalColor, final String lastLoadedUrl) {
        final int color;
        if ( optionalColor != null && optionalColor.length() > 7 ) {
            // Same #RRGGBBAA to #AARRGGBB reordering as in createRendererWithUri.
            color = Color.parseColor("#" + optionalColor.substring(optionalColor.length() - 2, optionalColor.length()) + optionalColor.substring(1, 7));
        } else {
            color = Color.TRANSPARENT;
        }

        ((Activity) HtmlRenderManager.this.context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Unlike createRendererWithUri, an existing renderer for this id is kept, and only
                // its content is replaced, not its size or colour.
                if ( HtmlRenderManager.this.drawableViews.get(renderId) == null ) {
                    final DrawableWebView renderTarget = new DrawableWebView(HtmlRenderManager.this.context, renderId, HtmlRenderManager.this.drawableInterface, renderWidth, renderHeight);
                    renderTarget.setId((int) renderId);
                    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(renderWidth, renderHeight);
                    renderTarget.setLayoutParams(params);

                    renderTarget.setBackgroundColor(color);

                    HtmlRenderManager.this.containerView.addView(renderTarget);
                    HtmlRenderManager.this.drawableViews.put(renderId, renderTarget);
                }

                final String basePath;
                // Relative links resolve against the current page's directory when it is an http
                // or https URL, and against the app assets otherwise.
                if ( lastLoadedUrl != null && URLUtil.isNetworkUrl(lastLoadedUrl) && URLUtil.isValidUrl(lastLoadedUrl) ) {
                    /**
                     * substring(0, lastLoadedUrl.lastIndexOf("/") + 1) returns the complete base url without a potential last page
                     * "http://mybaseaddress/myFilePath/file.html" -> "http://mybaseaddress/myFilePath/"; a url without a path gets one
                     * "http://mybaseaddress" -> "http://mybaseaddress/"
                     */
                    final int path = lastLoadedUrl.indexOf('/', lastLoadedUrl.indexOf("//") + 2);
                    // path is the index of the first slash after the scheme's //, so -1 means the
                    // URL has no path and lastIndexOf would find only the scheme's slashes.
                    basePath = path < 0 ? lastLoadedUrl + "/" : lastLoadedUrl.substring(0, lastLoadedUrl.lastIndexOf("/") + 1);
                } else {
                    basePath = "file:///android_asset/";
                }

                // The entry exists here, since the branch above adds it when missing; the
                // overridden loadDataWithBaseURL also resets pageLoaded.
                HtmlRenderManager.this.drawableViews.get(renderId).loadDataWithBaseURL(basePath, html, "text/html", "UTF-8", null);
            }
        });
    }

    public void destroyRenderer(final long renderId) {
        // Posting to the UI thread needs an Activity, so with any other context this call does
        // nothing.
        if ( this.context != null && this.context instanceof Activity ) {
            ((Activity) this.context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if ( HtmlRenderManager.this.containerView.findViewById((int) renderId) != null ) {
                        final DrawableWebView view = HtmlRenderManager.this.containerView.findViewById((int) renderId);
                        HtmlRenderManager.this.containerView.removeView(view);
                        // The map entry goes as well, so updateTransformation and setHidden no
                        // longer find this view, and destroy then frees its bitmap.
                        HtmlRenderManager.this.drawableViews.remove(renderId);
                        view.destroy();
                    }
                }
            });
        }
    }

    public void evaluateJs(final long renderId, final String js) {
        if ( this.context != null && this.context instanceof Activity ) {
            ((Activity) this.context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if ( HtmlRenderManager.this.containerView.findViewById((int) renderId) != null ) {
                        final DrawableWebView view = HtmlRenderManager.this.containerView.findViewById((int) renderId);

                        // Runs the script inside the page by loading it as a javascript: URL.
                        view.loadUrl("javascript:" + js);
                    }
                }
            });
        }
    }

    public void setBackgroundColor(final long renderId, final String backgroundColor) {
        if ( this.context != null && this.context instanceof Activity ) {
            ((Activity) this.context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if ( HtmlRenderManager.this.containerView.findViewById((int) renderId) != null ) {
                        final DrawableWebView view = HtmlRenderManager.this.containerView.findViewById((int) renderId);

                        String optionalColor = backgroundColor;
                        // Same reordering as the create methods, but a string of seven characters
                        // or fewer, such as #FF0000, goes to Color.parseColor unchanged.
                        if ( backgroundColor.length() > 7 ) {
                            optionalColor = "#" + backgroundColor.substring(backgroundColor.length() - 2, backgroundColor.length()) + backgroundColor.substring(1, 7);
                        }
                        view.setBackgroundColor(Color.parseColor(optionalColor));

                        // The page is reloaded after the colour change, and invalidate asks for a
                        // fresh draw into the bitmap.
                        view.reload();
                        view.invalidate();
                    }
                }
            });
        }
    }

    public void updateTransformation(final long renderId, float[] rawMatrix) {
        // This reads the map off the UI thread, while the UI thread writes to it, which the
        // concurrent map allows.
        final DrawableWebView view = this.drawableViews.get(renderId);
        // Only a paused view is resumed and redrawn; postInvalidate is used because, unlike
        // invalidate, it may be called off the UI thread.
        if ( view != null && view.isPaused() ) {
            view.setPaused(false);
            view.postInvalidate();
        }
    }

    public void setHidden(final long renderId) {
        final DrawableWebView view = this.drawableViews.get(renderId);
        // A paused view still draws into its bitmap, but draw stops handing frames to native code.
        if ( view != null && !view.isPaused() ) {
            view.setPaused(true);
        }
    }

    public void setViewportSize(final long renderId, final int renderWidth, final int renderHeight) {
        if ( this.context != null && this.context instanceof Activity ) {
            ((Activity) this.context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Resizes through the layout params; the resulting layout calls onSizeChanged,
                    // which reallocates the bitmap to match.
                    if ( HtmlRenderManager.this.containerView.findViewById((int) renderId) != null ) {
                        final DrawableWebView view = HtmlRenderManager.this.containerView.findViewById((int) renderId);

                        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(renderWidth, renderHeight);
                        view.setLayoutParams(params);
                    }
                }
            });
        }
    }

    /**
     * A WebView that ignores the canvas it is given, draws into its own bitmap sized by
     * onSizeChanged, and passes that bitmap to native code unless paused.
     */
    static class DrawableWebView extends WebView {

        private final long renderId;
        private final HtmlDrawableInterface drawableInterface;
        private final int renderHeight;
        /**
         * Allocated only in onSizeChanged; draw uses bitmap and canvas without a null check, so it
         * depends on a size change having happened first.
         */
        private Bitmap bitmap = null;
        private Canvas canvas = null;
        /**
         * False while a page loads; until onPageFinished sets it, shouldOverrideUrlLoading lets
         * every navigation through without asking native code.
         */
        private boolean pageLoaded;
        /**
         * Volatile because setHidden and updateTransformation can write it away from the UI thread
         * while draw reads it on the UI thread.
         */
        private volatile boolean paused;

        public DrawableWebView(Context context, long id, HtmlDrawableInterface jsInterface, final int renderWidth, final int renderHeight) {
            super(context);
            this.setId((int) id);
            this.renderId = id;
            this.drawableInterface = jsInterface;
            this.renderHeight = renderHeight;
            this.paused = false;

            this.configureSettings();
        }

        @Override
        public void loadDataWithBaseURL(final String baseUrl, final String data, final String mimeType, final String encoding, final String historyUrl) {
            // Reset so that navigations during the new load go through without being sent to
            // native code.
            this.pageLoaded = false;
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }

        @Override
        public void loadUrl(final String url) {
            // Unlike loadDataWithBaseURL, this leaves pageLoaded as it is.
            super.loadUrl(url);
        }

        private void configureSettings() {
            this.getSettings().setJavaScriptEnabled(true);
            this.getSettings().setDomStorageEnabled(true);
            this.getSettings().setLoadWithOverviewMode(true);
            this.getSettings().setUseWideViewPort(true);

            this.setWebChromeClient(new WebChromeClient());
            this.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true cancels the load. After the first page, a load goes ahead
                    // only when native code approves the new location, and it is cancelled while
                    // the activity is finishing because the interface then returns false.
                    return DrawableWebView.this.pageLoaded && !DrawableWebView.this.drawableInterface.onDocumentLocationChange(DrawableWebView.this.getId(), url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Marks the page as loaded before telling native code, so navigations from
                    // here on go through onDocumentLocationChange.
                    pageLoaded = true;
                    DrawableWebView.this.drawableInterface.finishedLoading(renderId);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    DrawableWebView.this.drawableInterface.errorLoading(renderId, description);
                }
            });
        }

        @Override
        public void draw(Canvas canvas) {
            // Erasing first stops the previous frame from showing through the transparent parts of
            // the page.
            this.bitmap.eraseColor(Color.TRANSPARENT);
            // Draws into the private bitmap canvas rather than the one passed in; the renderHeight
            // given below fills the offsetY argument.
            super.draw(this.canvas);
            if ( !this.paused ) {
                this.drawableInterface.updateHtmlDrawableTexture(this.renderId, this.bitmap, this.renderHeight);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            // Reallocates only when the size has really changed, and recycles the old bitmap first
            // to free its pixels at once.
            if ( this.bitmap == null || this.bitmap.getWidth() != w || this.bitmap.getHeight() != h ) {
                if ( this.bitmap != null ) {
                    this.bitmap.recycle();
                }
                this.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                this.canvas = new Canvas(this.bitmap);
                // The filter clears anti-aliasing and sets dithering on every paint drawn into
                // this canvas.
                this.canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.DITHER_FLAG));
            }
            super.onSizeChanged(w, h, ow, oh);
        }

        public void setPaused(final boolean pause) {
            this.paused = pause;
        }

        public boolean isPaused() {
            return this.paused;
        }

        @Override
        public void destroy() {
            // Skips a bitmap that was never created or has already been recycled.
            if ( this.bitmap != null && !this.bitmap.isRecycled() ) {
                this.bitmap.recycle();
            }
            super.destroy();
        }
    }
}
