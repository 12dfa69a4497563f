/*
 * Loads the native libraries the speech code calls through JNI.
 */
package com.syvefen.readers.speech.share

/**
 * Native code for this processor.
 */
object Cpu {
    /**
     * Loads lib[name].so from the app's native libraries (java.library.path off the phone).
     * Throws UnsatisfiedLinkError when it is not there.
     */
    fun load(name: String) = System.loadLibrary(name)
}
