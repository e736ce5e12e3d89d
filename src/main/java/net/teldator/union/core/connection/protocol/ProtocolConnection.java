/*
 * Handles a raw connection before and while its client exists, acting on each decoded line
 * according to the protocol recorded in the session's HttpSessionState. XML sockets get a policy
 * file, a refusal or a new client. HTTP POST lines are parsed as form parameters, matched to a
 * session by sid and handed to HttpClientIO. HTTP GET lines get the cross-domain policy, the
 * OrbiterComm page or a WebSocket handshake, and the WSDRAFT76NONCE state finishes the Draft 76
 * handshake. createClient picks the ClientConnection type for the same protocol.
 */
package net.teldator.union.core.connection.protocol;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.teldator.union.core.LocalClient;
import net.teldator.union.core.LocalServer;
import net.teldator.union.core.SessionManager;
import net.teldator.union.core.Union;
import net.teldator.union.core.connection.AbstractConnection;
import net.teldator.union.core.connection.ClientConnection;
import net.teldator.union.core.connection.Gateway;
import net.teldator.union.core.connection.websocket.Draft76Handshake;
import net.teldator.union.core.connection.websocket.WebSocketHandshake;
import net.teldator.union.core.connection.websocket.WebSocketHandshakeFactory;
import net.teldator.union.core.upc.UPCMessage;
import net.teldator.union.core.upc.UPCMethod;
import net.teldator.union.core.util.ReloadableFile;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

public class ProtocolConnection extends AbstractConnection {
	private static Logger logger = Logger.getLogger(ProtocolConnection.class);
	private static LocalServer server = Union.getInstance().getServer();
	private static String POLICY_FILE_REQUEST = "<policy-file-request/>";
	private static String GET_CROSSDOMAIN = "GET /crossdomain.xml";
	private static String GET_ORBITER = "GET /orbiter";
	private IoSession session;
	private String remoteAddress;
	private List pendingLines = new ArrayList();
	private static SessionManager clientRegistry = Union.getInstance().getSessionManager();
	/**
	 * Built once at class load, since the not-found reply is the same for every connection;
	 * Content-Length counts the message's bytes in the default charset.
	 */
	private static byte[] sessionNotFoundResponse;
	private static ReloadableFile orbiterPage = new ReloadableFile("OrbiterComm.html", 30000);
	private Set allowedOrigins;
	private static UPCMessage sessionTerminatedMessage = new UPCMessage(UPCMethod.S2C_SESSION_TERMINATED.id);

	static {
		UPCMessage sessionNotFoundMessage = new UPCMessage(UPCMethod.S2C_SESSION_NOT_FOUND.id);
		String response = 
			"HTTP/1.1 200\r\n" +
			"Cache-Control: no-cache\r\n" +
			"Content-Type: text/html; charset=UTF-8\r\n" + 
			"Access-Control-Allow-Origin: *\r\n" + 
			"Content-Length: " + sessionNotFoundMessage.toString().getBytes().length + "\r\n"+
			"\r\n" +
			sessionNotFoundMessage.toString();
		sessionNotFoundResponse = response.getBytes();
	}

	public ProtocolConnection(IoSession session, Gateway gateway, Set allowedOrigins) {
		super(gateway);
		this.session = session;
		this.allowedOrigins = allowedOrigins;
		remoteAddress = ((InetSocketAddress)this.session.getRemoteAddress()).getAddress().getHostAddress();
	}
	
	/**
	 * Reads the attribute NIOClientIO.initClient sets; MINA returns null until it is present.
	 */
	public LocalClient getClient() {
		return (LocalClient) session.getAttribute("client");
	}
	
	public Set getAllowedOrigins() {
		return allowedOrigins;
	}

	@Override
	public ClientConnection createClient() {
		HttpSessionState state = (HttpSessionState)session.getAttribute(HttpSessionState.CONTEXT_KEY);	
		if (state.protocol == ClientProtocol.HTTPPOST) {
			return new HttpClientIO(allowedOrigins);
		}
		if (state.protocol == ClientProtocol.HTTPGET
				|| state.protocol == ClientProtocol.WSDRAFT76NONCE) {
			return new WebSocketClientIO(session);
		}
		return new NIOClientIO(session);
	}
	
	@Override
	public String getAddress() {
		return remoteAddress;
	}

	@Override
	public boolean isReady() {
		return false;
	}
	
	public List getPendingLines() {
		return pendingLines;
	}
	
	public String getFirstLine() {
		return pendingLines.isEmpty() ? null : (String)pendingLines.get(0);
	}

	/**
	 * Every line is kept, not just the first; NIOClientIO.onStart replays the first one once the
	 * client exists.
	 */
	public void addLine(String data) {
		pendingLines.add(data);
		dispatch(data);
	}

	private void dispatch(String data) {
		HttpSessionState state = (HttpSessionState)session.getAttribute(HttpSessionState.CONTEXT_KEY);

		// A refusal without a reason closes the socket silently under any protocol; refusals with
		// a reason are answered per protocol below.
		if (isRefused() && getRefusalReason() == null) {
			session.closeNow();
		} else if (state.protocol == ClientProtocol.XML) {
			if (POLICY_FILE_REQUEST.equals(data)) {
				if (isRefused()) {
					session.closeNow();
				} else {
					
					if (logger.isDebugEnabled())
						logger.debug("Received PolicyFile request from ["+remoteAddress+"]. Sending ["+
									 ((NioGateway)getGateway()).getPolicyString()+"]");
					getGateway().recordEvent("SOCKETPOLICYFILE");
					session.write(((NioGateway)getGateway()).getPolicyBytes());
					session.closeOnFlush();
				}
			} else if (isRefused()) {
				// Send S2C connection refused and session terminated
				UPCMessage refused = new UPCMessage(UPCMethod.S2C_CONNECTION_REFUSED.id);
				refused.addArg(getRefusalReason(), true);
				refused.addArg(getRefusalDescription(), true);
				session.write(refused.toBytes());
				session.write(sessionTerminatedMessage.toBytes());
				// Close the socket channel contain refused connection after send is complete.
				session.closeOnFlush();
			} else {
				// Create a client if XML command received
				getGateway().recordEvent("XMLSOCKETCLIENT");
				server.createClient(this);
			}
		} else if (state.protocol == ClientProtocol.HTTPPOST) {
			if (isRefused()) {
				// Send S2C connection refused and session terminated
				UPCMessage refused = new UPCMessage(UPCMethod.S2C_CONNECTION_REFUSED.id);
				refused.addArg(getRefusalReason(), true);
				refused.addArg(getRefusalDescription(), true);
				StringBuilder msgs = new StringBuilder();
				msgs.append(refused.toString());
				msgs.append(sessionTerminatedMessage.toString());
				session.write(wrapHttpResponse(msgs.toString()).getBytes());
				// Close the socket channel contain refused connection after send is complete.
				session.closeOnFlush();
			}	else {
				Map params = parseParams(data);
				LocalClient client = clientRegistry.getSession((String)params.get("sid"));
				if (client == null) {
					// A non-blank sid that matches no session gets the prebuilt not-found reply;
					// an absent or blank sid starts a new client.
					if (params.get("sid") != null && ((String)params.get("sid")).trim().length() > 0) {
						session.write(sessionNotFoundResponse);
						session.closeOnFlush();
						return;
					}
					client = server.createClient(this);
					getGateway().recordEvent("HTTPCLIENT");
				} else {
					getGateway().recordEvent("HTTPPOLL");
				}
				if (client != null) {
					try {
						((HttpClientIO)client.getClientIO()).handleRequest(client, session, params);
					} catch (ClassCastException exception) {
						client.setClientIO(createClient());
						((HttpClientIO)client.getClientIO()).handleRequest(client, session, params);
					}
				}
			}

		} else if (state.protocol == ClientProtocol.HTTPGET) {
			if (isRefused()) {
				session.closeNow();
			}	else {
				if (data.startsWith(GET_CROSSDOMAIN)) {
					getGateway().recordEvent("HTTPPOLICYFILE");
					session.write(wrapHttpResponse(((NioGateway)getGateway()).getPolicyString()).getBytes());
					session.closeOnFlush();
				} else if (data.startsWith(GET_ORBITER)) {
					getGateway().recordEvent("ORBITER");
					session.write(wrapHttpResponse(orbiterPage.getText()).getBytes());
					session.closeOnFlush();
				} else if (data.toLowerCase().indexOf("upgrade: websocket") != -1) {
					WebSocketHandshake handshake = WebSocketHandshakeFactory.selectHandler(getHeaderValue("Sec-WebSocket-Version", data));
					if (handshake.getVersion() == ClientProtocol.WSDRAFT76) {
						session.write(((Draft76Handshake)handshake).buildResponse(data, session, state.secure, allowedOrigins));
						state.protocol = ClientProtocol.WSDRAFT76NONCE;
					} else {
						getGateway().recordEvent("WEBSOCKETCLIENT");
						server.createClient(this);
						session.write(handshake.buildHandshake(data, allowedOrigins));
						state.protocol = handshake.getVersion();
					}
				}
			}
		} else if (state.protocol == ClientProtocol.WSDRAFT76NONCE) {
			if (isRefused()) {
				session.closeNow();
			}	else {
			// generate Draft76 response message
			// and send the response to the client
			server.createClient(this);
			WebSocketHandshake handshake = WebSocketHandshakeFactory.selectHandler(null);
			session.write(((Draft76Handshake)handshake).computeResponse(data, session));
			state.protocol = ClientProtocol.WSDRAFT76; 
			}
		}
	}

	/**
	 * Finds the header name anywhere in the request, ignoring case, and returns the rest of that
	 * line after skipping two characters for ": ". For example, "Sec-WebSocket-Version: 13\r\n"
	 * gives "13". Returns null when the name is absent.
	 */
	public static String getHeaderValue(String header, String req) {
		int startIdx = req.toLowerCase().indexOf(header.toLowerCase());
		if (startIdx != -1) {
			int endIdx = req.indexOf("\r\n", startIdx);
			if (endIdx == -1) endIdx = req.length();
			return req.substring(startIdx + header.length() + 2, endIdx);
		} else
			return null;
	}
	
	/**
	 * Wraps text in a 200 response that allows any origin; Content-Length counts the body's bytes
	 * in the default charset.
	 */
	private String wrapHttpResponse(String body){
		StringBuilder buf = new StringBuilder(128);
		buf.append(
			"HTTP/1.1 200\r\n" +
			"Cache-Control: no-cache\r\n" +
			"Access-Control-Allow-Origin: *\r\n");
		buf.append("Content-Type: text/html; charset=UTF-8\r\n");
		buf.append("Content-Length: "+body.getBytes().length+"\r\n");
		buf.append("\r\n");
		buf.append(body);

		return buf.toString();
	}

	/**
	 * Maps URL-decoded names to values; a pair without '=' becomes an empty name with an empty
	 * value, and a repeated name keeps its last value. Example: "sid=ab&mode=c&rid=3" gives sid
	 * ab, mode c, rid 3.
	 */
	private Map parseParams(String data) {
		Map params = new HashMap();
		List pairs = splitParams(data);
		for (int i = 0; i < pairs.size(); i++) {
			String [] vals = splitParam((String)pairs.get(i));
			params.put(URLDecoder.decode(vals[0]), vals.length == 2 ? URLDecoder.decode(vals[1]) : "");
		}
		return params;
	}
	
	/**
	 * Splits on every '&' and always adds the text after the last one, so "a=1&&b=2" gives "a=1",
	 * "", "b=2", and an empty body gives one empty pair.
	 */
	private List splitParams(String data) {
		List pairs = new ArrayList();
		int currPos = 0;
		int endPos = data.indexOf('&');
		while (endPos != -1) {
			// Handle "&&"
			if (endPos-currPos == 1 && data.charAt(currPos) == '&') {
				pairs.add("");
				currPos = endPos;
			} else {
				pairs.add(data.substring(currPos, endPos));
				currPos = endPos+1;
			}
			endPos = data.indexOf('&', currPos);
		}
		pairs.add(data.substring(currPos));
		return pairs;
	}

	/**
	 * Splits at the first '=' only, so "d=x=y" gives "d" and "x=y"; with no '=' it logs a warning
	 * and returns two empty strings.
	 */
	private static String[] splitParam(String data) {
		String [] vals = new String[2];
		int currPos = 0;
		int endPos = data.indexOf('=');
		if (endPos != -1) {
			try {
				vals[0] = data.substring(currPos, endPos);
				vals[1] = data.substring(endPos+1);
			} catch (IndexOutOfBoundsException e) {
				logger.warn("Parameter pair ["+data+"] had split character but had exception during split.");
				vals[0] = "";
				vals[1] = "";
			}
	    } else {
	    	logger.warn("Parameter pair ["+data+"] not splittable."); 
	    	vals[0] = "";
	    	vals[1] = "";
	    }
		return vals;
	}

}
