/*
 * Looks up OpenPGP keys in Bouncy Castle key ring collections, either by user ID or by 64-bit key
 * ID. Each stream overload passes its input through PGPUtil.getDecoderStream, so ASCII-armored or
 * binary rings both parse, then builds a collection and delegates to the matching collection
 * overload. Secret-key lookups unlock the found key with the caller's passphrase through the "BC"
 * provider, which must already be registered or NoSuchProviderException is thrown.
 */
package com.raltetix.utils.pgp;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.util.Iterator;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;

public class PGPUtils {
	
	public static PGPPublicKey findPublicKey(InputStream publicKeyRing, String userId) throws IOException, PGPException {
		publicKeyRing = PGPUtil.getDecoderStream(publicKeyRing);
		PGPPublicKeyRingCollection pgpPub = new PGPPublicKeyRingCollection(publicKeyRing);
		return findPublicKey(pgpPub, userId);
	}

	
	/**
	 * Only keys that report themselves as encryption keys and carry a user ID exactly equal to
	 * userId qualify. The outer loops stop at the first match, and a miss throws
	 * IllegalArgumentException rather than returning null.
	 */
	public static PGPPublicKey findPublicKey(PGPPublicKeyRingCollection publicKeyRing, String userId) {
		PGPPublicKey key = null;
		Iterator rIt = publicKeyRing.getKeyRings();
		while(key == null && rIt.hasNext()){
			PGPPublicKeyRing kRing = (PGPPublicKeyRing)rIt.next();
			Iterator kIt = kRing.getPublicKeys();
			while(key == null && kIt.hasNext()){
				PGPPublicKey k = (PGPPublicKey)kIt.next();
				if(k.isEncryptionKey()){
					Iterator userIds = k.getUserIDs();
					while(userIds.hasNext()){
						String id = (String)userIds.next();
						if(id.equals(userId)){
							key = k;
						}
					}
				}
			}
		}
		if(key == null){
			throw new IllegalArgumentException("Can't find encryption key in key ring.");
		}
		return key;
	}
	
	public static PGPPublicKey findPublicKey(InputStream publicKeyRing, long keyID) throws IOException, PGPException {
		PGPPublicKeyRingCollection pgpSec = new PGPPublicKeyRingCollection(
				PGPUtil.getDecoderStream(publicKeyRing));
		return findPublicKey(pgpSec, keyID);
	}	
	
	/**
	 * Returns null when no key in the collection has this ID, unlike the user-ID lookup, which
	 * throws.
	 */
	public static PGPPublicKey findPublicKey(PGPPublicKeyRingCollection publicKeyRing, long keyID) throws PGPException {
		PGPPublicKey pgpPubKey = publicKeyRing.getPublicKey(keyID);
        if (pgpPubKey == null) {
           return null;
        }	
        return pgpPubKey;					
	}
	
	public static PGPPrivateKey findSecretKey(InputStream secretKeyRing, String userID, char[] pass) throws IOException, PGPException, NoSuchProviderException {
		PGPSecretKeyRingCollection pgpSec = new PGPSecretKeyRingCollection(
				PGPUtil.getDecoderStream(secretKeyRing));	
		return findSecretKey(pgpSec, userID, pass);
	}	
	
	/**
	 * Any secret key qualifies, whether or not it can encrypt, and the first exact user ID match
	 * in ring order is unlocked. A null userID throws NullPointerException at the comparison. The
	 * method returns null if nothing matches.
	 */
	public static PGPPrivateKey findSecretKey(PGPSecretKeyRingCollection secretKeyRing, String userID, char[] pass) throws PGPException, NoSuchProviderException {
		Iterator rings = secretKeyRing.getKeyRings();
		while(rings.hasNext()){
			PGPSecretKeyRing ring = (PGPSecretKeyRing)rings.next();
			Iterator keys = ring.getSecretKeys();
			while(keys.hasNext()){
				PGPSecretKey key = (PGPSecretKey)keys.next();
				Iterator userIds = key.getUserIDs();
				while(userIds.hasNext()){
					String id = (String)userIds.next();
					// Every user ID examined is printed to standard output with its key's
					// encryption algorithm number.
					System.out.println(id + " --> " + key.getKeyEncryptionAlgorithm());
					if(userID.equals(id)){
						return key.extractPrivateKey(pass, "BC");
					}					
				}
			}
		}		
		return null;
	}	
	
	public static PGPPrivateKey findSecretKey(InputStream secretKeyRing, long keyID, char[] pass) throws IOException, PGPException, NoSuchProviderException {
		PGPSecretKeyRingCollection pgpSec = new PGPSecretKeyRingCollection(
				PGPUtil.getDecoderStream(secretKeyRing));	
		return findSecretKey(pgpSec, keyID, pass);
	}	
	
	public static PGPPrivateKey findSecretKey(PGPSecretKeyRingCollection secretKeyRing, long keyID, char[] pass) throws PGPException, NoSuchProviderException {
		PGPSecretKey pgpSecKey = secretKeyRing.getSecretKey(keyID);
		if (pgpSecKey == null) {
		    return null; 
		}
		// A wrong passphrase surfaces here as a PGPException.
		return pgpSecKey.extractPrivateKey(pass, "BC");					
	}	
}
