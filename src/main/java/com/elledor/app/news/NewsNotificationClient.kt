package com.elledor.app.news

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/** GET /api/news: top page when there is no cursor yet, otherwise pages by after_id. */
internal object NewsNotificationClient {
    /**
     * Without a cursor only the bare URL is requested, otherwise "?after_id=<cursor>" is appended.
     */
    private const val BASE_URL = "https://news-api.example/api/news"
    private const val PAGE_SIZE = 100
    private const val MAX_PAGES_PER_RUN = 20

    data class Item(
        val id: Long,
        val title: String,
        val body: String,
        val severity: String,
        val read: Boolean,
    )

    sealed interface Result {
        data class Success(val items: List<Item>, val cursor: Long) : Result

        data class Retry(val reason: String) : Result

        data object Unauthorized : Result
    }

    fun fetch(
        token: String,
        cursor: Long,
    ): Result {
        // A negative cursor means no cursor yet. The top page is fetched only to learn the server
        // cursor and no items are returned, so the first run shows no backlog.
        if (cursor < 0) {
            return when (val top = page(token, null)) {
                is PageResult.Success -> Result.Success(emptyList(), top.page.cursor.coerceAtLeast(0))
                PageResult.Unauthorized -> Result.Unauthorized
                is PageResult.Retry -> Result.Retry(top.reason)
            }
        }
        val collected = ArrayList<Item>()
        var max = cursor
        var after = cursor
        repeat(MAX_PAGES_PER_RUN) {
            val current =
                when (val result = page(token, after)) {
                    is PageResult.Success -> result.page
                    PageResult.Unauthorized -> return Result.Unauthorized
                    is PageResult.Retry -> return Result.Retry(result.reason)
                }
            // The returned cursor is the largest cursor reported by any page, not the last item
            // id.
            max = maxOf(max, current.cursor)
            // The server must return only ids strictly greater than after_id. Any older id rejects
            // the whole run instead of showing duplicates.
            if (current.items.any { item -> item.id <= after }) return Result.Retry("NEWS_CURSOR_PROTOCOL_ERROR")
            collected += current.items
            // A page shorter than PAGE_SIZE is the last one. A full page of 100 means more may
            // follow.
            if (current.items.size < PAGE_SIZE) return Result.Success(collected, max)
            val nextAfter = current.items.maxOfOrNull { it.id } ?: after
            // If the largest id does not move past after_id, another request would fetch the same
            // page again.
            if (nextAfter <= after) return Result.Retry("NEWS_CURSOR_STALLED")
            after = nextAfter
        }
        // After 20 full pages (2000 items) the run gives up, and everything collected is dropped
        // with the cursor unchanged.
        return Result.Retry("NEWS_PAGE_LIMIT")
    }

    private fun page(
        token: String,
        afterId: Long?,
    ): PageResult {
        val suffix = if (afterId == null) "" else "?after_id=$afterId"
        val connection = URL(BASE_URL + suffix).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "VPN-Freedom-Android")
            when (val code = connection.responseCode) {
                200 -> parsePage(connection.inputStream.bufferedReader().use { it.readText() })
                401, 403 -> PageResult.Unauthorized
                else -> PageResult.Retry("NEWS_HTTP_$code")
            }
        } catch (error: Exception) {
            // This also catches parse errors from parsePage, because it runs inside this try. The
            // exception class name becomes the retry reason.
            PageResult.Retry(error.javaClass.simpleName)
        } finally {
            connection.disconnect()
        }
    }

    private fun parsePage(body: String): PageResult {
        val json = JSONObject(body)
        val array = json.optJSONArray("items") ?: return PageResult.Retry("NEWS_BAD_PAYLOAD")
        val items =
            ArrayList<Item>(array.length()).apply {
                for (index in 0 until array.length()) {
                    val raw = array.optJSONObject(index) ?: return PageResult.Retry("NEWS_BAD_ITEM")
                    val id = raw.optLong("id", -1)
                    // A missing id defaults to -1, so absent, zero or negative ids reject the
                    // whole page.
                    if (id <= 0) return PageResult.Retry("NEWS_BAD_ID")
                    add(
                        Item(
                            id = id,
                            title = raw.optString("title", "VPN FREEDOM"),
                            body = raw.optString("body", ""),
                            severity = raw.optString("severity", "INFO").uppercase(Locale.ROOT),
                            read = raw.optBoolean("read", false),
                        ),
                    )
                }
            }
        // A missing or negative cursor becomes 0.
        return PageResult.Success(Page(items, json.optLong("cursor", 0).coerceAtLeast(0)))
    }

    private data class Page(
        val items: List<Item>,
        val cursor: Long,
    )

    private sealed interface PageResult {
        data class Success(val page: Page) : PageResult

        data class Retry(val reason: String) : PageResult

        data object Unauthorized : PageResult
    }
}
