package eu.prirero.lib.ksafe

/** How [KSafe.putDirect] stores a value: as the vault's plain entry, or encrypted at rest. */
enum class KSafeWriteMode { Plain, Encrypted }
