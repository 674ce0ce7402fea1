package androidauto.pigeon

/**
 * Error carried over a message channel: the code and message Dart (or the host) answered with, or
 * "channel-error" when nobody answered. An unchecked exception, so the host API's Java
 * implementations may throw it and the callers' `catch (e: Exception)` see it.
 */
class ChannelException(
  val code: String,
  override val message: String? = null,
  val details: Any? = null,
) : RuntimeException()
