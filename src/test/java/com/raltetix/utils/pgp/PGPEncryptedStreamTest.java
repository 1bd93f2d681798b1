/*
 * Tests PGPEncryptedStream against messages that Bouncy Castle builds here. generateKeys runs once
 * for the class and writes a fresh RSA key pair as secret and public key ring files.
 * encryptAndSign wraps content as literal data inside ZIP compression inside CAST5 encryption,
 * with an optional signature after it. The tests check that a signature verifies only when it was
 * made over the content, that content decrypts with or without an integrity check, and that a
 * wrong passphrase fails at construction.
 */
package com.raltetix.utils.pgp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PGPEncryptedStreamTest
{
	/**
	 * Protects the generated secret key. The tests pass it to PGPEncryptedStream as a String.
	 */
	static final char[] PASSPHRASE = "open sesame".toCharArray();
	static File secretRing_;
	static File publicRing_;
	static PGPSecretKey key_;

	@BeforeAll
	static void generateKeys() throws Exception
	{
		// The provider must be registered before the "BC" provider name used below can be
		// resolved.
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
		generator.initialize(1024);
		PGPKeyPair pair = new PGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date(), "BC");
		// The secret key is protected with CAST5 under PASSPHRASE, and both rings are written to
		// separate files in the pgp folder.
		PGPKeyRingGenerator rings = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, pair, "fpm <fpm@example.org>",
				PGPEncryptedData.CAST5, PASSPHRASE, true, null, null, new SecureRandom(), "BC");
		secretRing_ = new File("pgp/secring.gpg");
		publicRing_ = new File("pgp/pubring.gpg");
		secretRing_.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(secretRing_))
		{
			rings.generateSecretKeyRing().encode(out);
		}
		try (OutputStream out = new FileOutputStream(publicRing_))
		{
			rings.generatePublicKeyRing().encode(out);
		}
		// The second secret ring is built from the same generator and key pair, so this key has
		// the same ID as the one in the files.
		key_ = rings.generateSecretKeyRing().getSecretKey();
	}

	/** Encrypts the content for the key, with a signature made over the signed bytes unless they are null. */
	static byte[] encryptAndSign(byte[] content, byte[] signed, boolean integrity) throws Exception
	{
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		// integrity selects whether the encrypted packet carries an integrity check.
		PGPEncryptedDataGenerator encryption = new PGPEncryptedDataGenerator(PGPEncryptedData.CAST5, integrity, new SecureRandom(), "BC");
		encryption.addMethod(key_.getPublicKey());
		// Opening with a 4096-byte buffer writes the packet in partial lengths, so the total
		// length need not be known in advance.
		OutputStream encrypted = encryption.open(result, new byte[1 << 12]);
		PGPCompressedDataGenerator compression = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);
		OutputStream compressed = compression.open(encrypted);
		PGPLiteralDataGenerator literal = new PGPLiteralDataGenerator();
		OutputStream literalOut = literal.open(compressed, PGPLiteralData.BINARY, "trades.csv", content.length, new Date());
		literalOut.write(content);
		// Closing the literal generator ends the literal packet but leaves the compressed stream
		// open, so the signature follows it inside the same compression.
		literal.close();
		if (signed != null)
		{
			PGPSignatureGenerator signature = new PGPSignatureGenerator(key_.getPublicKey().getAlgorithm(), PGPUtil.SHA1, "BC");
			signature.initSign(PGPSignature.BINARY_DOCUMENT, key_.extractPrivateKey(PASSPHRASE, "BC"));
			// The signature covers the signed bytes, not the content, so different bytes give a
			// signature that does not match the decrypted data.
			signature.update(signed);
			signature.generate().encode(compressed);
		}
		// Closing from inner to outer finishes compression before encryption ends its packet.
		compression.close();
		encryption.close();
		return result.toByteArray();
	}

	@Test
	void signedEncryptedStreamIsVerifiedAndDecrypted() throws Exception
	{
		byte[] trades = "id;amount\n1;100\n".getBytes("UTF-8");
		// The same round trip runs without and then with the integrity check.
		for (boolean integrity : new boolean[] { false, true })
		{
			PGPEncryptedStream stream = new PGPEncryptedStream(new ByteArrayInputStream(encryptAndSign(trades, trades, integrity)),
					secretRing_, publicRing_, new String(PASSPHRASE));
			// The signature is checked first, and then the whole decrypted content is read back.
			assertTrue(stream.verifySignatures());
			assertEquals("id;amount\n1;100\n", IOUtils.toString(stream.getInputStream(), "UTF-8"));
		}
	}

	@Test
	void signatureOverOtherBytesFailsAndAWrongPassphraseIsRefused() throws Exception
	{
		byte[] message = encryptAndSign("paid 100".getBytes("UTF-8"), "paid 999".getBytes("UTF-8"), false);
		// The signature was made over "paid 999", so it does not match the content "paid 100".
		assertFalse(new PGPEncryptedStream(new ByteArrayInputStream(message), secretRing_, publicRing_, new String(PASSPHRASE)).verifySignatures());
		byte[] unsigned = encryptAndSign("paid 100".getBytes("UTF-8"), null, false);
		// A message with no signature at all also reports false.
		assertFalse(new PGPEncryptedStream(new ByteArrayInputStream(unsigned), secretRing_, publicRing_, new String(PASSPHRASE)).verifySignatures());
		// A wrong passphrase fails in the constructor, before any signature check or read.
		assertThrows(PGPException.class,
				() -> new PGPEncryptedStream(new ByteArrayInputStream(message), secretRing_, publicRing_, "wrong"));
		// findPublicKey finds the generated key in the public ring file by its key ID.
		assertEquals(key_.getKeyID(), PGPUtils.findPublicKey(new java.io.FileInputStream(publicRing_), key_.getKeyID()).getKeyID());
	}
}
