/*
 * Declares an empty class with no members or behavior.
 */
package ir.valvonix.tv.data

class ActiveSessionExternalSyntheticBackport0
