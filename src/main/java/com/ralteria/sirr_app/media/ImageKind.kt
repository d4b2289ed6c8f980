package com.ralteria.sirr_app.media

/** What an image is for; [maxEdge] is the longest side, in pixels, it is sent at. */
enum class ImageKind(val maxEdge: Int) {
    STORY(1920),
    AVATAR(640),
    CHAT(1600),
    PREVIEW(320),
}
