package ir.valvonix.tv.stubs

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Stand-in for the phone's video and audio decoders, which Robolectric has none of: an H.264 and
 * an AAC decoder registered with Robolectric's ShadowMediaCodecList/ShadowMediaCodec, so ExoPlayer
 * finds codecs for the stub server's MP4 and its position advances. Video frames come out blank
 * (nothing draws them); each AAC frame becomes 1024 samples of silence, so the audio clock keeps time.
 * (media3-test-utils-robolectric, which has ShadowMediaCodecConfig, is not on Maven Central.)
 */
object HostDecoders {
    fun install() {
        val avc = listOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh)
        add("OMX.google.h264.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, avc.map { level(it, CodecProfileLevel.AVCLevel62) }, intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
        add("OMX.google.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, listOf(level(CodecProfileLevel.AACObjectLC, 0)), intArrayOf())
    }

    private fun add(name: String, mime: String, levels: List<CodecProfileLevel>, colors: IntArray) {
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
            .setIsEncoder(false)
            .setProfileLevels(levels.toTypedArray())
            .apply { if (colors.isNotEmpty()) setColorFormats(colors) }
            .build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsSoftwareOnly(true).setCapabilities(capabilities).build())
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, Decoder(mime.startsWith("audio/"))))
    }

    private fun level(profile: Int, level: Int) = CodecProfileLevel().apply { this.profile = profile; this.level = level }

    private class Decoder(private val audio: Boolean) : ShadowMediaCodec.CodecConfig.Codec {
        private var channels = 2

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
            if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            val size = input.remaining()
            input.position(input.limit())
            val produced = if (audio) (if (size > 0) 1024 * 2 * channels else 0) else size
            output.put(ByteArray(minOf(produced, output.remaining())))
        }
    }

    private const val BUFFER_SIZE = 100_000
}
