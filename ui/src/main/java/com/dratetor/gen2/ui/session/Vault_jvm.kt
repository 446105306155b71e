package com.dratetor.gen2.ui.session

import java.io.File

import javax.crypto.SecretKey

// A session file: a single text secret, AES-GCM (see [SealedFile]),
// and a key obtained from the system and cached so the system store is not queried on every access.
private val sealed = SealedFile(File(DesktopFolders.data, "session.bin")) { sessionKey }

/**
 * Lazy: the key is fetched once, and a failure is cached as null too, so later calls do not retry.
 */
internal val sessionKey: SecretKey? by lazy { runCatching { KeyStoreOfSystem.key() }.getOrNull() }

fun vaultRead(): String? = sealed.read()

fun vaultWrite(value: String?) = sealed.write(value)
