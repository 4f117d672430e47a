package com.daltaren.realtimesolar.push

import android.os.Bundle
import java.time.OffsetDateTime

/**
 * Payload de una alerta recibida. Se lee desde un Bundle de intent o desde el `data` de un push
 * y se vuelve a serializar a Bundle con [toBundle].
 */
data class AlarmPayload(
    val key: String = "drain_alarm",
    val kind: String = KIND_DRAIN,
    val title: String = "La batería se está gastando",
    val message: String = "",
    val battW: Int? = null,
    val soc: Int? = null,
    val loadW: Int? = null,
    val pvW: Int? = null,
    val since: String? = null,
    val grid: Boolean? = null,
    val hoursLeft: Double? = null,   // SOC: tiempo estimado hasta la reserva (h)
    val reserveAt: String? = null,   // SOC: hora (HH:MM) en que se llega a la reserva
    val offMin: Int? = null,         // minutos apagado
    val test: Boolean = false,
    val ts: Long = System.currentTimeMillis(),
) {
    /** Validez de 10 min desde `ts`. */
    val fresh: Boolean get() = System.currentTimeMillis() - ts < FRESH_MS
    /**
     * The comparison is exact, so any kind other than "soc" or "ac" makes both isSoc and isAc
     * false.
     */
    val isSoc: Boolean get() = kind == KIND_SOC
    val isAc: Boolean get() = kind == KIND_AC

    /** Serializa el payload a un Bundle; los campos nulos se omiten. */
    fun toBundle(): Bundle = Bundle().apply {
        // These four are always written, and title is never null here, so from() applied to a
        // toBundle result never returns null.
        putString("key", key); putString("kind", kind); putString("title", title); putString("message", message)
        // Null fields are left out rather than written as 0 or false. from() then reads them back
        // as null through containsKey.
        battW?.let { putInt("batt_w", it) }; soc?.let { putInt("soc", it) }; loadW?.let { putInt("load_w", it) }
        pvW?.let { putInt("pv_w", it) }; since?.let { putString("since", it) }; grid?.let { putBoolean("grid", it) }
        hoursLeft?.let { putDouble("hours_left", it) }; reserveAt?.let { putString("reserve_at", it) }
        offMin?.let { putInt("off_min", it) }
        // ts is always written so that from() keeps the original time. Without it, from() would
        // fall back to now and fresh would restart its 10 min window.
        putBoolean("test", test); putLong("ts", ts)
    }

    companion object {
        const val KIND_DRAIN = "drain"
        const val KIND_SOC = "soc"   // batería baja
        const val KIND_AC = "ac"     // hay corriente y el aire está apagado

        /** Ventana de validez de una alerta (ms). */
        const val FRESH_MS = 10 * 60 * 1000L

        /**
         * Bundle.getInt returns 0 for an absent key, so containsKey keeps "missing" apart from a
         * real 0.
         */
        private fun Bundle.int(k: String): Int? = if (containsKey(k)) getInt(k) else null
        /**
         * Push values are parsed as Double and then truncated, so "1450.7" gives 1450 and "39.0"
         * gives 39. Text that isn't a number gives null.
         */
        private fun Map<String, String>.int(k: String): Int? = this[k]?.toDoubleOrNull()?.toInt()

        /** Deserializa el payload desde un Bundle de intent, o null si falta el título. */
        fun from(b: Bundle?): AlarmPayload? {
            if (b == null) return null
            // Title is the only required key. A bundle without it yields null even if every other
            // field is present.
            val title = b.getString("title") ?: return null
            return AlarmPayload(
                key = b.getString("key") ?: "drain_alarm",
                kind = b.getString("kind") ?: KIND_DRAIN,
                title = title, message = b.getString("message") ?: "",
                battW = b.int("batt_w"), soc = b.int("soc"), loadW = b.int("load_w"), pvW = b.int("pv_w"),
                since = b.getString("since"), grid = if (b.containsKey("grid")) b.getBoolean("grid") else null,
                hoursLeft = if (b.containsKey("hours_left")) b.getDouble("hours_left") else null,
                reserveAt = b.getString("reserve_at"),
                offMin = b.int("off_min"),
                test = b.getBoolean("test", false),
                ts = b.getLong("ts", System.currentTimeMillis()),
            )
        }

        /** Deserializa el payload desde el `data` de un push. `ts` se lee como ISO-8601; si falta o no se entiende, ahora. */
        fun fromData(d: Map<String, String>): AlarmPayload = AlarmPayload(
            key = d["key"] ?: "drain_alarm",
            kind = d["kind"]?.takeIf { it.isNotBlank() } ?: KIND_DRAIN,
            title = d["title"] ?: "La batería se está gastando",
            message = d["message"] ?: "",
            battW = d.int("batt_w"), soc = d.int("soc"), loadW = d.int("load_w"), pvW = d.int("pv_w"),
            since = d["since"]?.takeIf { it.isNotBlank() },
            grid = d["grid"]?.let { it == "1" },
            hoursLeft = d["hours_left"]?.toDoubleOrNull(),
            reserveAt = d["reserve_at"]?.takeIf { it.isNotBlank() },
            offMin = d.int("off_min"),
            test = d["test"] == "1" || d["key"] == "test_alarm",
            ts = d["ts"]?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrDefault(System.currentTimeMillis()) } ?: System.currentTimeMillis(),
        )

        // Muestras para probar la alarma en el móvil, una por tipo: drain, soc y ac.
        fun sample(): AlarmPayload = AlarmPayload(
            key = "test_alarm",
            title = "Prueba de alarma: 1.450 W",
            message = "Así sonará cuando por la tarde salgan más de 600 W de la batería. Pulsa Entendido para parar.",
            battW = 1450, soc = 71, loadW = 1900, pvW = 120, since = "18:05", test = true,
        )
        fun sampleSoc(): AlarmPayload = AlarmPayload(
            key = "test_alarm", kind = KIND_SOC,
            title = "Prueba de alarma: batería baja 39%",
            message = "Así sonará cuando la batería baje del 40%. Pulsa Entendido para parar.",
            soc = 39, hoursLeft = 9.0, reserveAt = "05:40", grid = false,
            battW = 650, loadW = 700, pvW = 50, test = true,
        )
        fun sampleAc(): AlarmPayload = AlarmPayload(
            key = "test_alarm", kind = KIND_AC,
            title = "Prueba de alarma: hay corriente, enciende el aire",
            message = "Así sonará cuando haya corriente y el aire esté apagado. Pulsa Entendido para parar.",
            soc = 88, battW = -900, loadW = 350, pvW = 1800, grid = true,
            since = "10:00", offMin = 5, test = true,
        )
    }
}
