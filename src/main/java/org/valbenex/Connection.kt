/*
 * Lists the three connection states: offline, online or unlinked.
 */
package org.valbenex

enum class Connection { OFFLINE, ONLINE, UNLINKED }
