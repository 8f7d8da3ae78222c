/*
 * Keeps two JSON files in the app's private storage up to date by downloading them on background
 * threads. Each check method looks for the file locally: if it exists, a new thread downloads it
 * again only when it was last modified more than a day ago; otherwise a thread downloads it at
 * once. Any earlier thread for the same file is interrupted first. downloadFile reads the whole
 * body into memory, then writeContentToLocalStorage stores it only if it parses as a JSON object
 * or array.
 */
package com.ixleria.sdk.scheduler

import android.content.Context
import com.ixleria.sdk.engine.EngineHandler
import com.ixleria.sdk.model.enum_.Domain
import com.ixleria.sdk.model.enum_.Platform
import com.ixleria.sdk.util.ErrorTracker
import com.ixleria.sdk.util.SdkLogger
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.net.URL
import java.util.Date
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FileDownloaderScheduler(
    private val context: Context
) {
    companion object {
        /**
         * The %s is replaced by FR_PLATFORM or WORLD_PLATFORM, giving that base followed by
         * /brandchoice/typeCarte-tree.json.
         */
        private const val UPDATE_URL = "%s/brandchoice/typeCarte-tree.json"
        private const val CHUNK_SIZE = 1

        /**
         * The filename for BIN range file.
         */
        const val BIN_RANGE_FILENAME = "BINRangeFile.json"

        /**
         * The filename for BIN options file.
         */
        const val BIN_OPTIONS_FILENAME = "binOptions.json"

        // Update BIN file if last update is older than this value (in days)
        private const val DAYS_TO_RETRY = 1

        /**
         * These bases are read each time a URL is built, so a change affects only later downloads.
         */
        internal var FR_PLATFORM = "https://static.files-eu.example/static/commons"
        internal var WORLD_PLATFORM = "https://static.files-latam.example/static/commons-br"

        internal var BIN_OPTIONS_URL = "https://static.files-latam.example/static/commons-br/brandchoice/"

        /**
         * Latest download thread per file, kept in the companion so all instances share it; each
         * check replaces it.
         */
        private var threadForBinOptionsFile: Thread? = null
        private var threadForBinRangeFile: Thread? = null
    }

    fun checkAndUpdateBinRangeFile(apiServerName: String) {
        SdkLogger.debug("checkAndUpdateBinRangeFile()")

        // For the "TEST" server name nothing is checked or downloaded.
        if ("TEST" == apiServerName) {
            return
        }

        SdkLogger.debug("verify if BinRangeFile exists")

        if (fileAlreadyExist(BIN_RANGE_FILENAME, context)) {
            SdkLogger.debug("BinRangeFile already exist...")
            // An interrupted thread stops at its next byte read and writes nothing, so a download
            // still in its read loop cannot overwrite the new one.
            interruptThread(threadForBinRangeFile)
            threadForBinRangeFile = thread {
                // The age check runs on the background thread, not the caller's.
                if (shouldUpdateFile(
                        context,
                        getBinRangeFileUpdateUrl(apiServerName), BIN_RANGE_FILENAME
                    )
                ) {
                    SdkLogger.debug("Updating BinRangeFile...")
                    downloadFile(getBinRangeFileUpdateUrl(apiServerName), BIN_RANGE_FILENAME)
                }
            }
        } else {
            interruptThread(threadForBinRangeFile)
            threadForBinRangeFile =
                thread { downloadFile(getBinRangeFileUpdateUrl(apiServerName), BIN_RANGE_FILENAME) }
        }
    }

    /**
     * Same flow as the BIN range check, but with one fixed URL and no server-name condition.
     */
    fun checkAndUpdateBinOptionsFile(
    ) {
        SdkLogger.debug("checkAndUpdateBinOptionsFile()")

        SdkLogger.debug("verify if BinOptionsFile exists")

        if (fileAlreadyExist(BIN_OPTIONS_FILENAME, context)) {
            SdkLogger.debug("BinOptionsFile already exists...")
            interruptThread(threadForBinOptionsFile)
            threadForBinOptionsFile = thread {
                if (shouldUpdateFile(
                        context,
                        getBinOptionsUpdateUrl(), BIN_OPTIONS_FILENAME
                    )
                ) {
                    SdkLogger.debug("Updating BinOptionsFile...")
                    downloadFile(getBinOptionsUpdateUrl(), BIN_OPTIONS_FILENAME)
                }
            }
        } else {
            interruptThread(threadForBinOptionsFile)
            threadForBinOptionsFile = thread { downloadFile(getBinOptionsUpdateUrl(), BIN_OPTIONS_FILENAME) }
        }
    }

    private fun downloadFile(downloadUrl: String, filename: String) {
        SdkLogger.debug("File has changed from $downloadUrl")
        // The flag is set before the download starts, whatever file is fetched and whether or not
        // it succeeds.
        EngineHandler.binRangeFileChanged = true
        try {
            SdkLogger.debug("Downloading $downloadUrl")
            val buffer = ByteArray(CHUNK_SIZE)

            URL(downloadUrl).openStream().use {
                // Initial capacity is 1,048,576 bytes; larger bodies make the buffer grow.
                val result = ByteArrayOutputStream(1048576)
                // CHUNK_SIZE is 1, so each read pulls a single byte; the bytes are decoded as UTF-8
                // once the download is complete, so multi-byte characters stay whole.
                while (it.read(buffer) != -1) {
                    // Interruption is only seen between reads, so a thread blocked inside read
                    // waits for data or an error first.
                    if (Thread.currentThread().isInterrupted) {
                        SdkLogger.debug("Download cancelled of $downloadUrl")
                        return
                    }
                    result.write(buffer)
                }
                SdkLogger.debug("Writing Downloaded File from $downloadUrl")
                BufferedReader(StringReader(result.toString(Charsets.UTF_8.name()))).use { br ->
                    val jsonContent = br.readText()
                    writeContentToLocalStorage(filename, jsonContent)
                    SdkLogger.debug("File Saved on file $filename from $downloadUrl")
                    return
                }
            }
        } catch (e: Exception) {
            SdkLogger.warning("File not saved from $downloadUrl")
        }
    }

    private fun interruptThread(thread: Thread?) {
        // Threads that are null or already flagged are skipped, so repeated checks do not
        // interrupt them again.
        if (thread != null && !thread.isInterrupted) {
            SdkLogger.debug("Cancelling previous download thread...")
            thread.interrupt()
            SdkLogger.debug("Thread cancelled")
        }
    }

    private fun getBinRangeFileUpdateUrl(apiServerName: String): String {
        return when(Domain.getPlatformUrlByAPIServerName(apiServerName)) {
            Platform.WORLD -> String.format(UPDATE_URL, WORLD_PLATFORM)
            Platform.FR -> String.format(UPDATE_URL, FR_PLATFORM)
        }
    }

    @Throws(IOException::class)
    internal fun writeContentToLocalStorage(filename: String, content: String) {
        if (isFileFormatValid(content)) {
            // MODE_PRIVATE replaces any existing content of the file, and toByteArray encodes the
            // string as UTF-8.
            context.openFileOutput(filename, Context.MODE_PRIVATE).use {
                it.write(content.toByteArray())
                SdkLogger.debug("write file $filename to local storage")
            }
        } else {
            // Invalid content is reported and not written, so the previous local file stays in
            // use.
            ErrorTracker.send(
                FileDownloaderScheduler::class.java,
                "File format is wrong",
                extraData = mapOf("filename" to filename)
            )
        }
    }

    private fun fileAlreadyExist(filename: String, context: Context): Boolean {
        // fileList can return null, which is treated as the file being absent.
        val fileList = context.fileList()
        val fileAlreadyExist = fileList != null && fileList.contains(filename)

        SdkLogger.debug("is $filename file already exist? $fileAlreadyExist")

        return fileAlreadyExist
    }

    /**
     * File.lastModified returns 0 for a missing file, so the difference then far exceeds the limit
     * and the result is true.
     */
    private fun shouldUpdateFile(context: Context, fileUrl: String, filename: String): Boolean {
        val file = File(context.filesDir, filename)
        val now = Date()
        //if file is older than 1 day then update file
        return (now.time - file.lastModified()) >
                // 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms; a file modified 25 hours ago gives
                // 90,000,000 ms and is updated.
                DAYS_TO_RETRY * 24 * 60 * 60 * 1000
    }

    /**
     * A JSON object is tried first; an array is accepted as the fallback, and only text that
     * parses as neither is rejected.
     */
    internal fun isFileFormatValid(fileContent: String): Boolean {
        try {
            JSONObject(fileContent)
        } catch (ex: JSONException) {
            // e.g. in case JSONArray is valid as well...
            try {
                JSONArray(fileContent)
            } catch (ex1: JSONException) {
                SdkLogger.debug("Invalid Bin File format")
                return false
            }
        }
        SdkLogger.debug("Valid Bin File format")
        return true
    }

    /**
     * The options filename is appended directly to BIN_OPTIONS_URL, which already ends with a
     * slash.
     */
    private fun getBinOptionsUpdateUrl() = "$BIN_OPTIONS_URL$BIN_OPTIONS_FILENAME"
}
