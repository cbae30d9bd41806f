// Stand-in for Expo's exceptions (see Expo.kt).
package expo.modules.kotlin.exception

/**
 * Unlike Expo's CodedException, which also carries an error code, this stub keeps only the message
 * and cause.
 */
open class CodedException(message: String?, cause: Throwable?) : Exception(message, cause)

class Exceptions {
  class ReactContextLost : CodedException("The React context has been lost.", null)

  class MissingActivity : CodedException("There is no current Activity.", null)
}
