/*
 * A whisper model as the model host serves it: its path there and its download size.
 */
package com.syvefen.readers.speech.whisper

/**
 * A downloadable model: [path] below the model host, [mb] the download in megabytes.
 */
class Model(val path: String, val mb: Int) {
    /** The name it is kept under on the phone. */
    val file: String get() = path.substringAfterLast('/')
}
