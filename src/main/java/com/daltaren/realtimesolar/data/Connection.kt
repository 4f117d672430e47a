/*
 * Enumerates four connection states: connecting, connected, stale and offline.
 */
package com.daltaren.realtimesolar.data

enum class Connection {
    CONNECTING,
    CONNECTED,
    STALE,
    OFFLINE
}
