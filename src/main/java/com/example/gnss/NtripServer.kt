/*
 * Bundles the caster address, credentials and mount point that connect takes.
 */
package com.example.gnss

data class NtripServer(
    val name: String,
    val address: String,
    val port: Int,
    val username: String,
    val pass: String,
    val mountPoint: String
)
