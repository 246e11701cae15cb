package no.obmevel.meddetsamme.data

/** Physical form of a medication. */
enum class MedForm { TABLET, CAPSULE, LIQUID, INJECTION, DROPS, SPRAY, OTHER }
