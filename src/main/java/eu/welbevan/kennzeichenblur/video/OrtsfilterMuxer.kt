/*
 * Wraps another Muxer and passes tracks, samples and close straight through, dropping only
 * metadata entries that carry a location. Its Factory wraps every muxer the base factory creates
 * and forwards the capability queries unchanged, so plugging the factory in filters each output.
 */
package eu.welbevan.kennzeichenblur.video

import androidx.media3.common.Format
import androidx.media3.common.Metadata
import androidx.media3.container.MdtaMetadataEntry
import androidx.media3.container.Mp4LocationData
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Muxer
import java.nio.ByteBuffer

/** Reicht alles an den [basis]-Muxer weiter, nur keine Ortsangabe: das Video trägt dann keinen Aufnahmeort. */
class OrtsfilterMuxer(private val basis: Muxer) : Muxer {

    override fun addTrack(format: Format): Int = basis.addTrack(format)

    override fun writeSampleData(trackId: Int, data: ByteBuffer, bufferInfo: BufferInfo) =
        basis.writeSampleData(trackId, data, bufferInfo)

    override fun addMetadataEntry(metadataEntry: Metadata.Entry) {
        // An entry counts as a location if it is Mp4LocationData, or an mdta entry whose key
        // contains "location" in any letter case, for example
        // "com.apple.quicktime.location.ISO6709".
        val ort = metadataEntry is Mp4LocationData ||
            (metadataEntry is MdtaMetadataEntry && metadataEntry.key.contains("location", ignoreCase = true))
        if (!ort) basis.addMetadataEntry(metadataEntry)
    }

    override fun close() = basis.close()

    /** Legt um jeden Muxer aus [basis] einen Ortsfilter. */
    class Factory(private val basis: Muxer.Factory) : Muxer.Factory {
        override fun create(path: String): Muxer = OrtsfilterMuxer(basis.create(path))

        override fun getSupportedSampleMimeTypes(trackType: Int) = basis.getSupportedSampleMimeTypes(trackType)

        override fun supportsWritingNegativeTimestampsInEditList() = basis.supportsWritingNegativeTimestampsInEditList()
    }
}
