/* Stand-in for Media3's SessionCommand and SessionCommands (media3-session): custom commands by action. */
package androidx.media3.session

import android.os.Bundle

class SessionCommand(val customAction: String, val customExtras: Bundle) {
    override fun equals(other: Any?) = other is SessionCommand && other.customAction == customAction
    override fun hashCode() = customAction.hashCode()
}

class SessionCommands private constructor(private val commands: Set<SessionCommand>) {
    fun contains(command: SessionCommand) = command in commands
    fun buildUpon() = Builder(commands)

    /**
     * Only buildUpon gives a Builder here; Media3 also offers a public no-argument constructor.
     */
    class Builder internal constructor(commands: Set<SessionCommand>) {
        private val commands = commands.toMutableSet()
        fun add(command: SessionCommand) = apply { commands += command }
        fun build() = SessionCommands(commands.toSet())
    }

    companion object {
        @JvmField val EMPTY = SessionCommands(emptySet())
    }
}
