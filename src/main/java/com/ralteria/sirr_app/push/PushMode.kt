package com.ralteria.sirr_app.push

/**
 * The push modes. The wire names are what gets persisted, so stored
 * choices must keep reading back unchanged.
 */
enum class PushMode(val wire: String) {
    OFF("off"),
    PERIODIC("periodic"),
    GOOGLE("google"),
    ;

    companion object {
        /**
         * Any unknown or missing wire name yields null, which callers treat as no choice.
         */
        fun of(wire: String?): PushMode? = entries.firstOrNull { it.wire == wire }
    }
}
