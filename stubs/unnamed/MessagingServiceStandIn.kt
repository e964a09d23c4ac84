/*
 * Stand-in for two outside services used by the token fetch: the installation-id backend and the
 * platform messaging service. Not the real services: every answer is derived from what it is sent.
 */
package unnamed

import android.os.Bundle
import java.util.UUID

class MessagingServiceStandIn {
    /** An id derived from the app's package name, stable for the same app. */
    fun installationId(appPackage: String): String = "iid-" + UUID.nameUUIDFromBytes(appPackage.toByteArray())

    /** Answers with a token made of the sender id and the other request fields, or an error without a sender. */
    fun register(request: Bundle): Bundle {
        val sender = request.getString("sender")
        val reply = Bundle()
        if (sender.isNullOrEmpty()) {
            reply.putString("error", "MISSING_SENDER")
        } else {
            val fields = request.keySet().filter { it != "sender" }.sorted()
            reply.putString("token", sender + ":" + fields.joinToString("&") { "$it=${request.get(it)}" })
        }
        return reply
    }
}
