/*
 * Decrypts a PGP message eagerly in the constructor with a secret key ring and passphrase, keeping
 * the decrypted literal bytes and any signature list in memory. The constructor first loads both
 * key rings. It then picks the first encrypted packet whose key ID has a matching secret key,
 * decrypts it and unwraps an optional compression layer. Finally it collects the inner packets and
 * checks integrity. verifySignatures later checks the stored signatures over the stored bytes with
 * keys from the public ring. toByteArray and getInputStream expose the decrypted content.
 */
package com.raltetix.utils.pgp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;

public class PGPEncryptedStream {
	
	Logger logger_ = Logger.getLogger(PGPEncryptedStream.class);
	
	/**
	 * Set only when the message carries a signature list. It stays null otherwise, which
	 * verifySignatures reports as false.
	 */
	private PGPSignatureList signatureList_;
	/**
	 * Filled from the literal data packet; it stays null if the message has none.
	 */
	private byte[] literalData_;
	
	private PGPSecretKeyRingCollection secretKeyRingCollection_;
	private PGPPublicKeyRingCollection publicKeyRingCollection_;
	
	public PGPEncryptedStream(InputStream in, File secretKeyRing, File publicKeyRing, String passphrase) throws IOException, PGPException, NoSuchProviderException {
		// Registers Bouncy Castle at most once per JVM, since the decryption and signature calls
		// below name the "BC" provider.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		this.buildKeyRings(secretKeyRing, publicKeyRing);
		in = PGPUtil.getDecoderStream(in);
		PGPObjectFactory pgpObjectFactory = new PGPObjectFactory(in);
		// The first object may be a marker packet, so when it is not the encrypted-data list, the
		// next object is taken instead.
		Object o = pgpObjectFactory.nextObject();
		PGPEncryptedDataList encryptedDataList;
		if(o instanceof PGPEncryptedDataList){
			encryptedDataList = (PGPEncryptedDataList)o;
		}
		else{
			encryptedDataList = (PGPEncryptedDataList)pgpObjectFactory.nextObject();
		}
		Iterator encryptedDataObjects = encryptedDataList.getEncryptedDataObjects();
		PGPPrivateKey secretKey = null;		
		PGPPublicKeyEncryptedData publicKeyEncryptedData = null;
		
		// Tries each recipient packet until its key ID resolves to a private key unlocked by the
		// passphrase. publicKeyEncryptedData is then left pointing at that packet.
		while(secretKey == null && encryptedDataObjects.hasNext()){
			publicKeyEncryptedData = (PGPPublicKeyEncryptedData)encryptedDataObjects.next();
			secretKey = PGPUtils.findSecretKey(this.secretKeyRingCollection_, publicKeyEncryptedData.getKeyID(), passphrase.toCharArray());
		}
		if(secretKey == null){
			throw new PGPException("Secret key for message not found.");
		}
		
		InputStream clear = publicKeyEncryptedData.getDataStream(secretKey, "BC");
        PGPObjectFactory plainFactory = new PGPObjectFactory(clear);
        Object message = plainFactory.nextObject();
        // A compressed message wraps the real packets, so the factory is rebuilt over the
        // decompressed stream.
        if (message instanceof PGPCompressedData) {
		    PGPCompressedData cData = (PGPCompressedData) message;
		    plainFactory = new PGPObjectFactory(cData.getDataStream());
		
		    message = plainFactory.nextObject();
        }		
		// Walks every remaining packet. Other packet types, such as one-pass signature lists, are
		// skipped, and a later literal packet would replace an earlier one.
		do { 
		    if (message instanceof PGPSignatureList) {
		    	this.signatureList_ = (PGPSignatureList) message;
		    } else if (message instanceof PGPLiteralData) {
		        PGPLiteralData literalData = (PGPLiteralData) message;
		        InputStream unc = literalData.getInputStream();
		        ByteArrayOutputStream target = new ByteArrayOutputStream();
		        // The whole literal body is buffered in memory, so heap use grows with message
		        // size.
		        IOUtils.copy(unc, target);
		        this.literalData_ = target.toByteArray();
		    }
		    try {
		    	// An IOException while reading the next packet is treated as the end of the data.
		    	message = plainFactory.nextObject();
		    }
		    catch(IOException exc) {
		    	message = null;
		    }
		} while (message != null);
		
		// the integrity check reads the end of the decrypted data, so it comes once all is read
		if (publicKeyEncryptedData.isIntegrityProtected()) {
		    // A failed check throws from the constructor, so no instance is created for data that
		    // fails integrity.
		    if (!publicKeyEncryptedData.verify()) {
		        throw new PGPException("Message integrity check failed");
		    } else {
		        logger_.debug("message integrity check passed");
		    }
		} else {
		    logger_.debug("no message integrity check");
		}
	}
	
	/**
	 * Each ring file is opened, parsed through the decoder stream so armored and binary rings both
	 * work, and closed in finally even when parsing fails.
	 */
	private void buildKeyRings(File secretKeyRing, File publicKeyRing) throws FileNotFoundException, IOException, PGPException {
		FileInputStream keyRingIn = new FileInputStream(secretKeyRing);
		try{
			 this.secretKeyRingCollection_ = new PGPSecretKeyRingCollection(
		    		PGPUtil.getDecoderStream(keyRingIn));			
		}
		finally{
			keyRingIn.close();
		}
		keyRingIn = new FileInputStream(publicKeyRing);
		try{
			this.publicKeyRingCollection_ = new PGPPublicKeyRingCollection(
					PGPUtil.getDecoderStream(keyRingIn));
		}
		finally{
			keyRingIn.close();
			
		}			
	}
	
	public boolean verifySignatures() throws NoSuchProviderException, PGPException, SignatureException {
		// a message with no signature list cannot be verified
		boolean result = this.signatureList_ != null;
		// Stops at the first failing signature, so true requires every signature to pass. A signer
		// missing from the public ring throws SignatureException instead of returning false.
		for(int i = 0; result && i < this.signatureList_.size(); i++){
			PGPSignature signature = this.signatureList_.get(i);
			PGPPublicKey key = PGPUtils.findPublicKey(this.publicKeyRingCollection_, signature.getKeyID());
			if(key == null){
				throw new SignatureException("Signature cannot be verified: key not found");
			}
		    signature.initVerify(key, "BC");
		    // Each signature is checked over the literal bytes decrypted in the constructor.
		    signature.update(this.literalData_);
		    if (signature.verify()) {
		        logger_.debug("signature ok");
		    } else {
		        logger_.debug("signature ko");
		        result = false;
		    }			
		}
		return result;
	}
	
	public byte[] toByteArray(){
		// Returns the internal array itself, so a caller's changes show in later reads and in
		// getInputStream.
		return this.literalData_;
	}
	
	public InputStream getInputStream(){
		// Each call gives a fresh stream positioned at the start, so the content can be read more
		// than once.
		return new ByteArrayInputStream(this.literalData_);
	}
	
	/**
	 * Manual check: decrypts a sample file with local key rings and prints the content only if
	 * every signature verifies.
	 */
	public static void main(String[] args) {
		try{
			BasicConfigurator.configure();
			InputStream in = new FileInputStream("C:/develop/test/testpgp/20050701.examplefund.trades.csv.pgp");
			File secretKeyRing = new File("C:/develop/test/testpgp/secring.gpg");
			File publicKeyRing = new File("C:/develop/test/testpgp/pubring.gpg");
			PGPEncryptedStream stream = new PGPEncryptedStream(in, secretKeyRing, publicKeyRing, "PASSPHRASE_PLACEHOLDER");
			if(stream.verifySignatures()){
				System.out.println("signature ok, decrypting...");
				IOUtils.copy(stream.getInputStream(), System.out);
				System.out.println("done.");
			}
			else{
				System.out.println("cannot verify signature");
			}
		}
		catch(Exception exc){
			exc.printStackTrace();
		}
	}
	
}
