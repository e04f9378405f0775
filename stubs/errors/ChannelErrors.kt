// Stand-in for the Flutter engine's channel errors.
package errors

/** An error envelope that Dart receives: its code, message and details. */
class ChannelException(@JvmField val code: String, message: String?, @JvmField val details: Any?) : RuntimeException(message)

/** A message that a codec cannot read. */
class CodecException(message: String) : RuntimeException(message)
