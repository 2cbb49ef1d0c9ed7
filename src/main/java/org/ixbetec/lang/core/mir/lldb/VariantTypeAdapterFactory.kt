package org.ixbetec.lang.core.mir.lldb

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import kotlin.reflect.KClass

/**
 * Writes the variants of [sealedClass] the way the LLDB side reads enums: an object keyed by the
 * variant's name (its class name or [SerializedClassName]) holding its fields, a bare name for a
 * variant without fields, and the fields alone for a variant marked [SkipSealedClassWrapping].
 * With a [tagField], the name is written into the fields under that key instead.
 */
class VariantTypeAdapterFactory(private val sealedClass: KClass<*>, private val tagField: String?) : TypeAdapterFactory {

    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        if (type.rawType != sealedClass.java) return null
        return object : TypeAdapter<T>() {
            override fun write(out: JsonWriter, value: T?) {
                if (value == null) {
                    out.nullValue()
                    return
                }
                val variant = value.javaClass
                val name = variant.getAnnotation(SerializedClassName::class.java)?.value ?: variant.simpleName
                val fields = gson.toJsonTree(value, variant)
                val json = when {
                    variant.isAnnotationPresent(SkipSealedClassWrapping::class.java) -> fields
                    tagField != null -> fields.asJsonObject.apply { addProperty(tagField, name) }
                    fields.asJsonObject.isEmpty -> JsonPrimitive(name)
                    else -> JsonObject().apply { add(name, fields) }
                }
                gson.toJson(json, out)
            }

            override fun read(reader: JsonReader): T = throw UnsupportedOperationException("MIR is only written")
        }
    }
}
