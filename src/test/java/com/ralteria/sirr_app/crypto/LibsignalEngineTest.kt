/*
 * Runs a full two-party exchange through LibsignalEngine backed by in-memory protocol stores. Two
 * identities are created, and alice builds a session from bob's pre-key bundle. She then sends him
 * a plain message and a sealed-sender message, and both are checked on arrival.
 */
package com.ralteria.sirr_app.crypto

import org.junit.Assert.assertEquals
import org.junit.Test
import org.signal.libsignal.protocol.state.impl.InMemorySignalProtocolStore

class LibsignalEngineTest {
    @Test
    fun twoUsersExchangeAMessageAndASealedMessage() {
        val engine = LibsignalEngine { identity, registrationId -> InMemorySignalProtocolStore(identity, registrationId) }
        val alice = engine.createIdentity("alice", 1)
        engine.createIdentity("bob", 1)
        // Only alice establishes a session, so her first message must be a pre-key message, from
        // which bob builds his side when he decrypts.
        engine.establishSession("alice", "bob", engine.generatePreKeyBundle("bob"))

        val message = engine.encrypt("alice", "bob", "hi".toByteArray())
        assertEquals(true, message.isPreKeyMessage)
        assertEquals("hi", String(engine.decrypt("bob", "alice", message)))

        val certificate = engine.issueSenderCertificate("alice", System.currentTimeMillis() + 60_000)
        val sealed = engine.sealedEncrypt("alice", "bob", certificate.senderCertificate, "sealed".toByteArray())
        val opened = engine.sealedDecrypt("bob", sealed, certificate.trustRootPublic)
        assertEquals("sealed", String(opened.plaintext))
        // sealedDecrypt is never told who sent the message, so the sender's uuid can only have
        // come from the certificate inside the sealed envelope.
        assertEquals(alice.uuid, opened.senderUuid)
    }
}
