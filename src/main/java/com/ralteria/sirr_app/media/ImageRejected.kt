package com.ralteria.sirr_app.media

/** The bytes are not an image that may be sent or shown; the message is a short phrase saying why. */
class ImageRejected(message: String) : Exception(message)
