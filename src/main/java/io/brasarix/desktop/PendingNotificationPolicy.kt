/*
 * Decides which pending-file offers get a notification: offers not yet shown are posted, and shown
 * ids that the daemon no longer lists are cancelled.
 */
package io.brasarix.desktop

object PendingNotificationPolicy {
    data class Pending(val id: Long, val fileName: String, val fileSize: Long)

    data class Plan(val show: List<Pending>, val cancel: List<Long>)

    @JvmStatic
    fun buildPlan(pending: List<Pending>, shown: Set<Long>): Plan {
        val ids = pending.map { it.id }.toSet()
        return Plan(pending.filter { it.id !in shown }, shown.filter { it !in ids })
    }
}
