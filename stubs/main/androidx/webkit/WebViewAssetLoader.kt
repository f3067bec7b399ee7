/*
 * Stand-in for androidx.webkit's WebViewAssetLoader, which the registries here do not serve.
 * Own code written from this app's calls: only the members MainActivity uses.
 */
package androidx.webkit

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.IOException

/** Answers https://<domain><prefix><path> from a [PathHandler]; any other URL gets null. */
class WebViewAssetLoader private constructor(
    private val domain: String,
    private val handlers: List<Pair<String, PathHandler>>,
) {
    fun interface PathHandler {
        fun handle(path: String): WebResourceResponse?
    }

    /** Serves the app's assets; the content type follows the file name. */
    class AssetsPathHandler(private val context: Context) : PathHandler {
        override fun handle(path: String): WebResourceResponse? = try {
            WebResourceResponse(mimeType(path), "UTF-8", context.assets.open(path))
        } catch (_: IOException) {
            null
        }
    }

    class Builder {
        private var domain = "appassets.androidplatform.net"
        private val handlers = mutableListOf<Pair<String, PathHandler>>()

        fun setDomain(domain: String): Builder = apply { this.domain = domain }

        fun addPathHandler(prefix: String, handler: PathHandler): Builder = apply { handlers += prefix to handler }

        fun build(): WebViewAssetLoader = WebViewAssetLoader(domain, handlers.toList())
    }

    fun shouldInterceptRequest(url: Uri): WebResourceResponse? {
        if (url.scheme != "https" || url.host != domain) return null
        val path = url.path ?: return null
        val (prefix, handler) = handlers.firstOrNull { path.startsWith(it.first) } ?: return null
        return handler.handle(path.removePrefix(prefix))
    }

    private companion object {
        fun mimeType(path: String): String = when (path.substringAfterLast('.', "").lowercase()) {
            "html", "htm" -> "text/html"
            "js" -> "text/javascript"
            "css" -> "text/css"
            "json" -> "application/json"
            "png" -> "image/png"
            "svg" -> "image/svg+xml"
            "txt" -> "text/plain"
            else -> "application/octet-stream"
        }
    }
}
