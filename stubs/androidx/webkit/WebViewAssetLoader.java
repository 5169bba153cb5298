/*
 * Stand-in for androidx.webkit's WebViewAssetLoader, which no registry here serves. It holds only
 * the members that GameActivity calls, and serves https://appassets.androidplatform.net/PATH/...
 * from the app's packaged assets for each registered PATH.
 */
package androidx.webkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class WebViewAssetLoader {
    private static final String DOMAIN = "appassets.androidplatform.net";
    private final Map<String, AssetsPathHandler> handlers;

    private WebViewAssetLoader(Map<String, AssetsPathHandler> handlers) {
        this.handlers = handlers;
    }

    /**
     * Returns null for a request outside the domain or any registered path; a registered path
     * whose asset is missing gives a response whose data is null.
     */
    public WebResourceResponse shouldInterceptRequest(Uri url) {
        String path = url.getPath();
        if (!"https".equals(url.getScheme()) || !DOMAIN.equals(url.getAuthority()) || path == null) return null;
        for (Map.Entry<String, AssetsPathHandler> entry : handlers.entrySet()) {
            if (path.startsWith(entry.getKey())) {
                return entry.getValue().handle(path.substring(entry.getKey().length()));
            }
        }
        return null;
    }

    public static final class Builder {
        private final Map<String, AssetsPathHandler> handlers = new LinkedHashMap<>();

        public Builder addPathHandler(String path, AssetsPathHandler handler) {
            handlers.put(path, handler);
            return this;
        }

        public WebViewAssetLoader build() {
            return new WebViewAssetLoader(handlers);
        }
    }

    public static final class AssetsPathHandler {
        private final Context context;

        public AssetsPathHandler(Context context) {
            this.context = context;
        }

        WebResourceResponse handle(String path) {
            String type = URLConnection.guessContentTypeFromName(path);
            InputStream data;
            try {
                data = context.getAssets().open(path);
            } catch (IOException missing) {
                data = null;
            }
            return new WebResourceResponse(type == null ? "application/octet-stream" : type, null, data);
        }
    }
}
