/*
 * Reads and writes wallet files that hold named secrets. readWallet loads the whole file into
 * memory, opens it with no password, and returns either the requested secrets or every alias.
 * createWallet builds a new wallet with createSSO, stores every map entry in it, and writes the
 * result to the given path.
 */
package oracle.sysman.gcagent.addon.fetchlet.muws.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import oracle.security.pki.OracleSecretStore;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

public class WalletUtil {

	/**
	 * Reads secrets from a wallet file.
	 * @param wallet path of the wallet file
	 * @param keyNames names of the secrets to read; all secrets when null or empty
	 * @return map of secret name to secret value
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws OracleSecretStoreException
	 */
	public static Map<String, char[]> readWallet(String wallet, String[] keyNames) throws FileNotFoundException, IOException, OracleSecretStoreException {
		FileInputStream lIs = null;
		
		try {
		    File walletFile = new File(wallet);
		    lIs = new FileInputStream(walletFile);
		    // The buffer is sized to the file length so the wallet is handed over as one byte
		    // array.
		    byte[] lContent = new byte[(int) walletFile.length()];
		    new DataInputStream(lIs).readFully(lContent);
		
		    OracleWallet OraWallet = OracleWallet.getInstance(null);
		    OraWallet.setWalletArray(lContent, null);
		
		    OracleSecretStore secretStore = OraWallet.getSecretStore();
		    Map<String, char[]> secretMap = new HashMap<String, char[]>();
		    // Requested names are looked up directly. With no names given, every alias in the
		    // store is enumerated instead.
		    if(keyNames != null && keyNames.length > 0) {
		    	for(String keyName : keyNames) {
		    		secretMap.put(keyName, secretStore.getSecret(keyName));
		    	}    	
		    } else {
		    	for (Enumeration iter = secretStore.internalAliases(); iter.hasMoreElements(); ) { 
	                String keyName = (String) iter.nextElement(); 
	                secretMap.put(keyName, secretStore.getSecret(keyName));
	            }
		    }
		    return secretMap;
		} finally {
			// Closes the stream whether the read succeeded or threw.
			if (lIs != null) {
				lIs.close();
			}
	    }
	}
	

	public static void createWallet(String wallet, Map<String, char[]> secretMap) throws Exception {

		FileOutputStream lFos = null;
		try {
			OracleWallet oraWallet = OracleWallet.getInstance(null);
			oraWallet.createSSO();
			OracleSecretStore secretStore = oraWallet.getSecretStore();
			for(Map.Entry<String, char[]> secret : secretMap.entrySet()) {
	            secretStore.setSecret(secret.getKey(), secret.getValue());
			}
			oraWallet.setSecretStore(secretStore);
			// An existing file at this path is overwritten.
			lFos = new FileOutputStream(wallet);
			lFos.write(oraWallet.getWalletArrayB(true));
			lFos.flush();
		} catch(Exception e) {
			// Only the message of the caught exception is kept; it is not chained as a cause, so
			// its stack trace is lost.
			throw new Exception("Failed to write wallet file '" + wallet + "' [" + e.getMessage()+"]"); 
		} finally {
			if (lFos != null) {
				lFos.close();
			}
		}
	}	
}
