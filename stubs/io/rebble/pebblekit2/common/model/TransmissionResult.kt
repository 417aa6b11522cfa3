/*
 * Stand-in for PebbleKit 2 and the watch: how a transmission to one watch ended.
 */
package io.rebble.pebblekit2.common.model

enum class TransmissionResult { Success }
