package androidauto.pigeon

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Tracks browse nodes whose artwork needs refreshing and pushes `notifyChildrenChanged`
 * for them, paced by [RetryBackoff].
 * - [updateNodes] slots the latest node set into a (current, last) window;
 * - [addNodes] queues nodes whose artwork was refused;
 * - [refreshRefusedNodes] notifies every tracked node still under a subscribed parent.
 */
class ArtworkRefresher(
    private val scope: CoroutineScope,
    private val subscribedParents: () -> Set<String>,
    private val notifyChildrenChanged: (String) -> Unit,
    private val coreUnreachable: () -> Boolean,
    private val log: (String) -> Unit,
    private val pacer: RetryBackoff = RetryBackoff(),
) {
    /**
     * Holds only the most recently launched refresh, because each launch replaces the reference,
     * so reset cancels only that latest one.
     */
    private var job: Job? = null
    /**
     * Insertion-ordered, so nodes are notified in the order they were first queued.
     */
    private val pendingNodes = LinkedHashSet<String>()
    private var currentNodes = emptySet<String>()
    private var lastNodes = emptySet<String>()

    /** Start the delayed-refresh timer. */
    fun launchDelayedRefresh(delayMs: Long) {
        job = scope.launch {
            delay(delayMs)
            refreshRefusedNodes()
        }
    }

    /**
     * Slot the current nodes into the (current, last) window and schedule a refresh.
     * An unchanged node set is a no-op.
     */
    fun updateNodes(nodes: Set<String>) {
        scope.launch {
            // A repeated set returns here, so lastNodes keeps the older set rather than becoming a
            // copy of current.
            if (nodes == currentNodes) return@launch
            // The previous set stays tracked for one more step: {A,B} then {C} gives current {C}
            // and last {A,B}.
            lastNodes = currentNodes
            currentNodes = nodes
            if (mergeNodes().isNotEmpty()) {
                scheduleRetryRefresh()
            }
        }
    }

    /**
     * Cancel any pending refresh and reset the backoff. A full reset also drops
     * accumulated nodes; otherwise they are kept.
     */
    fun reset(clearPending: Boolean) {
        job?.cancel()
        if (clearPending) pendingNodes.clear()
        pacer.reset(clearPending)
    }

    /** Queue nodes whose artwork was refused for a later notifyChildrenChanged pass. */
    fun addNodes(nodes: Set<String>) {
        if (nodes.isEmpty()) return
        scope.launch {
            pendingNodes.addAll(nodes)
            scheduleRefresh()
        }
    }

    /**
     * Notify every tracked node and drop the notified ones from the pending queue;
     * the pacer is told whether there was anything to refresh.
     */
    fun refreshRefusedNodes() {
        val nodes = mergeNodes()
        pacer.onResponse(nodes.isNotEmpty())
        if (nodes.isNotEmpty()) {
            // Only queued nodes are dropped. Current and last nodes are notified again on every
            // pass until the window moves.
            pendingNodes.removeAll(nodes)
            log(
                "artwork refused: refreshing ${nodes.size} node(s): " +
                    nodes.joinToString { it.substringBefore('?') }
            )
            for (node in nodes) notifyChildrenChanged(node)
        }
    }

    /** Delayed refresh driven by the pacing delays. */
    fun scheduleRefresh() {
        // A null delay launches nothing, so no refresh is left pending.
        pacer.nextDelay(coreUnreachable())?.let(::launchDelayedRefresh)
    }

    /** Like [scheduleRefresh] but takes the delay from [RetryBackoff.peekDelay]. */
    fun scheduleRetryRefresh() {
        pacer.peekDelay(coreUnreachable())?.let(::launchDelayedRefresh)
    }

    /**
     * Restrict accumulated nodes to currently-subscribed parents, then return their union
     * with the current and last node sets.
     */
    fun mergeNodes(): Set<String> {
        // This mutates the queue, so unsubscribed nodes are lost for good, while current and last
        // are not filtered. Pending {A,B}, subscribed {A} and current {C} give {A,C}.
        pendingNodes.retainAll(subscribedParents())
        return pendingNodes + currentNodes + lastNodes
    }
}
