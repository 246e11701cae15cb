package no.obmevel.meddetsamme.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class Nav(initial: Screen) {
    /**
     * A new list is assigned on each change so Compose registers the write. The stack is never
     * empty.
     */
    private var stack by mutableStateOf(listOf<Screen>(initial))
    val current: Screen get() = stack.last()
    val canGoBack: Boolean get() = stack.size > 1
    fun push(screen: Screen) { stack = stack + screen }
    /**
     * The initial screen is never popped, so current always has an element.
     */
    fun pop() { if (canGoBack) stack = stack.dropLast(1) }
}
