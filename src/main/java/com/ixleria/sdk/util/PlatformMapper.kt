/*
 * Resolves an API endpoint URL for a form token by matching the platform prefix that DNAGenerator
 * extracts from the token against a table parsed from embedded Base64-encoded JSON. The
 * companion's init block decodes and parses that table into mapper once. After that, getPlatform
 * only reads it: it scans the "items" array in order and returns the "api" string from the
 * "endpoint" of the first item whose "prefix" equals the extracted one. If parsing fails, mapper
 * stays an empty JSONObject, and every lookup then answers null.
 */
package com.ixleria.sdk.util

import android.util.Base64
import com.ixleria.sdk.manager.dna.DNAGenerator
import org.json.JSONArray
import org.json.JSONObject
import kotlin.text.Charsets

/**
 * Utility class responsible for mapping platform prefixes extracted from form tokens
 * to their corresponding API endpoints.
 *
 * This mapping is based on a static JSON structure embedded as a base64-encoded string.
 * The class loads the prefix-to-API mapping once, at class initialization, and provides
 * a method to resolve a platform API endpoint from a given form token.
 */
class PlatformMapper {

    internal companion object {
        /**
         * Starts as an empty object rather than null, so a failed parse still leaves a usable
         * value; getPlatform treats length zero as "no table loaded".
         */
        private var mapper = JSONObject()

        /**
         * Runs once, when the companion object is initialized, so each later getPlatform call
         * reads the same parsed table without decoding it again.
         */
        init {
            // The lookup expects a JSON object with an "items" array; each entry holds a string
            // "prefix" and an "endpoint" object with a string "api".
            val encodedData =
                "ewogICJpdGVtcyI6IFsKICB7CiAgICAicHJlZml4IjogIjAwIiwKICAgICJlbmRwb2ludCI6IHsKICAgICAgImFwaSI6ICJodHRwczovL3BheXplbi1pbnRlMDEubHlyYS1sYWJzLmZyIgogICAgfQogIH0sCiAgewogICAgInByZWZpeCI6ICIwMSIsCiAgICAiZW5kcG9pbnQiOiB7CiAgICAgICJhcGkiOiAiaHR0cHM6Ly9hcGkucGF5emVuLmV1IgogICAgfQogIH0sCiAgewogICAgInByZWZpeCI6ICIwMiIsCiAgICAiZW5kcG9pbnQiOiB7CiAgICAgICJhcGkiOiAiaHR0cHM6Ly9hcGkucGF5emVuLmV1IgogICAgfQogIH0sCiAgewogICAgInByZWZpeCI6ICIwMyIsCiAgICAiZW5kcG9pbnQiOiB7CiAgICAgICJhcGkiOiAiaHR0cHM6Ly9wYXl6ZW4ucHZmLmx5cmEtbmV0d29yay5jb20iCiAgICB9CiAgfSwKICB7CiAgICAicHJlZml4IjogIjA0IiwKICAgICJlbmRwb2ludCI6IHsKICAgICAgImFwaSI6ICJodHRwczovL2FwaS5wYXl6ZW4ubGF0IgogICAgfQogIH0sCiAgewogICAgInByZWZpeCI6ICIwNSIsCiAgICAiZW5kcG9pbnQiOiB7CiAgICAgICJhcGkiOiAiaHR0cHM6Ly9hcGkucGF5emVuLmxhdCIKICAgIH0KICB9LAogIHsKICAgICJwcmVmaXgiOiAiMDYiLAogICAgImVuZHBvaW50IjogewogICAgICAiYXBpIjogImh0dHBzOi8vYXBpLXNvZ2Vjb21tZXJjZS5zb2NpZXRlZ2VuZXJhbGUuZXUiCiAgICB9CiAgfSwKICB7CiAgICAicHJlZml4IjogIjA3IiwKICAgICJlbmRwb2ludCI6IHsKICAgICAgImFwaSI6ICJodHRwczovL2FwaS1zb2dlY29tbWVyY2Uuc29jaWV0ZWdlbmVyYWxlLmV1IgogICAgfQogIH0sCiAgewogICAgInByZWZpeCI6ICIwOCIsCiAgICAiZW5kcG9pbnQiOiB7CiAgICAgICJhcGkiOiAiaHR0cHM6Ly9hcGkucGF5emVuLmNvbS5iciIKICAgIH0KICB9LAogIHsKICAgICJwcmVmaXgiOiAiMDkiLAogICAgImVuZHBvaW50IjogewogICAgICAiYXBpIjogImh0dHBzOi8vYXBpLnBheXplbi5jb20uYnIiCiAgICB9CiAgfSwKICB7CiAgICAicHJlZml4IjogIjEwIiwKICAgICJlbmRwb2ludCI6IHsKICAgICAgImFwaSI6ICJodHRwczovL2FwaS5seXJhLmNvbSIKICAgIH0KICB9LAogIHsKICAgICJwcmVmaXgiOiAiMTEiLAogICAgImVuZHBvaW50IjogewogICAgICAiYXBpIjogImh0dHBzOi8vYXBpLmx5cmEuY29tIgogICAgfQogIH0sCiAgewogICAgInByZWZpeCI6ICIxMiIsCiAgICAiZW5kcG9pbnQiOiB7CiAgICAgICJhcGkiOiAiaHR0cHM6Ly9lY29tbS5maXJzdGRhdGFjb3JwLmNvbS5iciIKICAgIH0KICB9LAogIHsKICAgICJwcmVmaXgiOiAiMTMiLAogICAgImVuZHBvaW50IjogewogICAgICAiYXBpIjogImh0dHBzOi8vZWNvbW0uZmlyc3RkYXRhY29ycC5jb20uYnIiCiAgICB9CiAgfSwKICB7CiAgICAicHJlZml4IjogIjE0IiwKICAgICJlbmRwb2ludCI6IHsKICAgICAgImFwaSI6ICJodHRwczovL2FwaS1jbGljYW5kcGF5Lmdyb3VwZWNkbi5mciIKICAgIH0KICB9LAogIHsKICAgICJwcmVmaXgiOiAiMTUiLAogICAgImVuZHBvaW50IjogewogICAgICAiYXBpIjogImh0dHBzOi8vYXBpLWNsaWNhbmRwYXkuZ3JvdXBlY2RuLmZyIgogICAgfQogIH0sCiAgewogICAgInByZWZpeCI6ICIxNiIsCiAgICAiZW5kcG9pbnQiOiB7CiAgICAgICJhcGkiOiAiaHR0cHM6Ly9lLXBhaWVtZW50LXNlY3VyaXRlLWJpY2kuY29tIgogICAgfQogIH0sCiAgewogICAgInByZWZpeCI6ICIxNyIsCiAgICAiZW5kcG9pbnQiOiB7CiAgICAgICJhcGkiOiAiaHR0cHM6Ly9lLXBhaWVtZW50LXNlY3VyaXRlLWJpY2kuY29tIgogICAgfQogIH0sCiAgewogICAgInByZWZpeCI6ICIyMiIsCiAgICAiZW5kcG9pbnQiOiB7CiAgICAgICJhcGkiOiAiaHR0cHM6Ly9hcGkuY29icm9pbm1lZGlhdG8udGVjaCIKICAgIH0KICB9LAogIHsKICAgICJwcmVmaXgiOiAiMjMiLAogICAgImVuZHBvaW50IjogewogICAgICAiYXBpIjogImh0dHBzOi8vYXBpLmNvYnJvaW5tZWRpYXRvLnRlY2giCiAgICB9CiAgfSwKICB7CiAgICAicHJlZml4IjogIjI0IiwKICAgICJlbmRwb2ludCI6IHsKICAgICAgImFwaSI6ICJodHRwczovL2FwaS5zeXN0ZW1wYXkuZnIiCiAgICB9CiAgfSwKICB7CiAgICAicHJlZml4IjogIjI1IiwKICAgICJlbmRwb2ludCI6IHsKICAgICAgImFwaSI6ICJodHRwczovL2FwaS5zeXN0ZW1wYXkuZnIiCiAgICB9CiAgfSwKICB7CiAgICAicHJlZml4IjogIjI2IiwKICAgICJlbmRwb2ludCI6IHsKICAgICAgImFwaSI6ICJodHRwczovL2FwaS5taWN1ZW50YXdlYi5wZSIKICAgIH0KICB9LAogIHsKICAgICJwcmVmaXgiOiAiMjciLAogICAgImVuZHBvaW50IjogewogICAgICAiYXBpIjogImh0dHBzOi8vYXBpLm1pY3VlbnRhd2ViLnBlIgogICAgfQogIH0sCiAgewogICAgInByZWZpeCI6ICIyOCIsCiAgICAiZW5kcG9pbnQiOiB7CiAgICAgICJhcGkiOiAiaHR0cHM6Ly9zZWN1cmUucGF5emVuLmNvLmluIgogICAgfQogIH0sCiAgewogICAgInByZWZpeCI6ICIyOSIsCiAgICAiZW5kcG9pbnQiOiB7CiAgICAgICJhcGkiOiAiaHR0cHM6Ly9zZWN1cmUucGF5emVuLmNvLmluIgogICAgfQogIH0sCiAgewogICAgInByZWZpeCI6ICIzMCIsCiAgICAiZW5kcG9pbnQiOiB7CiAgICAgICJhcGkiOiAiaHR0cHM6Ly9hcGkuaW4ubHlyYS5jb20iCiAgICB9CiAgfSwKICB7CiAgICAicHJlZml4IjogIjMxIiwKICAgICJlbmRwb2ludCI6IHsKICAgICAgImFwaSI6ICJodHRwczovL2FwaS5pbi5seXJhLmNvbSIKICAgIH0KICB9LAogIHsKICAgICJwcmVmaXgiOiAiMzIiLAogICAgImVuZHBvaW50IjogewogICAgICAiYXBpIjogImh0dHBzOi8vZXBheW5jLm5jIgogICAgfQogIH0sCiAgewogICAgInByZWZpeCI6ICIzMyIsCiAgICAiZW5kcG9pbnQiOiB7CiAgICAgICJhcGkiOiAiaHR0cHM6Ly9lcGF5bmMubmMiCiAgICB9CiAgfSwKICB7CiAgICAicHJlZml4IjogIjM0IiwKICAgICJlbmRwb2ludCI6IHsKICAgICAgImFwaSI6ICJodHRwczovL2FwaS5zY2VsbGl1c3BhaWVtZW50LmxhYmFucXVlcG9zdGFsZS5mciIKICAgIH0KICB9LAogIHsKICAgICJwcmVmaXgiOiAiMzUiLAogICAgImVuZHBvaW50IjogewogICAgICAiYXBpIjogImh0dHBzOi8vYXBpLnNjZWxsaXVzcGFpZW1lbnQubGFiYW5xdWVwb3N0YWxlLmZyIgogICAgfQogIH0sCiAgewogICAgInByZWZpeCI6ICIzNiIsCiAgICAiZW5kcG9pbnQiOiB7CiAgICAgICJhcGkiOiAiaHR0cHM6Ly9hcGkucGF5dHkuY29tIgogICAgfQogIH0sCiAgewogICAgInByZWZpeCI6ICIzNyIsCiAgICAiZW5kcG9pbnQiOiB7CiAgICAgICJhcGkiOiAiaHR0cHM6Ly9hcGkucGF5dHkuY29tIgogICAgfQogIH0sCiAgewogICAgInByZWZpeCI6ICIzOCIsCiAgICAiZW5kcG9pbnQiOiB7CiAgICAgICJhcGkiOiAiaHR0cHM6Ly9hcGkuc2VjdXJlLm9zYi5wZiIKICAgIH0KICB9LAogIHsKICAgICJwcmVmaXgiOiAiZjUiLAogICAgImVuZHBvaW50IjogewogICAgICAiYXBpIjogImh0dHBzOi8vYnJhc2lsLWludGUwMS5seXJhLWxhYnMuZnIiCiAgICB9CiAgfSwKICB7CiAgICAicHJlZml4IjogImY2IiwKICAgICJlbmRwb2ludCI6IHsKICAgICAgImFwaSI6ICJodHRwczovL2JyYXNpbC1pbnRlMDIubHlyYS1sYWJzLmZyIgogICAgfQogIH0sCiAgewogICAgInByZWZpeCI6ICJmNyIsCiAgICAiZW5kcG9pbnQiOiB7CiAgICAgICJhcGkiOiAiaHR0cHM6Ly9icmFzaWwtaW50ZTAzLmx5cmEtbGFicy5mciIKICAgIH0KICB9LAogIHsKICAgICJwcmVmaXgiOiAiZjgiLAogICAgImVuZHBvaW50IjogewogICAgICAiYXBpIjogImh0dHBzOi8vcGF5emVuLWludGUwMy5seXJhLWxhYnMuZnIiCiAgICB9CiAgfSwKICB7CiAgICAicHJlZml4IjogImY5IiwKICAgICJlbmRwb2ludCI6IHsKICAgICAgImFwaSI6ICJodHRwczovL3BheXplbi1xMDkubHlyYS1sYWJzLmZyIgogICAgfQogIH0sCiAgewogICAgInByZWZpeCI6ICJmYSIsCiAgICAiZW5kcG9pbnQiOiB7CiAgICAgICJhcGkiOiAiaHR0cHM6Ly9wYXl6ZW4taW50ZTAyLmx5cmEtbGFicy5mciIKICAgIH0KICB9LAogIHsKICAgICJwcmVmaXgiOiAiZmMiLAogICAgImVuZHBvaW50IjogewogICAgICAiYXBpIjogImh0dHBzOi8vbHBzLXEwNS5seXJhLWxhYnMuZnIiCiAgICB9CiAgfSwKICB7CiAgICAicHJlZml4IjogImZkIiwKICAgICJlbmRwb2ludCI6IHsKICAgICAgImFwaSI6ICJodHRwczovL3BheXplbi1xMTQubHlyYS1sYWJzLmZyIgogICAgfQogIH0sCiAgewogICAgInByZWZpeCI6ICJmZSIsCiAgICAiZW5kcG9pbnQiOiB7CiAgICAgICJhcGkiOiAiaHR0cHM6Ly9wYXl6ZW4udmFkLXF1YWxpZi0wMS5zZGstbW9iaWxlLmZyYW5jZS5kZXYubHlyYS1jbG91ZC5uZXQiCiAgICB9CiAgfQogIF0KfQo="
            val decodedBytes = Base64.decode(encodedData, Base64.DEFAULT)
            // The try covers only the byte-to-string conversion and the JSON parsing; a failure
            // there keeps the empty mapper assigned above.
            try {
                val decodedStr = String(decodedBytes, Charsets.UTF_8)
                mapper = JSONObject(decodedStr)
            } catch (ex: Exception) {
                // The error is logged as a warning and not rethrown, so companion initialization
                // still completes and lookups simply return null.
                SdkLogger.warning(javaClass.name, throwable = ex)
            }
        }

        /**
         * Returns the platform API endpoint associated with the platform prefix extracted from the given form token.
         *
         * @param formToken The raw form token or session access token.
         * @return The corresponding API platform endpoint if found, or null otherwise.
         */
        internal fun getPlatform(formToken: String): String? {
            // Returns null before touching the table whenever no prefix can be extracted from the
            // token.
            val prefix = DNAGenerator.extractPlatformID(formToken) ?: return null

            // An empty mapper means the embedded table failed to parse, so there is nothing to
            // search.
            if (mapper.length() == 0) {
                return null
            }

            val items = mapper["items"] as JSONArray
            // Linear scan in array order, so if two items share a prefix, the earlier one wins; a
            // token whose prefix matches no item falls through to the final null.
            for (i in 0 until items.length()) {
                // apply is inline, so the return inside this block exits getPlatform directly with
                // the matched endpoint, not just the lambda.
                items.getJSONObject(i).apply {
                    // optString yields an empty string for an item without "prefix", so such an
                    // item never matches a non-empty extracted prefix. The comparison is exact and
                    // case-sensitive: an extracted "AB" does not match an item prefix "ab".
                    if (optString("prefix") == prefix) {
                        // A matching item without an "endpoint" object makes getJSONObject throw.
                        // A present endpoint lacking "api" yields an empty string rather than
                        // null, so callers can receive "" for a matched prefix.
                        return getJSONObject("endpoint").optString("api")
                    }
                }
            }

            // Reached only when every item was checked and none had the extracted prefix.
            return null
        }

    }
}
