/*
 * Sends JSON to a VNN server's system-config upload endpoints and runs each reply through the
 * injected ResponseParser before returning it. sendToVNN posts to /upload at the given address.
 * sendCompressedDataToVnn tries the first address in secretvnn.txt with /upload2 and falls back to
 * the given address. register builds on sendToVNN: it posts the trimmed key, turns an empty or
 * failed reply into CouldNotReachVNNException and an unparsable one into BadKeyException, then
 * initializes the keystore and seeds the truststore from it.
 */
package com.elnoto.libraries.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cysalio.vnnjsonobjects.RegistrationItem;
import com.cysalio.vnnjsonobjects.RegistrationReplyItem;
import com.cysalio.vnnjsonobjects.RegistrationReplyMessage;
import com.cysalio.vnnjsonobjects.ResponseParser;
import com.elnoto.libraries.security.keystore.KeyStoreService;
import com.elnoto.libraries.security.truststore.TrustStoreService;
import com.elnoto.security.SecureContext;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class VnnContact {

	private static Logger log = Logger.getLogger(VnnContact.class.getName());

	/**
	 * Read as a relative file name; its text is trimmed and split on newlines into candidate
	 * addresses.
	 */
	public static final String SECRET_VNN="secretvnn.txt";
	
	@Inject
	private ResponseParser responseParser;
	
	@Inject
	@SecureContext.Cloud
	private WebUtils webUtils;

	@Inject
	private KeyStoreService keyStoreService;
	
	@Inject
	private TrustStoreService trustStoreService;
	
	
	public String sendToVNN(String json, String vnnIP){
		//prefix https:// unless vnnIP already carries a scheme
		String httpAddress;
		if (vnnIP.startsWith("http")){
			httpAddress = vnnIP;
		} else {
			httpAddress = "https://" + vnnIP;
		}
		httpAddress +="/rest/systemconfig/upload";

		URI uri = null;
		try {
			uri = new URI(httpAddress);
		} catch (URISyntaxException e) {
			log.error("Could not parse URI: "+ httpAddress);
		}
		try {
			String response = webUtils.sendJSONToURL(json, uri, true, 20000, false);
			responseParser.parse(response);
			return response;
		}catch(SocketTimeoutException ex){
			log.debug("Socket timeout when sending to vnn, uh oh");
			return "";
		}
	}

	public String sendCompressedDataToVnn(String data, String vnnIP){

		// Any exception on the secretvnn.txt path, including a timeout or a reply the parser
		// rejects, is logged and falls through to vnnIP, so a failing secret address still lets
		// the upload go out.
		try {
			if( FileSystemUtils.FileExists(SECRET_VNN)){
				String secretVnnIpText = FileSystemUtils.ReadTextFile(SECRET_VNN).trim();
				String [] secretIps = secretVnnIpText.split("\n");
				// only the first listed address is used
				for( String ip : secretIps ) {
					String secretVnnUrl = ip.trim();					
					String secHttp;
					if( secretVnnUrl.startsWith("http")){
						secHttp = secretVnnUrl;
					} else {
						secHttp = "https://" + secretVnnUrl;
					}
					secHttp += "/rest/systemconfig/upload2";
					URI uri = null;
				 	try {
						uri = new URI(secHttp);
					} catch (URISyntaxException e) {
						log.error("Could not parse URI: "+ secHttp);
					}
				 	log.debug("Sending secretly to " + secHttp);
	        		// Unlike the fallback call below, this call passes 20000 as an extra argument
	        		// to sendJSONToURL.
	        		String response = webUtils.sendJSONToURL(data, uri, true, 20000, true);
	        		responseParser.parse(response);
	        		return response;
				}
			}
		} catch( Exception e){
			log.debug("ALT VNN CAUSING ISSUES");
			log.error("",e);
		}	
		
		
		// Reached when secretvnn.txt is absent or its address failed; builds the /upload2 address
		// from vnnIP the same way sendToVNN builds /upload.
		String httpAddress;
		if (vnnIP.startsWith("http")){
			httpAddress = vnnIP;
		} else {
			httpAddress = "https://" + vnnIP;
		}
		httpAddress +="/rest/systemconfig/upload2";

		URI uri = null;
		try {
			uri = new URI(httpAddress);
		} catch (URISyntaxException e) {
			log.error("Could not parse URI: "+ httpAddress);
		}
		try {
			String response = webUtils.sendJSONToURL(data, uri, true, true);
			responseParser.parse(response);
			return response;
		}catch(SocketTimeoutException ex){
			log.debug("Socket timeout in vnncontact when sending json");
			return "";
		}
	}
	
	

	
	public RegistrationReplyItem register(String regKey, String vnnIP) throws BadKeyException, CouldNotReachVNNException{
		//Send key to VNN for validation
		RegistrationItem regItem = new RegistrationItem();
		// A null key stays null and is still sent.
		if(regKey!=null) regKey = regKey.trim();
		regItem.registrationKey = regKey;

		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String regJson = gson.toJson(regItem);
		String response = null;
		try{
			response = sendToVNN(regJson, vnnIP);
		}
		catch(Exception e1){
			log.error("",e1);
			throw new CouldNotReachVNNException("Could not validate key - Error reaching VNN");
		}
		log.debug("Reply from VNN with key " + response);
		RegistrationReplyMessage regReply = null;

		if( response == null || response.trim().equals("") ){
			log.debug("Key could not be validated, communication error");
			throw new CouldNotReachVNNException("response from server was null");
		}

		//parse response, either a regReply with good key info, or failure
		try{
			// A reply that is not valid RegistrationReplyMessage JSON is treated as a rejected
			// key.
			regReply = gson.fromJson(response.trim(), RegistrationReplyMessage.class);
		} catch( Exception e ){			
			throw new BadKeyException("Key was bad");
		} 
			
		//regReply was good, so key was good
		try {
			// Store failures are only logged, so registration still returns the reply message. The
			// keystore goes first because the truststore is seeded from its certificate chain.
			if( !keyStoreService.isInitialized() ) {
				keyStoreService.initializeKeyStore();
			}
		 }catch ( Exception e ) {
			 log.error("Error initializing keystore", e);			
		}
		
		try {
			if ( !trustStoreService.isInitialized() ) {
				trustStoreService.initializeTrustStore();
				// The keystore's first certificate is added only when the truststore was not yet
				// initialized, so repeated registrations do not add it again.
				trustStoreService.addCertificate( (X509Certificate) keyStoreService.getCertificateChain()[0] );
			}
		} catch ( Exception e ) {
			 log.error("Error initializing truststore", e);
		}
	
		return regReply.message;
	}
	
	public static class BadKeyException extends Exception {
		public BadKeyException(String message){super(message);}
	}
	public static class CouldNotReachVNNException extends Exception {
		public CouldNotReachVNNException(String message){super(message);}
	}

	

}
