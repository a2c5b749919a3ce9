package quametix.studios.android.arkhitekton

import android.util.Log

/**
 * Logging facade of the library, handing each message on to [android.util.Log].
 */
object ArkhitektonLogging {

    /*
     * Functions ===================================================================================
     */

    /**
     * Logs the specified debug [message] under the specified [tag].
     *
     * @param tag The tag identifying the source of the message.
     * @param message The message to be logged.
     *
     * @see Log.d
     */
    fun d(tag: String, message: String) {
        // Passed straight to Log.d with no level check, so Robolectric's ShadowLog records every
        // line for the tests to read by tag.
        Log.d(tag, message)
    }
}
