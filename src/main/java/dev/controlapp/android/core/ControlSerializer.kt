/*
 * Converts ControlState to and from UTF-8 JSON bytes for DataStore, turning unreadable content
 * into a CorruptionException.
 */
package dev.controlapp.android.core

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlin.io.readBytes

/** Guardado en JSON; las claves desconocidas del fichero se ignoran. */
internal object ControlSerializer : Serializer<ControlState> {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * DataStore returns this empty state when no file has been written yet.
     */
    override val defaultValue: ControlState = ControlState()

    override suspend fun readFrom(input: InputStream): ControlState =
        try {
            // The whole stream is read into memory before decoding, so an empty file fails to
            // parse.
            json.decodeFromString(ControlState.serializer(), input.readBytes().decodeToString())
        } catch (e: SerializationException) {
            // Only decoding errors are wrapped here; I/O exceptions propagate unchanged.
            throw CorruptionException("No se pudo leer el archivo de ControlApp", e)
        }

    override suspend fun writeTo(t: ControlState, output: OutputStream) {
        output.write(json.encodeToString(ControlState.serializer(), t).encodeToByteArray())
    }
}
