// Stand-in for the Android transport runtime's store guard (published only as .aar): runs store
// tasks one at a time.
package storage

class EventStoreGuard {
    fun runGuarded(task: Runnable) = synchronized(this) { task.run() }
}
