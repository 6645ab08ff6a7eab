package unnamed

/** The per-install vault secret as hex, and how it is kept: "keystore" or "file". */
class VaultKey(val key: String, val kind: String)
