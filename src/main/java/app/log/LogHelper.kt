package app.log

/**
 * Logger's level switch: a level above 0 turns logging on.
 */
class LogHelper(var level: Int) {
    fun isEnabled() = level > 0
}
