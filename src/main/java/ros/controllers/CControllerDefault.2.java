package ros.controllers;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.json.JSONArray;
import org.json.JSONObject;
import ros.CROSUtils;
import ros.CUser;
import ros.ROS;

/*
 * Handles saving port settings from a multipart request, including uploaded
 * certificate and private key files, and the conversion of PEM and PKCS12
 * certificates into keystores.
 */
public class CControllerDefault extends CControllerBase {
	
	private static Logger log = Logger.getLogger("CControllerDefault");

	
	public void handleSavePortNewRequest(JSONObject jo, HttpServletRequest request,CUser thisUser, String requestSource, ROS ros)
	{
		log.warn("Parsing multipart request for savePortNew" );		
		FileItem tlscert = null;
		FileItem privatekey=null;
	
		
        final int maxSize = 200000; // 200 KB
        final String tempdir = "/";
        
        // Parse the request to extract form fields and files
        String port = "";
        String porttype = "";
        String sourcemask="";
        String receiverip="";
        String filename="";
        String certname = "";
    	String privKeyName ="";
    	String passphrase = "";

        try {
            DiskFileItemFactory factory = new DiskFileItemFactory();
            factory.setSizeThreshold(maxSize);
            factory.setRepository(new File(tempdir));
            ServletFileUpload upload = new ServletFileUpload(factory);
            upload.setFileSizeMax(maxSize);
            List<FileItem> items = upload.parseRequest(request);

            for (FileItem item : items) {
                if (item.isFormField()) {
                    // Process form fields
                	String fieldName = item.getFieldName();
                    String fieldValue = item.getString();

            		
                    if ("port".equals(fieldName)) {
                    	port = fieldValue;
                    } else if ("porttype".equals(fieldName)) {
                    	porttype = fieldValue;
                    } else if ("sourcemask".equals(fieldName)) {
                    	sourcemask = fieldValue;
                    } else if ("receiverip".equals(fieldName)) {
                    	receiverip = fieldValue;
                    } else if ("passphrase".equals(fieldName)) {
                    	passphrase = fieldValue;
                    } else if ("certname".equals(fieldName)) {
                    	certname = fieldValue;
                    }
                } else {
                    // Process file fields
                    if ("tlscert".equals(item.getFieldName())) {
                    	tlscert = item;
                    } else if("privateKeyFile".equals(item.getFieldName())) {
                    	privatekey= item;
                    }

                }
            }
        } catch (FileUploadBase.SizeLimitExceededException e) {
            // Exception handling for file size limit exceeded
            log.warn("Request is too large: " + e.getMessage(), e);
			jo.put("status", "error");
			jo.put("message", "Request is too large: " + e.getMessage());
			return;
        } catch (Exception e) {
            log.warn("Error parsing multipart request: " + e.getMessage(), e);
			jo.put("status", "error");
			jo.put("message", "error parsing multipart request: " + e.getMessage());
			return;
		}
        

        if (porttype.equals("Syslog TCP Encrypted")) {
            if (tlscert == null || tlscert.getName() == null || tlscert.getName().trim().isEmpty() || tlscert.getSize() <= 0) {
                log.warn("No file provided or empty file");
                jo.put("status", "error");
                jo.put("message", "No cert file provided or empty file");
                return;
            }
            else {
            	//try saving the file
		   	     certname = handleFileUpload(jo, tlscert);
		   	     if(certname.isEmpty())
		   	    	 return;
		   	     //privatekey is optional
		   	     if(privatekey==null || privatekey.getName()==null || privatekey.getName().trim().isEmpty() || privatekey.getSize() <= 0)
		   	     {
		   	    	 log.warn("No private key file provided or empty file");
		   	    	 
		   	     }
		   	     else {
		   	    	privKeyName=handleFileUpload(jo, privatekey);
		   	    	if(privKeyName.isEmpty())
		   	    		return;
		   	     }
		
            //check the certificate format
               CROSUtils.CertificateFormat certfmt = CROSUtils.getCertificateFormat(ros.getCertLocation() + certname); 
               String fileExtension = "";
               int i = certname.lastIndexOf('.');
               if (i > 0) {
                   fileExtension = certname.substring(i + 1);
               }

               if (fileExtension.equals("pem") || certfmt==CROSUtils.CertificateFormat.PEM) {
                   log.debug("Certificate format is PEM");
                   passphrase = CROSUtils.generateSecurePassword(12);  //random generated passphrase for PEM files
                   //convert pem to keystore file
                   
                   if(!validatePemCert(jo,certname,passphrase, privKeyName))
                   {
                	   return;
                   }
                   
                   
               }	
               else if (fileExtension.equals("p12") || certfmt==CROSUtils.CertificateFormat.PKCS12) {
                   // handle PKCS#12 files
                   //passphrase is required, validate file
	                if (!validateP12Cert(jo, certname, passphrase)) {
	    				   return;
	                }
               } else if (fileExtension.equals("crt") || certfmt==CROSUtils.CertificateFormat.DER) {
            	   //DER files are rejected; they have to be converted to PEM first
            	   log.warn("DER format is not supported");
					jo.put("status", "error");
					jo.put("message", "Please convert DER format to PEM format and retry");
					return;
               }
               
               else {
            	   log.warn("Invalid or Unsupported file type");
					jo.put("status", "error");
					jo.put("message", "Invalid or Unsupported file type");
					return;
               }
            }
	         
            
            }
			
            // Handle the savePortNew operation using the extracted parameters
			boolean first=true;
			String settings="{";
			if(sourcemask.length()>0)
			{
				settings+="'sourcemask':'"+sourcemask+"'";
				first=false;
			}
			
			if(porttype.equals("Netflow TCP") && receiverip.length() > 0)
			{
				if(!first) settings+=",";
				settings+="'receiverip':'"+receiverip+"'";
				first=false;
			}
			settings+="}";
			
			ros.databaseManager.addUserEvent(thisUser, requestSource, "Settings, Receivers", "savePortNew", "port="+port+",porttype="+porttype);
			String[] ports = port.split(",");
            for(int i=0;i<ports.length;i++)
            {
            	ports[i]=ports[i].trim();
            	if(ports[i].length()>0 && CROSUtils.isANumber(ports[i]))
            	{
            		String passphraseenc;
            		try {
            			if(porttype.equals("Syslog TCP Encrypted")) {
            				passphraseenc=passphrase.isEmpty()? "" : CROSUtils.encrypt(passphrase, "certpassphrase");
            				
            				ros.addPortSettings(ports[i], porttype, settings,thisUser.customerid, ROS.getKeystoreNameFromCertname(certname), passphraseenc,jo.get("certificates").toString(),thisUser, false);
            			} else {
            				ros.addPortSettings(ports[i], porttype, settings,thisUser.customerid, "", "","",thisUser, false);
            			}
            			
            		} catch (Exception e) {
						log.warn("Error encrypting passphrase: "+e.getMessage(),e);
						jo.put("status", "error");
						jo.put("message", "Error encrypting passphrase: "+e.getMessage());
						return;
					}
            	}
            	else log.warn("Port isnt a number: '"+ports[i]+"'");
            }
		
		
	}
    private boolean validatePemCert(JSONObject jo, String certname,String passphrase,String privKeyName) {
    	try {
    		convertPemToKeystore(jo,certname, passphrase,privKeyName);
    //delete cert/privkey file if its not blank        		
    if (!certname.isEmpty()) {
        File certFile = new File(ros_2.getCertLocation() + certname);
        certFile.delete();
        
    		}
    if (!privKeyName.isEmpty()) {
	    File privKeyFile = new File(ros_2.getCertLocation() + privKeyName);
	    privKeyFile.delete();
	    
		}
    	} catch (Exception e) {
    		log.warn("Error storing Certificate in keystore: " + e.getMessage(), e);
			jo.put("status", "error");
			jo.put("message", "Error storing Certificate in keystore: "+e.getMessage());
			return false;
		}
		return true;
    }
    
  
    
    
    void convertPemToKeystore(JSONObject jo,String certname, String passphrase,String privKeyName) throws Exception {
        Security.addProvider(new BouncyCastleProvider());

        String pemPath=ros_2.getCertLocation() + certname;
        String pkPath=ros_2.getCertLocation() + privKeyName;

      // Incase of no private key bundled in same pem file
        if (!privKeyName.isEmpty()) {
            PrivateKey privateKey = null;
            // Read private key
            try (PEMParser keyParser = new PEMParser(new FileReader(pkPath))) {
                Object keyObject = keyParser.readObject();
                JcaPEMKeyConverter keyConverter = new JcaPEMKeyConverter().setProvider("BC");

                if (keyObject instanceof PrivateKeyInfo) {
                    privateKey = keyConverter.getPrivateKey((PrivateKeyInfo) keyObject);
                } else if (keyObject instanceof PEMKeyPair) {
                    privateKey = keyConverter.getKeyPair((PEMKeyPair) keyObject).getPrivate();
                } else {
                    throw new IllegalArgumentException("Unsupported private key format");
                }
            }

            // Read certificate chain
            List<Certificate> certChain = new ArrayList<>();
            try (PEMParser certParser = new PEMParser(new FileReader(ros_2.getCertLocation() + certname))) {
                Object certObject;
                JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter().setProvider("BC");

                while ((certObject = certParser.readObject()) != null) {
                    if (certObject instanceof X509CertificateHolder) {
                        certChain.add(certConverter.getCertificate((X509CertificateHolder) certObject));
                    }
                }
            }

            if (certChain.isEmpty()) {
                throw new IllegalArgumentException("No certificates found in the certificate file.");
            }// Print certificate details
            printCertificateDetails(jo,certChain);

            // Create or update PKCS12 keystore
            createOrUpdateKeyStore(jo, certChain, certname, passphrase, privateKey);
        } else {

        try (PEMParser pemParser = new PEMParser(new FileReader(pemPath))) {
            Object object;
            PrivateKey privateKey = null;
            List<Certificate> certChain = new ArrayList<>();
            JcaPEMKeyConverter keyConverter = new JcaPEMKeyConverter().setProvider("BC");
            JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter().setProvider("BC");

            while ((object = pemParser.readObject()) != null) {
                if (object instanceof PEMKeyPair) {
                    privateKey = keyConverter.getKeyPair((PEMKeyPair) object).getPrivate();
                } else if (object instanceof PrivateKeyInfo) {
                    privateKey = keyConverter.getPrivateKey((PrivateKeyInfo) object);
                } else if (object instanceof X509CertificateHolder) {
                    Certificate cert = certConverter.getCertificate((X509CertificateHolder) object);
                    certChain.add(cert);
                }
            }

            if (privateKey == null || certChain.isEmpty()) {
                throw new IllegalArgumentException("PEM file must contain both a private key and at least one certificate.");
            }

            // Print certificate details
            printCertificateDetails(jo,certChain);

            // Create or update PKCS12 keystore
            createOrUpdateKeyStore(jo, certChain, certname, passphrase, privateKey);
        } catch (Exception e) {
            log.warn("Error importing pem file into keystore: " + e.getMessage(), e);
            throw new Exception("Error importing pem file into keystore: " + e.getMessage());
        }
    }
}
    
    private void createOrUpdateKeyStore(JSONObject jo, List<Certificate> certChain, String certname, String passphrase, PrivateKey privateKey) throws Exception {
        // Create or update PKCS12 keystore
		KeyStore pkcs12 = KeyStore.getInstance("PKCS12", "BC");
		
        String syslogKeyStorePath = ros_2.getCertLocation() + ROS.getKeystoreNameFromCertname(certname); // Keystore path
		
		
		pkcs12.load(null, passphrase.toCharArray());

		pkcs12.setKeyEntry(certname, privateKey, passphrase.toCharArray(), certChain.toArray(new Certificate[0]));

		try (FileOutputStream fos = new FileOutputStream(syslogKeyStorePath)) {
		    pkcs12.store(fos, passphrase.toCharArray());
		}
    }
    private void printCertificateDetails(JSONObject jo,List<Certificate> certChain) {

        JSONArray certificates = new JSONArray();
        
        for (Certificate cert : certChain) {
            if (cert instanceof X509Certificate) {
                JSONObject certDetails = new JSONObject();
                X509Certificate x509Cert = (X509Certificate) cert;

                certDetails.put("subject",x509Cert.getSubjectX500Principal().getName());
                certDetails.put("issuer",x509Cert.getIssuerX500Principal().getName());
                certDetails.put("serialNumber",x509Cert.getSerialNumber().toString(16));
                certDetails.put("validFrom",x509Cert.getNotBefore().toString());
                certDetails.put("validUntil",x509Cert.getNotAfter().toString());
                certDetails.put("version",x509Cert.getVersion());
                certDetails.put("sigAlgName",x509Cert.getSigAlgName());
                certificates.put(certDetails);
            }
        }
        jo.put("certificates", certificates);
        
    }
    
    private boolean validateP12Cert(JSONObject jo,String certname, String passphrase) {
    	
    	String certFile = (String) ros_2.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + certname;

    	
		try (FileInputStream keyStoreInput = new FileInputStream(certFile);) {
		    KeyStore keyStore = KeyStore.getInstance("PKCS12");
		    keyStore.load(keyStoreInput,  passphrase.toCharArray());
		
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, passphrase.toCharArray());
        }
        catch (Exception e) {
			log.warn("Error importing key", e);
			jo.put("status", "error");
			jo.put("message", "Error importing certificate: "+e.getMessage());			
			return false;
		}
		//file imported, validated, ok, return
		return true;
    }
    private String handleFileUpload(JSONObject jo, FileItem fileItem)
    {
    	String filename = "";
    	log.warn("handleFileUpload");
    	 	
    			   	        try  {
    			   	            // Get the file name and directory to save it in
    			   	            String targetDir = (String) ros_2.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator;
    			   	         
     			   	            String originalFilename = new File(fileItem.getName()).getName();
    			   	            
    			   	            String sanitizedFilename = sanitizeFilename(originalFilename);
    			   	            // Avoid overwriting existing files
    			   	            String destPath = targetDir + sanitizedFilename;
    			   	            File destFile = new File(destPath);

    			   	            // Add timestamp to the filename
    			   	            String nameWithoutExt = sanitizedFilename;
    			   	            String extension = "";
    			   	            int dotIndex = sanitizedFilename.lastIndexOf('.');
    			   	            if (dotIndex > 0) {
    			   	                nameWithoutExt = sanitizedFilename.substring(0, dotIndex);
    			   	                extension = sanitizedFilename.substring(dotIndex);
    			   	            }

    			   	            // Generate timestamp
    			   	            String timestamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date());
    			   	            sanitizedFilename = nameWithoutExt + "_" + timestamp + extension;

    			   	            // Update destPath with new filename
    			   	            destFile = new File(targetDir + sanitizedFilename);

    			   	            // Write the file
    			   	            fileItem.write(destFile);

    			   	            log.info("File uploaded successfully: " + destFile.getAbsolutePath());
    			   	            filename = sanitizedFilename;
    			   	                
    				              
    			   	        } catch (Exception e) {
    			   	            log.error("Error uploading file", e);
    			   	            jo.put("status","error");
    			   	            jo.put("message","Error uploading file: "+e.getMessage());
    			   	        }
    	return filename;
    }
	private String sanitizeFilename(String input) {
	    // Replace path separators and other characters not allowed in file names with underscores
	    return input.replaceAll("[\\\\/:*?\"<>|]", "_");
	}
}
