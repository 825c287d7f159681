/*
 * Gives a video decoder a Surface to render into and turns each frame it releases into an upright
 * ARGB bitmap. Construction builds an offscreen EGL pbuffer in display size, an external OES
 * texture and a shader program, and wraps the texture in a SurfaceTexture. That texture's
 * frame-available callback arrives on a private HandlerThread and releases a semaphore.
 * naechstesBild waits on that semaphore, latches the frame, draws it through the SurfaceTexture's
 * transform and reads the pbuffer back. Construction, naechstesBild and close must share one
 * thread, since the EGL context is made current there.
 */
package eu.welbevan.kennzeichenblur.video

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * Ausgabefläche für den Decoder: [ziel] ist eine SurfaceTexture auf einer OES-Textur im eigenen
 * EGL-Kontext (Pbuffer in Anzeigegröße). [naechstesBild] zeichnet das zuletzt freigegebene Bild
 * mit der Transformationsmatrix der SurfaceTexture aufrecht und liest es als Bitmap aus.
 *
 * Anlegen, [naechstesBild] und [close] laufen auf demselben Thread (dort ist der Kontext aktuell);
 * nur die Meldung „neues Bild" kommt auf einem eigenen HandlerThread an.
 */
class GlFrameLeser(
    private val anzeigeBreite: Int,
    private val anzeigeHoehe: Int,
    breite: Int,
    hoehe: Int,
) : Closeable {

    /**
     * The frame-available listener runs on this thread's looper, so the thread blocked in
     * naechstesBild never has to deliver its own wake-up.
     */
    private val meldungen = HandlerThread("GlFrameLeser").apply { start() }
    /**
     * Counts frames announced but not yet latched; it starts at zero, so the first naechstesBild
     * waits for the decoder's first frame.
     */
    private val neuesBild = Semaphore(0)
    /**
     * Refilled each frame by getTransformMatrix, a 4×4 matrix in GL's column-major layout that
     * maps unit texture coordinates onto the valid, correctly oriented part of the decoder buffer.
     */
    private val matrix = FloatArray(16)
    /**
     * Holds one RGBA frame at display size, 4 bytes per pixel, so 1920×1080 needs 8,294,400 bytes.
     * It is direct and in native order because glReadPixels writes into it natively, and it is
     * reused for every frame.
     */
    private val pixel = ByteBuffer.allocateDirect(anzeigeBreite * anzeigeHoehe * 4).order(ByteOrder.nativeOrder())

    private val anzeige: EGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private val kontext: EGLContext
    private val pbuffer: EGLSurface
    private val textur: Int
    private val programm: Int
    private val oberflaeche: SurfaceTexture

    /** Surface, in die der Decoder rendert. */
    val ziel: Surface

    init {
        val version = IntArray(2)
        // eglInitialize writes the major version into slot 0 and the minor version into slot 1.
        check(EGL14.eglInitialize(anzeige, version, 0, version, 1)) { "EGL nicht verfügbar" }
        val konfigurationen = arrayOfNulls<EGLConfig>(1)
        val anzahl = IntArray(1)
        // Asks for 8 bits per RGBA channel, ES 2 rendering and pbuffer support; the readback into
        // ARGB_8888 relies on these 8-bit channels.
        val wunsch = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE,
        )
        // Only one config is requested; a zero count means nothing matched, even if the call
        // itself succeeded.
        check(EGL14.eglChooseConfig(anzeige, wunsch, 0, konfigurationen, 0, 1, anzahl, 0) && anzahl[0] > 0) {
            "Keine passende EGL-Konfiguration"
        }
        val konfiguration = konfigurationen[0]
        // The context shares nothing and uses client version 2, matching the GLSL ES 1.00 shaders
        // below.
        kontext = EGL14.eglCreateContext(
            anzeige, konfiguration, EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0,
        )
        check(kontext != EGL14.EGL_NO_CONTEXT) { "EGL-Kontext nicht angelegt" }
        // The pbuffer has the display size, after rotation, not the decoder's size; the draw
        // scales the decoded buffer onto it.
        pbuffer = EGL14.eglCreatePbufferSurface(
            anzeige, konfiguration,
            intArrayOf(EGL14.EGL_WIDTH, anzeigeBreite, EGL14.EGL_HEIGHT, anzeigeHoehe, EGL14.EGL_NONE), 0,
        )
        check(pbuffer != EGL14.EGL_NO_SURFACE) { "Pbuffer nicht angelegt" }
        // This binds the context to the constructing thread, and every later GL call here depends
        // on that.
        check(EGL14.eglMakeCurrent(anzeige, pbuffer, pbuffer, kontext)) { "EGL-Kontext nicht aktivierbar" }

        // SurfaceTexture only feeds GL_TEXTURE_EXTERNAL_OES. Linear filtering covers size
        // differences between buffer and pbuffer, and clamp-to-edge is the wrap mode external
        // textures accept.
        textur = IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textur)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        programm = programm()

        oberflaeche = SurfaceTexture(textur).apply {
            // The buffer gets the decoder's coded size, for example 1920×1080, while the pbuffer
            // may be 1080×1920 for a 90° video.
            setDefaultBufferSize(breite, hoehe)
            setOnFrameAvailableListener({ neuesBild.release() }, Handler(meldungen.looper))
        }
        ziel = Surface(oberflaeche)
    }

    /** Das eben freigegebene Bild, oben beginnend; null, wenn es nicht rechtzeitig kommt. */
    fun naechstesBild(): Bitmap? {
        // Waits at most WARTEZEIT_MS for a release from the listener; null tells the caller that
        // no frame came.
        if (!neuesBild.tryAcquire(WARTEZEIT_MS, TimeUnit.MILLISECONDS)) return null
        // Latches the newest queued buffer into the texture; this must happen on the thread that
        // owns the context.
        oberflaeche.updateTexImage()
        oberflaeche.getTransformMatrix(matrix)

        GLES20.glViewport(0, 0, anzeigeBreite, anzeigeHoehe)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(programm)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textur)
        // The sampler reads texture unit 0, which glActiveTexture selected just above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programm, "sTextur"), 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(programm, "uMatrix"), 1, false, matrix, 0)
        val lage = GLES20.glGetAttribLocation(programm, "aLage")
        val texturLage = GLES20.glGetAttribLocation(programm, "aTextur")
        GLES20.glEnableVertexAttribArray(lage)
        // The vertex data comes from client-side buffers, since no vertex buffer object is bound.
        GLES20.glVertexAttribPointer(lage, 2, GLES20.GL_FLOAT, false, 0, ECKEN)
        GLES20.glEnableVertexAttribArray(texturLage)
        GLES20.glVertexAttribPointer(texturLage, 2, GLES20.GL_FLOAT, false, 0, TEXTUR_ECKEN)
        // Four strip vertices form two triangles covering the whole viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(lage)
        GLES20.glDisableVertexAttribArray(texturLage)

        // glReadPixels starts at the bottom row; the vertex shader draws the picture upside down,
        // so the first row read is the picture's top row. RGBA bytes are ARGB_8888's memory order.
        pixel.rewind()
        // Position is reset before and after the read, because both glReadPixels and
        // copyPixelsFromBuffer start at the buffer's current position.
        GLES20.glReadPixels(0, 0, anzeigeBreite, anzeigeHoehe, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixel)
        pixel.rewind()
        return Bitmap.createBitmap(anzeigeBreite, anzeigeHoehe, Bitmap.Config.ARGB_8888)
            .apply { copyPixelsFromBuffer(pixel) }
    }

    /**
     * Compiles both shaders and links them. The shader objects can be deleted after linking
     * because the program keeps them. A failed compile or link throws with the driver's log.
     */
    private fun programm(): Int {
        fun shader(art: Int, quelle: String): Int = GLES20.glCreateShader(art).also {
            GLES20.glShaderSource(it, quelle)
            GLES20.glCompileShader(it)
            val ok = IntArray(1)
            GLES20.glGetShaderiv(it, GLES20.GL_COMPILE_STATUS, ok, 0)
            check(ok[0] != 0) { "Shader: " + GLES20.glGetShaderInfoLog(it) }
        }
        val ecken = shader(GLES20.GL_VERTEX_SHADER, ECKEN_SHADER)
        val farben = shader(GLES20.GL_FRAGMENT_SHADER, FARB_SHADER)
        val p = GLES20.glCreateProgram()
        GLES20.glAttachShader(p, ecken)
        GLES20.glAttachShader(p, farben)
        GLES20.glLinkProgram(p)
        GLES20.glDeleteShader(ecken)
        GLES20.glDeleteShader(farben)
        val ok = IntArray(1)
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0)
        check(ok[0] != 0) { "Programm: " + GLES20.glGetProgramInfoLog(p) }
        return p
    }

    /**
     * Each step is wrapped in runCatching, so one failure does not skip the rest. The Surface and
     * SurfaceTexture go first, then the GL objects while the context is still current, then the
     * unbind and destroy. quitSafely lets already queued callbacks finish.
     */
    override fun close() {
        runCatching { ziel.release() }
        runCatching { oberflaeche.release() }
        runCatching { GLES20.glDeleteTextures(1, intArrayOf(textur), 0) }
        runCatching { GLES20.glDeleteProgram(programm) }
        runCatching {
            EGL14.eglMakeCurrent(anzeige, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroySurface(anzeige, pbuffer)
            EGL14.eglDestroyContext(anzeige, kontext)
            EGL14.eglReleaseThread()
        }
        meldungen.quitSafely()
    }

    private companion object {
        /** So lange wartet [naechstesBild] auf das freigegebene Bild. */
        const val WARTEZEIT_MS = 2_500L

        /**
         * Allocates 4 bytes per float and rewinds to position 0, so GL reads from the first value.
         */
        fun puffer(vararg werte: Float): FloatBuffer = ByteBuffer.allocateDirect(werte.size * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(werte); position(0) }

        /**
         * Both buffers list bottom-left, bottom-right, top-left, top-right, so texture (0,0) meets
         * clip (-1,-1) before the shader flips y.
         */
        val ECKEN = puffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
        val TEXTUR_ECKEN = puffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)

        /**
         * Negating y draws the picture upside down, so the bottom row that glReadPixels returns
         * first is the picture's top row. aTextur supplies two components, so z defaults to 0 and
         * w to 1 before uMatrix applies.
         */
        const val ECKEN_SHADER = """
            uniform mat4 uMatrix;
            attribute vec4 aLage;
            attribute vec4 aTextur;
            varying vec2 vTextur;
            void main() {
                gl_Position = vec4(aLage.x, -aLage.y, 0.0, 1.0);
                vTextur = (uMatrix * aTextur).xy;
            }
        """

        /**
         * samplerExternalOES needs the GL_OES_EGL_image_external directive; the shader samples the
         * external texture as is.
         */
        const val FARB_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTextur;
            uniform samplerExternalOES sTextur;
            void main() {
                gl_FragColor = texture2D(sTextur, vTextur);
            }
        """
    }
}
