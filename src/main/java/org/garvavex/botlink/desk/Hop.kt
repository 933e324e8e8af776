/*
 * One step of a request's route: a display name and the id behind it.
 */
package org.garvavex.botlink.desk

data class Hop(val name: String, val id: String)
