/*
 * Wraps a playback name as a suspending writer that streams that playback into a caller-supplied
 * OutputStream.
 */
package vn.syreno.nvr.routes

import java.io.OutputStream

import vn.syreno.nvr.services.PlaybackStreamer

internal class CloudRoutingPlaybackStreamWriter(private val name: String) : suspend (OutputStream) -> Unit {
    override suspend fun invoke(outputStream: OutputStream) {
        // Passes the name and stream unchanged to PlaybackStreamer.pipeTo; this class itself
        // neither flushes nor closes the stream.
        PlaybackStreamer.pipeTo(name, outputStream)
    }
}
