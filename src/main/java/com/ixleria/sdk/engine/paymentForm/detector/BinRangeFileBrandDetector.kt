package com.ixleria.sdk.engine.paymentForm.detector

import android.content.Context
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.ixleria.sdk.engine.EngineHandler
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.BrandEnum
import com.ixleria.sdk.util.ErrorTracker
import io.sentry.SentryLevel
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.InputStreamReader
import java.io.Reader

/**
 * Detects brands by walking a digit tree from a JSON file; results are kept only if the supported
 * brand list contains them, with a fallback to the file's first brand.
 */
class BinRangeFileBrandDetector(val context: Context,private val dnaBrandList: List<Brand>) :
    BrandDetector {

    private var values: MutableMap<String, String> = mutableMapOf()

    init {
        // If we don't have values or the bin range file has changed
        if (values.isEmpty() || EngineHandler.binRangeFileChanged) {
            // The "values" object maps numeric type codes to brand names separated by "|"; it is
            // read once per instance.
            initValues(getReaderByFieldname(JsonReader(getBinRangeFileReader(context)), "values"))
            EngineHandler.binRangeFileChanged = false // Reset flag
        }
    }

    /**
     * Moves the reader forward to the value of the given top-level field and returns it there; if
     * the field is absent the reader is returned after the last member.
     */
    fun getReaderByFieldname(reader: JsonReader, fieldName : String): JsonReader {
        var name: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            val token = reader.peek()
            if (token == JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
            }
            if (token == JsonToken.NAME) {
                name = reader.nextName()
            }
            if (fieldName == name) {
                return reader
            }
            reader.skipValue()
        }
        return reader
    }

    override fun detect(panNumber: String): List<Brand> {
        // The "ranges" tree is re-read from the start of the file on each call, and the reader is
        // closed once the search ends.
        val foundCardTypeValue = JsonReader(getBinRangeFileReader(context)).use { findCardTypeValue(removeSpaces(panNumber), getReaderByFieldname(it, "ranges"), 0) }
        var brandName: String?
        try {
            brandName =
                if (foundCardTypeValue > 0)
                    // A code missing from values makes the cast fail on null, which the catch
                    // below reports and turns into the default brand.
                    values[foundCardTypeValue.toString()] as String
                else BrandEnum.DEFAULT.name
        } catch (e: Exception) {
            ErrorTracker.send(
                BinRangeFileBrandDetector::class.java,
                "Found card type in BIN range file is not valid: $foundCardTypeValue",
                SentryLevel.WARNING,
                mapOf("values" to values.toString()),
                null
            )
            brandName = BrandEnum.DEFAULT.name
        }
        val brands = ArrayList<Brand>()
        // For example "VISA|CB" gives two candidate brands, tested in file order.
        val brandEnums = brandName!!.split("|")

        // For each brand found in binRangeFile, if dnaBrandList contains that brand, we add it to a list
        // of brands that will be return by the function
        for (brandEnum in brandEnums) {
            val brand = Brand(brandEnum)
            if (dnaBrandList.contains(brand)) {
                brands.add(brand)
            }
        }
        // if brands list is still empty, none of the brands received by the binRangeFile
        // are supported by dnaBrandList; in that case, we return the first brand of the file
        if(brands.isEmpty()){
            // Not empty even when nothing is supported, because split always returns at least one
            // element.
            return listOf(Brand(brandEnums.first()))
        }
        return brands
    }

    /**
     * Descends one PAN digit per level; a "t" key at the current level holds the type code for the
     * prefix matched so far, so the longest prefix that reaches a "t" wins, whatever the key order.
     * A level that finds no longer match is read to its end and gives its own "t", or -1.
     */
    private fun findCardTypeValue(
        panNumber: String,
        reader: JsonReader,
        currentIndex: Int
    ): Int {
        // An empty PAN, or an index past its end, ends the search with -1.
        if (panNumber.isNotEmpty() && currentIndex <= panNumber.length) {
            var name: String? = ""
            var typeCode = -1
            reader.beginObject()
            while (reader.hasNext()) {
                val token = reader.peek()
                if (token == JsonToken.BEGIN_OBJECT) {
                    reader.skipValue()
                }
                if (token == JsonToken.NAME) {
                    name = reader.nextName()
                }

                if ("t" == name) {
                    reader.peek()
                    typeCode = reader.nextInt()
                    continue
                } else if (currentIndex < panNumber.length) {
                    if (panNumber[currentIndex].toString() == name) {
                        // Only a nested object is followed; a matching key with a plain value is
                        // skipped and the scan goes on.
                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                            val longerMatch = findCardTypeValue(panNumber, reader, currentIndex + 1)
                            if (longerMatch > 0) return longerMatch
                            continue
                        }
                        reader.skipValue()
                        continue
                    }
                }
                reader.skipValue()
            }
            reader.endObject()
            return typeCode
        } else {
            return -1
        }
    }

    private fun initValues(reader: JsonReader) {
        reader.beginObject()

        while (reader.hasNext()) {
            val token = reader.peek()
            if (token == JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
            }
            var attr: String = ""
            if (token == JsonToken.NAME) {
                attr = reader.nextName()
            }
            // Each member is stored as a string keyed by its name.
            values[attr] = reader.nextString()
        }
        reader.close()
    }

    /**
     * The copy in internal storage, when present, takes precedence over the bundled asset of the
     * same name.
     */
    private fun getBinRangeFileReader(context: Context): BufferedReader {
        var bufferedReader: BufferedReader

        // If the file is present in internal storage, we use it
        try {
            val inputStreamReader = InputStreamReader(context.openFileInput("BINRangeFile.json"))
            bufferedReader = BufferedReader(inputStreamReader)
        }
        // Else, we use the file bundled in the assets
        catch (e: FileNotFoundException) {
            bufferedReader = context.assets.open("BINRangeFile.json").bufferedReader()
        }
        return bufferedReader
    }
}
