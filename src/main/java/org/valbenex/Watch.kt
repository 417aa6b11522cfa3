/*
 * Four watch states; Rules.decide treats each one differently.
 */
package org.valbenex

/** What the watch looks like to the forwarder. */
enum class Watch {
    NONE,
    FREE,
    OTHER_APP,
    OUR_APP,
}
