/*
 * Lets Gson write an operand that wraps a place as the bare place, by handing the wrapped value to
 * Gson's own adapter for the place type; reading is refused.
 */
package org.ixbetec.lang.core.mir.lldb

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * Writes an [MirLldbBridge.Operand.Place] as the place it holds, without a "Value" key around it.
 */
class OperandPlaceAdapterFactory : TypeAdapterFactory {

    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        // Returning null for every other type makes Gson go on to its other factories.
        if (type.rawType != MirLldbBridge.Operand.Place::class.java) return null
        val places = gson.getAdapter(MirLldbBridge.Place::class.java)
        // The cast holds because the factory only answers when T is the Place operand class
        // itself.
        @Suppress("UNCHECKED_CAST")
        return object : TypeAdapter<MirLldbBridge.Operand.Place>() {
            override fun write(out: JsonWriter, value: MirLldbBridge.Operand.Place?) = places.write(out, value?.value)

            override fun read(reader: JsonReader): MirLldbBridge.Operand.Place =
                throw UnsupportedOperationException("MIR is only written")
        } as TypeAdapter<T>
    }
}
