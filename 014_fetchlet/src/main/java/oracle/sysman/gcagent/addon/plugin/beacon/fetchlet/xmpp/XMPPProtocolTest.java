package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.xmpp;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Properties;

import oracle.sysman.emSDK.agent.logging.Logger;
import oracle.sysman.emSDK.agent.logging.LoggerFactory;
import oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.AbstractProtocolTest;
import oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.CustomBufferedReader;
import oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.ProtocolTestException;
import oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.ProtocolTestUtils;
import oracle.sysman.gcagent.common.Base64Coder;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMPPProtocolTest extends AbstractProtocolTest 
{
  
  private static final Logger s_log = LoggerFactory.getLogger(XMPPProtocolTest.class);
  private static String PLAIN_AUTH_MECHANISM = "PLAIN";
  private String contact = null;
  private boolean isTLSConnectionMode = false;
  private boolean isTLSRequired = false;
  private String saslAuthMechanism = null;
  private String sessionID = null;
  
    
  public XMPPProtocolTest(Properties request)
  {
    super(request);
  }
  
  protected void validateAndInit(Properties request) throws ProtocolTestException 
  {
    s_log.debug("Validating the XMPP input parameters...");

    contact = request.getProperty("contact_name");
    if (contact !=null) {
      contact = contact.trim();
    }
    if (contact == null || contact.length() == 0) {
      throw new ProtocolTestException("XMPP_EMPTY_CONTACT", null, null, super.getBundle());  
    }
    
    super.validateAndInit(request);
    
    if (getUserID(super.getUserName()).equals(getUserID(contact))
        && getDomain(super.getUserName()).equals(getDomain(contact))) {
      throw new ProtocolTestException("XMPP_USER_AND_CONTACT_CAN_NOT_BE_SAME", 
                                      new String[] {super.getUserName(), contact}, null, super.getBundle());
    }

    s_log.debug("Validation of XMPP input parameters completed.");
  }

  public void validateRequest(Properties request) throws ProtocolTestException 
  {
    ProtocolTestException pte = null;
    try {
      validateAndInit(request);
    } catch (Exception ex) {
       pte = new ProtocolTestException("XMPP Test failed", ex);
    }
    if (pte != null) {
      Object[] resultArray = new Object[7];
      resultArray[0] = new Long(0);
      resultArray[1] = new Long(0);
      resultArray[2] = new Long(0);
      resultArray[3] = new Long(0);
      resultArray[4] = new Long(0);
      resultArray[5] = new Long(0);
      resultArray[6] = ProtocolTestUtils.getExceptionMessage(pte.getCause());
      pte.setResult(resultArray);
      throw pte;
    }
  }
  
  /**
   * Executes the Test for XMPP Protocol.
   *
   * @param request Request properties which contain the necessary inputs to run the test
   *
   * @return result Object array containing following information : status, total time, timerarray <Result Array>
   *    status = 1 , if test succeed and 0 if test failed.
   *    total time = total time to execute test.
   */
  public Object[] executeTest(Properties request) throws ProtocolTestException  {
    s_log.debug("XMPP Test execution started...");
    long totalTime = 0;
    long connectionTime = 0;
    long loginTime = 0;
    long contactListingTime = 0;
    long msgDeliveryTime = 0;
    int status = 1;
    String message = super.getBundleMessage("TEST_SUCCESS", null);

    //When TLS is requested, the connection is opened as PLAIN and upgraded to TLS through STARTTLS.
    if (super.getSecureConnectionMode().equals("TLS")) {
      isTLSConnectionMode = true;
      super.setSecureConnectionMode("PLAIN");    
    }
    
    sessionID = ProtocolTestUtils.getRandomName(super.getAgentHome(), super.getBeaconName(), super.getTxnName(), false);
        
    ProtocolTestException pte = null;
    try {
      connectionTime = openConnection();
      s_log.debug("Connect Time:- " + connectionTime);
      
      //Start the communication with XMPP server
      connectionTime += startCommunication();
      s_log.debug("Total Connect Time:- " + connectionTime);
      
      loginTime = login();
      s_log.debug("Login Time:- " + loginTime);

      if (isTLSConnectionMode && (saslAuthMechanism != null)) {
        //After SASL authentication over TLS, restart the stream and bind the resource/session
        loginTime += startSASLCommunication();
        s_log.debug("Total Login Time:- " + loginTime);
      }
        
      contactListingTime = refreshRoster();
      s_log.debug("Roster retrieval Time:- " + contactListingTime);
      
      msgDeliveryTime = sendMessage();
      s_log.debug("Message Send Time:- " + msgDeliveryTime);
      
      logout() ;

      totalTime = connectionTime + loginTime + contactListingTime + msgDeliveryTime;
      s_log.debug("Total Time:- " + totalTime);

      status = 1;
    } catch (Exception ex) {
      status = 0;
      message = ProtocolTestUtils.getExceptionMessage(ex);
      pte = new ProtocolTestException("XMPP Test failed", ex);
    }
    
    if (isTLSConnectionMode) {
      super.setSecureConnectionMode("TLS");
    }
    
    Object[] resultArray = new Object[7];
    resultArray[0] = new Long(status);
    resultArray[1] = new Long(totalTime);
    resultArray[2] = new Long(connectionTime);
    resultArray[3] = new Long(loginTime);
    resultArray[4] = new Long(contactListingTime);
    resultArray[5] = new Long(msgDeliveryTime);
    resultArray[6] = message;
      
    if (pte != null) {
      pte.setResult(resultArray);
      throw pte;
    }
    s_log.debug("XMPP Test executed successfully.");
    return resultArray;
  }

  protected void cleanup() 
  {
    isTLSConnectionMode = false;
    isTLSRequired = false;
    saslAuthMechanism = null;
    sessionID = null;
    super.cleanup();
  }

  /**  
  * This method establish the TCP connection to the XMPP server and will also start 
  * the custom reader thread which will read the response from the XMPP server.
  *
  * @throws ProtocolTestException
  */
  protected long openConnection() throws ProtocolTestException 
  {
    long start = System.currentTimeMillis();
 
    //Open the TCP Connection; the upgrade to TLS goes on over the connection already open
    if (!isTLSRequired) {
      super.getSocketConnection();
    }

    if (isTLSRequired) {
      try {
        //Close the reader to try to get the TLS Socket Connection
        CustomBufferedReader br = (CustomBufferedReader)super.getSocketReader();
        br.close(false);
      } catch (Exception ex) {
        //Exceptions can be ignored
      }
      super.setSocketTimeout(super.getTimeout());
      //Again try to get the TLS Connection
      super.getTLSSocketConnection(getDomain(super.getUserName()));
    }
    
    super.setSocketTimeout(100);
    s_log.debug("Starting the XMPP Reader thread...");
    //XMPP Custom Reader - Reads Response from the server
    CustomBufferedReader socketReader = (CustomBufferedReader)super.getSocketReader();
    ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
    Thread readerThread = new Thread(threadGroup, socketReader, "CustomXMLStreamReaderThread -" + threadGroup.activeCount() + 1);
    readerThread.setPriority(Thread.NORM_PRIORITY + 1);
    readerThread.start();
    socketReader.setExecThread(readerThread);
    s_log.debug("XMPP Reader thread started.");
    
    return System.currentTimeMillis() - start;
  } 
  
  /**  
  * This method will establish the XMPP communication with the server. This is the first method 
  * which has to be called after the connection has been established.
  *
  * @throws ProtocolTestException
  */
  private long startCommunication( ) throws ProtocolTestException
  {  
    long start = System.currentTimeMillis(); 
    
    //Start XMPP Communcation
    XMLDocument doc = sendStreamPacket();
    
    if (isTLSConnectionMode) {
      NodeList startTlsNodeList = doc.getElementsByTagName("starttls");
      int startTlsNodeLength = startTlsNodeList.getLength();
      if (startTlsNodeLength <= 0) {
        CustomBufferedReader customReader = (CustomBufferedReader)super.getSocketReader();
        throw new ProtocolTestException("XMPP_STARTTLS_NOT_FOUND", new String[] {customReader.getCurrentResponse()}, null, super.getBundle());
      }
      
      //TLS was requested and STARTTLS is offered, so the connection is upgraded
      isTLSRequired = true;
      //Start TLS Connection
      sendStartTlsPacket();
      //Negotiate TLS
      doc = startTLSCommunication();
      
      NodeList mechanismNodeList = doc.getElementsByTagName("mechanism");
      int length = mechanismNodeList.getLength();
      if (length > 0) {
        //Mechanism Tag is exists in this response. Read the Auth Mechanism value
        Node node;
        String mechanism;
        for (int i=0; i<length; i++) {
          node = mechanismNodeList.item(i);
          mechanism = node.getFirstChild().getNodeValue();
          if (mechanism != null && mechanism.trim().equalsIgnoreCase(PLAIN_AUTH_MECHANISM)) {
            saslAuthMechanism = PLAIN_AUTH_MECHANISM;
            break;
          }
        }
        if (saslAuthMechanism == null) {
          //Unsupported Auth Mechanism
          throw new ProtocolTestException("XMPP_UNSUPPORTED_AUTH_MECHANISM", null, null, super.getBundle());  
        }
      }
    }
    return System.currentTimeMillis() - start; 
  }

  /**  
  * This method will establish the TLS communication with the XMPP server. After the STARTTLS Packet has been sent and 'proceed'
  * Packet has been received from the server, the connection will be upgraded to TLS Connection. All the communication 
  * will be done over TLS Connection
  *
  * @throws ProtocolTestException
  */
  private XMLDocument startTLSCommunication() throws ProtocolTestException
  { 
    openConnection();
    XMLDocument doc = sendStreamPacket();
    NodeList startTlsNodeList = doc.getElementsByTagName("starttls");
    int startTlsNodeLength = startTlsNodeList.getLength(); 
    if (startTlsNodeLength > 0) {
      CustomBufferedReader customReader = (CustomBufferedReader)super.getSocketReader();
      throw new ProtocolTestException("XMPP_STARTTLS_EXISTS_TLS", new String[] {customReader.getCurrentResponse()}, null, super.getBundle());
    }
    return  doc;
  }

  /**  
  * This method restarts the stream after SASL authentication and, when the server offers them,
  * sends the resource bind and session packets.
  *
  * @throws ProtocolTestException
  */
  private long startSASLCommunication( ) throws ProtocolTestException
  {
    long start = System.currentTimeMillis(); 
    XMLDocument doc = sendStreamPacket();
    NodeList startTlsNodeList = doc.getElementsByTagName("starttls");
    int startTlsNodeLength = startTlsNodeList.getLength(); 
    if (startTlsNodeLength > 0) {
      CustomBufferedReader customReader = (CustomBufferedReader)super.getSocketReader();
      throw new ProtocolTestException("XMPP_STARTTLS_EXISTS_TLS", new String[] {customReader.getCurrentResponse()}, null, super.getBundle());
    }
    NodeList bindNodeList = doc.getElementsByTagName("bind");
    if ( bindNodeList.getLength() > 0 ) {
      sendBindPacket();
    }
    NodeList sessionNodeList = doc.getElementsByTagName("session");
    if (sessionNodeList.getLength() > 0) {
      sendSessionPacket();
    }
    return System.currentTimeMillis() - start;  
  }
  
  /**  
  * This method will send the stream packet, which is the first packet to open the XMPP connection.
  * @throws ProtocolTestException
  */
  private XMLDocument sendStreamPacket() throws ProtocolTestException 
  {
    String domain = getDomain(super.getUserName());
    
    //XMPP is opened over TLS connection
    String connectionPacket = "";
    if (isTLSConnectionMode) {
      connectionPacket = "<stream:stream xmlns='jabber:client' "
                                 + "xmlns:stream='http://etherx.jabber.org/streams' to='" + domain + "' version='1.0'>";
    } else {
      connectionPacket = "<stream:stream xmlns='jabber:client' "
                                 + "xmlns:stream='http://etherx.jabber.org/streams' to='" + domain + "'>";
    }
    s_log.debug("Stream Packet:- " + connectionPacket);
    XMLDocument doc = null;
    try {
      if (isTLSConnectionMode) {
        doc = processPacket(connectionPacket, new String[] {"stream", "features"}, null);
      } else {
        doc = processPacket(connectionPacket, new String[] {"stream"}, null);  
      }
    } catch (Exception ioe) {
      throw new ProtocolTestException("XMPP_STREAM_ERROR", new String[] {ProtocolTestUtils.getExceptionMessage(ioe)}, ioe, super.getBundle());
    }
    
    return doc;
  }  
  
  /**  
  * This method will send the STARTTLS Packet, which is to upgrade the existing TCP connection to TLS connection.
  * This method is to be called after stream packet is sent to XMPP server.
  *
  * @throws ProtocolTestException
  */
  private void sendStartTlsPacket() throws ProtocolTestException  {
    try {
      String startTlsPacket = "<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>";
      s_log.debug("Starttls Packet:- " + startTlsPacket);
      processPacket(startTlsPacket, new String[] {"proceed"}, null);
    } catch (Exception ex) {
      throw new ProtocolTestException("XMPP_PROCEED_NOT_FOUND", new String[] {ProtocolTestUtils.getExceptionMessage(ex)}, ex, super.getBundle());
    }
  }
  
  /**
   * Binds the session ID as the resource of the stream.
   */
  private void sendBindPacket() throws ProtocolTestException {
    try {
      String bindPacket = "<iq id='sn-1' type='set'>"
                               + "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'>"
                               + "<resource>" + sessionID  + "</resource>"
                               + "</bind>"
                               + "</iq>";
      s_log.debug("Bind Packet:- " + bindPacket);
      processPacket(bindPacket, new String[] {"iq"}, "sn-1");
    } catch (Exception ex) {
      throw new ProtocolTestException("XMPP_BIND_ERROR", new String[] {ProtocolTestUtils.getExceptionMessage(ex)}, ex, super.getBundle());
    }
  }
    
  private void sendSessionPacket() throws ProtocolTestException {
    try {
      String sessionPacket = "<iq id='sn-2' type='set' to='" + getDomain(super.getUserName())  + "'>"
                                  + "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>" 
                                  + "</iq>";
      s_log.debug("Session Packet:- " + sessionPacket);
      processPacket(sessionPacket, new String[] {"iq"}, "sn-2");
    } catch (Exception ex) {
      throw new ProtocolTestException("XMPP_SESSION_ERROR", new String[] {ProtocolTestUtils.getExceptionMessage(ex)}, ex, super.getBundle());
    }
  }
  
  /**  
  * This method will login to XMPP server. SASL authentication is used when a supported
  * SASL mechanism was found, otherwise non SASL authentication is used.
  *
  * @throws ProtocolTestException
  */
  private long login() throws ProtocolTestException {
    long loginTime = 0;
    if (saslAuthMechanism == null) {
      loginTime = nonSASLAuthenticate();
    } else {
      loginTime = SASLauthenticate();  
    }
    return loginTime;
  }
  
  /**  
  * This method authenticates the user credentials using the SASL mechanism 'PLAIN'.
  *
  * @throws ProtocolTestException
  */
  private long SASLauthenticate() throws ProtocolTestException {
    long start = System.currentTimeMillis();
    try {   
      StringBuffer stanza = new StringBuffer();
      stanza.append("<auth mechanism='").append(PLAIN_AUTH_MECHANISM);
      stanza.append("' xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>");
      s_log.debug("SASL Authentication Packet:- " +  stanza.toString() + "******</auth>");
      
      String userID = getUserID(super.getUserName());
      String authenticationText = '\0'+ userID + '\0' + super.getPassword();
      stanza.append(Base64Coder.encode(authenticationText.getBytes("UTF-8"))); 
      stanza.append("</auth>");
      processPacket(stanza.toString(), new String[] {"success"}, null);  
    } catch (Exception ioe) {
      throw new ProtocolTestException("XMPP_SASL_AUTH_FAILED", new String[] {ProtocolTestUtils.getExceptionMessage(ioe)}, ioe, super.getBundle());
    }
    return System.currentTimeMillis() - start;
  }
  
  /**  
  * This method authenticates the user credentials with the jabber:iq:auth query (non SASL).
  *
  * @throws ProtocolTestException
  */
  private long nonSASLAuthenticate() throws ProtocolTestException  {
    long start = System.currentTimeMillis();
    try {
      String userID = getUserID(getUserName());
      String password = escapeXml(super.getPassword());
      String loginPacket = "<iq id='sn-0' type='set'>"
                                 + "<query xmlns='jabber:iq:auth'>"
                                 + "<username>" + userID + "</username>"
                                 + "<password>" + password + "</password>"
                                 + "<resource>" + sessionID + "</resource>"
                                 + "</query>"
                                 + "</iq>";
      s_log.debug("Non SASL Authentication Packet:- " + loginPacket.replace(userID, "******").replace(password, "******"));
      processPacket(loginPacket, new String[] {"iq"}, "sn-0");
    } catch (Exception ex) {
      throw new ProtocolTestException("XMPP_AUTH_FAILED", new String[] {ProtocolTestUtils.getExceptionMessage(ex)}, ex, super.getBundle()); 
    }
    return System.currentTimeMillis() - start;
  }

  /**  
  * This method retrieves the user's contact list from the server over the logged in connection.
  * @throws ProtocolTestException
  */
  private long refreshRoster() throws ProtocolTestException {
    long start = System.currentTimeMillis();
    try {
      String rosterPacket = "<iq id='sn-3' type='get' from='" + super.getUserName() + "/" + sessionID +"'>"
                                 + "<query xmlns='jabber:iq:roster'></query>" 
                                 + "</iq>"; //In user/resource, resource is mandatory
      s_log.debug("Roster Packet:- " +  rosterPacket);
      processPacket(rosterPacket, new String[] {"iq"}, "sn-3");
    } catch (Exception ex) {
      throw new ProtocolTestException("LISTING_OF_ROSTER_FAILED", new String[] {ProtocolTestUtils.getExceptionMessage(ex)}, ex, super.getBundle());
    }
    return System.currentTimeMillis() - start;
  }
    
  /**  
  * This method sends an instant message to the configured contact.
  * @throws ProtocolTestException
  */
  private long sendMessage() throws ProtocolTestException  {
    long start = System.currentTimeMillis();
    try{
      String msg = "EM Beacon(" + ProtocolTestUtils.removeInvalidChars(ProtocolTestUtils.getLocalHostName()) + ") Test Message";
     
      //Send Message to the server
      String sendMsgPacket = "<message to='" + contact + "'" +
                                      " from='" + super.getUserName() +"/" + sessionID + "'" +
                                      " xml:lang='en' id='sn-6' type='chat'>" +
                                      "<thread>" + sessionID + "</thread>" +
                                      "<body>" + msg + "</body>" +
                                      "</message>";
      s_log.debug("Send Message Packet:- " + sendMsgPacket);
      //Just send the packet, Dont expect any response from the server
      BufferedWriter socketWriter = super.getSocketWriter();
      socketWriter.write(sendMsgPacket);
      socketWriter.flush();
    }catch(Exception ex){
      throw new ProtocolTestException("XMPP_SEND_MSG_FAILED", new String[] {ProtocolTestUtils.getExceptionMessage(ex)}, ex, super.getBundle());
    }
    return System.currentTimeMillis() - start;
  }  
 
  /**  
  * This method will send logout packet to XMPP server.
  */
  private long logout() throws ProtocolTestException {
    long start = System.currentTimeMillis();
    try {
      String logoutPacket = "</stream:stream>";
      s_log.debug("Logout Packet:- " + logoutPacket);
      //Just send the packet, Dont expect any response from the server
      BufferedWriter socketWriter = super.getSocketWriter();
      socketWriter.write(logoutPacket);
      socketWriter.flush();
    } catch (Exception ex) {
      throw new ProtocolTestException("XMPP_LOGOUT_FAILED", new String[] {ProtocolTestUtils.getExceptionMessage(ex)}, ex, super.getBundle());
    }
    return System.currentTimeMillis() - start;
  }
  
  /**  
  * This method will send the XMPP Packet to the server and wait for the valid response from the server.
  *
  * @param packet
  * @param validResponseTagNames
  * @param idForIQStanza
  * @return XMLDocument
  * @throws ProtocolTestException
  */
  private XMLDocument processPacket (String packet, String[] validResponseTagNames, String idForIQStanza) throws ProtocolTestException {
    try {
      BufferedWriter socketWriter = super.getSocketWriter();
      socketWriter.write(packet);
      socketWriter.flush();
    } catch (Exception ex) {
      throw new ProtocolTestException("SOCKET_WRITE_ERROR", new String[] {ProtocolTestUtils.getExceptionMessage(ex)}, ex, super.getBundle());
    } 
    
    CustomBufferedReader customReader = (CustomBufferedReader)super.getSocketReader();
    XMLDocument doc = null;
    try {
      doc = customReader.readXMLResponse(validResponseTagNames, idForIQStanza);
    } catch (IOException ioe) {
      throw new ProtocolTestException("SOCKET_READ_ERROR", new String[] {ProtocolTestUtils.getExceptionMessage(ioe)}, ioe, super.getBundle()); 
    }
    
    //Check for any error in the response
    NodeList errorNodeList = doc.getElementsByTagName("error");
    if (errorNodeList.getLength() > 0 ) {
      Node node = errorNodeList.item(0).getFirstChild();
      throw new ProtocolTestException("XMPP_ERROR_WITH_CODE", new String[] {node.getNodeName()}, null, super.getBundle());  
    }
    //Check for any failure in TLS/SASL
    NodeList failureNodeList = doc.getElementsByTagName("failure");
    if (failureNodeList.getLength() > 0 ) {
      Node node = failureNodeList.item(0);
      String nameSpaceURI = node.getNamespaceURI();
      if (nameSpaceURI != null) {
        Node childNode;
        if (nameSpaceURI.equals("urn:ietf:params:xml:ns:xmpp-tls")) {
          throw new ProtocolTestException("XMPP_TLS_NEGOTIATION_FAILED", null, null, super.getBundle());  
        } else if (nameSpaceURI.equals("urn:ietf:params:xml:ns:xmpp-sasl")) {
          childNode = node.getFirstChild();  
          throw new ProtocolTestException("XMPP_ERROR_WITH_CODE", new String[] {childNode.getNodeName()}, null, super.getBundle());  
        }
      }
    }

    //Check whether the Valid Response Node exists or not
    for (int i=0; i<validResponseTagNames.length; i++) {
      NodeList tagNodeList = doc.getElementsByTagName(validResponseTagNames[i]);
      if (tagNodeList.getLength() <= 0) {
        throw new ProtocolTestException("XMPP_RESPONSE_ERROR", new String[] {customReader.getCurrentResponse()}, null, super.getBundle());  
      }
    }
       
    NodeList iqPacketNodeList = doc.getElementsByTagName("iq");
    int iqPacketNodeListSize = iqPacketNodeList.getLength();
    if (iqPacketNodeListSize > 0) {
      Node iqNode;
      String id, type, from;
      Node idNode, typeNode, fromNode;
      NamedNodeMap attributeNodeMap;
      for (int i=0; i<iqPacketNodeListSize; i++) {
        id = null; 
        type = null; 
        from = null;
        iqNode = iqPacketNodeList.item(i);
        attributeNodeMap = iqNode.getAttributes();   
        idNode = attributeNodeMap.getNamedItem("id");
        if (idNode != null) {
          id = idNode.getNodeValue();  
        }
        typeNode = attributeNodeMap.getNamedItem("type");
        if (typeNode != null) {
          type = typeNode.getNodeValue();  
        }
        fromNode = attributeNodeMap.getNamedItem("from");
        if (fromNode != null) {
          from = fromNode.getNodeValue();  
        }
        
        if (idForIQStanza != null && id != null && id.indexOf(idForIQStanza) >= 0 && (type==null || type.indexOf("result")<0)) {
          //The IQ answer to our request is not of type 'result'
          throw new ProtocolTestException("XMPP_RESPONSE_ERROR", new String[] {customReader.getCurrentResponse()}, null, super.getBundle());  
        }     
      }
    }
    
    return doc;
  }
  
  private String getDomain(String imUserName)
  {
    int atIndex = imUserName.indexOf("@");
    return (atIndex >= 0)?imUserName.substring(atIndex + 1, imUserName.length()):"";
  }
  
  private String getUserID(String imUserName)
  {
    int atIndex = imUserName.indexOf("@");
    return (atIndex >= 0)?imUserName.substring(0, atIndex):imUserName;
  }

  private String escapeXml(String value)
  {
    if (value == null) {
      return null;
    }
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
  }
 }
