/*
 * Categories an update attempt can fail with, from network through package, version and signer
 * checks.
 */
package com.pelnoza.poshost.update

enum class UpdateFailure {
    NETWORK,
    MANIFEST_INVALID,
    DOWNGRADE_REFUSED,
    SIZE_MISMATCH,
    HASH_MISMATCH,
    PACKAGE_MISMATCH,
    VERSION_MISMATCH,
    SIGNER_MISMATCH,
    STORAGE
}
