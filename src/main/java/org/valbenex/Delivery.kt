/*
 * Enumerates three delivery choices: open, notify, or do nothing.
 */
package org.valbenex

enum class Delivery { OPEN, NOTIFY, NOTHING }
