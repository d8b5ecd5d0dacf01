package com.melveria.orblite;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Performs one SOAP 1.2 authentication call and acts as its own SAX handler for the reply.
 * initiate builds the body with postString from model values, posts it over HTTPS and parses the
 * response. endElement picks out Status, Message, URL, TimeoutURL and SessionID by local name,
 * ignoring case. didFinishParsing then normalizes the result: success needs a base URL and a
 * timeout URL, and a failure always carries a message. ORBLite.requestDidFinish reads the public
 * result fields; testInitWithFile runs the same parse on a supplied stream.
 */
public class ORBRequest extends DefaultHandler {
    static final String kWrapperTag = "AuthenticateUserResult";
    static final String kStatusTag = "Status";
    static final String kMessageTag = "Message";
    static final String kURLTag = "URL";
    static final String kTimeoutURLTag = "TimeoutURL";
    static final String kSessionIDTag = "SessionID";
    boolean accumulatingParsedCharacterData;
    /**
     * Collects the text of the current element; cleared at each start and end tag.
     */
    StringBuilder currentParsedCharacterData;
    /**
     * Defaults to false and only a Status element can set it.
     */
    public boolean isSuccess;
    public String message;
    public String baseUrl;
    public String timeoutUrl;
    public String sessionId;    
    
    ORBViewManager delegate;
    
    public ORBRequest(ORBViewManager del) {
        delegate = del;
    }

    // Escapes text so it can be placed inside an XML element
    static String xmlEscape(String s) {
        // Ampersands go first so the "&" of the entities added afterwards is not escaped again:
        // "a<b&c" gives "a&lt;b&amp;c". String.valueOf turns a null value into the text "null".
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public String postString() {
        // IsRegistration is the inverse of the stored flag: true until the first successful login
        // marks the device registered.
        String regString = "true";
        if (ORBModel.theModel().deviceIsRegistered()) {
            regString = "false";
        }
        String postString = 
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
            "xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">" +
            "<soap12:Body>" +
            "<AuthenticateUser xmlns=\"http://tempuri.org/\">" +
            "<request\n>" +
            "<OPID>" + xmlEscape(ORBModel.theModel().userIdentifier) + "</OPID>" +
            "<Pswd>" + xmlEscape(ORBModel.theModel().userPassword) + "</Pswd>" +
            "<DeviceID>" + ORBModel.theModel().deviceIdentifier() + "</DeviceID>" +
            "<IsRegistration>" + regString + "</IsRegistration>" +
            "<DeviceDescription>" + xmlEscape(ORBModel.theModel().deviceDescription()) + "</DeviceDescription>" +
            "</request>\n" +
            "</AuthenticateUser>\n" +
            "</soap12:Body>\n" +
            "</soap12:Envelope> ";
        return postString;
    }
    
    public void testInitWithFile(InputStream input) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill in localName, which endElement matches on;
            // without it localName can be empty.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(input, this);
            didFinishParsing();
        } catch (Exception e) {
            isSuccess = false;
            message = "Could not connect to ORB.  Please check your internet connection and try again.";
        }
    }
    
    public void initiate() {
        // One fixed endpoint; each call opens a new connection.
        String url = "https://auth.service.example/mobileservices/authentication.asmx";
        try {     
            URL url2 = new URL(url);
            HttpsURLConnection con = (HttpsURLConnection)url2.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/soap+xml");  
            con.connect();
            
            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(postString());
            wr.flush();            
            
            // getInputStream sends the request and throws on an HTTP error status, which the catch
            // turns into the generic connection message.
            InputStream ins = con.getInputStream();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(ins, this);
            // Runs only after a full parse; any parse or I/O exception skips it and sets the
            // result fields directly in the catch.
            didFinishParsing();
        } catch (Exception e) {
            Log.e("ORBLite", String.valueOf(e.getLocalizedMessage()));
            isSuccess = false;
            message = "Could not connect to ORB.  Please check your internet connection and try again.";
        }
    }
    
    /**
     * With Status "Pass" and URL "u" but no TimeoutURL, isSuccess becomes false with the generic
     * message. A missing SessionID on success becomes "", and a failure with no Message gets the
     * generic text.
     */
    public void didFinishParsing() {
        if (isSuccess) {
            if (sessionId == null || sessionId.length() < 1) {
                sessionId = "";
            }
           
            if (baseUrl == null || baseUrl.length() < 1 || timeoutUrl == null || timeoutUrl.length() < 1) {
                isSuccess = false;
                message = "Could not connect to ORB.  Please check your internet connection and try again.";
            }
        } else {
            if (message == null || message.length() < 1) {
                message = "Could not connect to ORB.  Please check your internet connection and try again.";
            }
        }
    }
    
    public void startDocument() throws SAXException {
        super.startDocument();
        // A new buffer per document, so a reused handler does not carry text over.
        currentParsedCharacterData = new StringBuilder();
    }
   
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        // Dropping text seen before a child tag keeps a parent's leading text out of the child's
        // value.
        currentParsedCharacterData.setLength(0);
    }
    public void characters(char[] ch, int start, int length) throws SAXException {
       super.characters(ch, start, length);
       // SAX may split one element's text across several calls, so the pieces are appended.
       currentParsedCharacterData.append(ch, start, length);
    }
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);
        Log.d("ORBLite", "Tag "+localName);
        if (localName.equalsIgnoreCase(kStatusTag)) {
            // A substring test: "Passed" counts as success, but "pass" does not, because contains
            // is case-sensitive.
            isSuccess = currentParsedCharacterData.toString().contains("Pass");
        } else if (localName.equalsIgnoreCase(kMessageTag)) {
            message = currentParsedCharacterData.toString();
        } else if (localName.equalsIgnoreCase(kURLTag)) {
            baseUrl = currentParsedCharacterData.toString();
        } else if (localName.equalsIgnoreCase(kTimeoutURLTag)) {
            timeoutUrl = currentParsedCharacterData.toString();
        } else if (localName.equalsIgnoreCase(kSessionIDTag)) {
            sessionId = currentParsedCharacterData.toString();
        }
        // Cleared at every start and end tag, so each field sees only its own text.
        currentParsedCharacterData.setLength(0);
    }
   
    public void endDocument() throws SAXException {
        super.endDocument();
    }
    
    public class myKeystore extends KeyStore {
        protected myKeystore(KeyStoreSpi keyStoreSpi, Provider provider,
                String type) {
            super(keyStoreSpi, provider, type);
        }
        public boolean isCertificateEntry() {
            return true;
        }
    }
    
}
