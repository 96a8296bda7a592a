/*
 * Enumerates three authentication modes: password, one-time code and registration.
 */
package ir.valvonix.tv.ui

enum class MobileAuthMode { PASSWORD, CODE, REGISTER }
