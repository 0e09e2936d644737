/*
 * Robolectric tests of AudioDuplexEngine: microphone PCM to the callback, the clip's WAV file and
 * playback of the server's talk audio. ShadowAudioRecord's source stands in for the microphone.
 */
package com.torverel.app

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class AudioDuplexEngineTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mic = ConcurrentLinkedQueue<ByteArray>()
    private val sent = ByteArrayOutputStream()
    private val rates = mutableSetOf<Int>()
    private val engine = AudioDuplexEngine(app) { rate, pcm, len ->
        synchronized(sent) { rates.add(rate); sent.write(pcm, 0, len) }
    }

    init {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                val chunk = mic.poll() ?: return 0
                System.arraycopy(chunk, 0, data, offset, chunk.size)
                return chunk.size
            }
        })
    }

    @After
    fun tearDown() = engine.stop()

    private fun speak(vararg values: Int): ByteArray {
        val all = ByteArrayOutputStream()
        for (v in values) ByteArray(320) { (v + it).toByte() }.also { mic.add(it); all.write(it) }
        return all.toByteArray()
    }

    private fun waitFor(check: () -> Boolean) {
        val until = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < until) Thread.sleep(5)
    }

    private fun sentBytes() = synchronized(sent) { sent.toByteArray() }

    @Test
    fun streamsMicrophonePcmOnlyWhileOn() {
        engine.start()
        engine.setStreamToRemote(true)
        val spoken = speak(1, 2, 3)
        waitFor { sentBytes().size == spoken.size }
        assertArrayEquals(spoken, sentBytes())
        assertEquals(setOf(16_000), rates)

        engine.setStreamToRemote(false)
        speak(4, 5)
        waitFor { mic.isEmpty() }
        Thread.sleep(50)
        assertEquals(spoken.size, sentBytes().size)
    }

    @Test
    fun writesWavWithMatchingHeaderAndSamples() {
        assertNull(engine.stopWavRecording())
        val file = File(app.cacheDir, "clip.wav")
        assertNull(engine.startWavRecording(file))
        engine.start()
        assertEquals(file, engine.startWavRecording(file))
        val spoken = speak(7, 9)
        waitFor { file.length() == 44L + spoken.size }
        assertEquals(file, engine.stopWavRecording())

        val bytes = file.readBytes()
        val header = ByteBuffer.wrap(bytes, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4))
        assertEquals(bytes.size - 8, header.getInt(4))
        assertEquals("WAVEfmt ", String(bytes, 8, 8))
        assertEquals(1, header.getShort(22).toInt())
        assertEquals(16_000, header.getInt(24))
        assertEquals(16, header.getShort(34).toInt())
        assertEquals("data", String(bytes, 36, 4))
        assertEquals(spoken.size, header.getInt(40))
        assertArrayEquals(spoken, bytes.copyOfRange(44, bytes.size))
        assertNull(engine.stopWavRecording())
    }

    @Test
    fun playsIncomingTalkPcm() {
        val played = ByteArrayOutputStream()
        val playedRates = mutableListOf<Int>()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, format ->
            played.write(data)
            playedRates.add(format.sampleRate)
        }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            val message = ByteArray(105) { it.toByte() }
            engine.playIncomingPcm(8000, message, 5, 100)
            engine.playIncomingPcm(16000, message, 5, 100)
            assertArrayEquals(message.copyOfRange(5, 105) + message.copyOfRange(5, 105), played.toByteArray())
            assertEquals(listOf(8000, 16000), playedRates)
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }
}
