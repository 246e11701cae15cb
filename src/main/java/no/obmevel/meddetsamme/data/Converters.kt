package no.obmevel.meddetsamme.data

/**
 * The converter class that [MedDatabase]'s @TypeConverters names. Every column maps to Long, Int,
 * Double or String, and the DAO implementations turn MedForm and DoseStatus into their names
 * themselves, so Room needs no converter method from it.
 */
class Converters
