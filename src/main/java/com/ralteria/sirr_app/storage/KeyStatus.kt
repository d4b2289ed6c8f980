/*
 * Tells callers whether keyFor unwrapped a stored key or made one.
 */
package com.ralteria.sirr_app.storage

enum class KeyStatus {
    EXISTING,
    /**
     * Reported only when the database file held no data.
     */
    CREATED,
}
