/*
 * The four states a dose log entry can be in, stored by name.
 */
package no.obmevel.meddetsamme.data

enum class DoseStatus { PENDING, TAKEN, SKIPPED, SNOOZED }
