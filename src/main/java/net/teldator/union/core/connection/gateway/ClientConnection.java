/*
 * Turns the first data on each gateway session into a reply or a client registration, choosing the
 * path by the protocol stored in the session's SessionContext. handleRequest does one of several
 * things: it answers policy-file, crossdomain and orbiter requests itself and closes; it sends
 * refusal messages; it runs the two-step draft-76 WebSocket handshake by changing context.protocol
 * between calls; or it registers this connection with the server. createClientIO reads the same
 * protocol field to pick the ClientIO that later carries traffic. So whether context.protocol
 * changes before or after registerClient decides which IO a client gets. HTTP POST bodies are
 * split into name/value pairs by parseParams, splitParams and splitPair.
 */
package net.teldator.union.core.connection.gateway;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.teldator.union.core.LocalClient;
import net.teldator.union.core.LocalServer;
import net.teldator.union.core.Kernel;
import net.teldator.union.core.ServerCore;
import net.teldator.union.core.connection.BaseConnection;
import net.teldator.union.core.connection.ClientIO;
import net.teldator.union.core.connection.ConnectionHandler;
import net.teldator.union.core.connection.websocket.Draft76Protocol;
import net.teldator.union.core.connection.websocket.WebSocketProtocol;
import net.teldator.union.core.connection.websocket.WebSocketProtocolFactory;
import net.teldator.union.core.upc.UPCMessage;
import net.teldator.union.core.upc.UPCMethod;
import net.teldator.union.core.util.ReloadableFile;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

public class ClientConnection extends BaseConnection {
    private static Logger logger = Logger.getLogger( ClientConnection.class );

    private static LocalServer server = Kernel.getInstance().getServer();
    private static String policyRequest = "<policy-file-request/>";
    private static String httpPolicyRequest = "GET /crossdomain.xml";
    private static String orbiterRequest = "GET /orbiter";
    private IoSession session;
    private String address;
    private String request;
    private static ServerCore serverCore = Kernel.getInstance().getServerCore();
    private static String sessionTerminatedResponse;
    private static byte[] sessionNotFoundResponse;
    /**
     * Served as the body of any GET request whose text starts with orbiterRequest.
     */
    private static ReloadableFile orbiterPage = new ReloadableFile( "OrbiterComm.html", 30000 );
    
    private Set allowedOrigins;
    /**
     * Built once and shared. It is sent after every refusal, both on the socket path and inside
     * the HTTP POST refusal body.
     */
    private static UPCMessage terminatedMessage = new UPCMessage( UPCMethod.S2C_SESSION_TERMINATED.id );
    
    static {
        UPCMessage sessionTerminated = new UPCMessage( UPCMethod.S2C_SESSION_TERMINATED.id );
        // Built once per class load. The Content-Length counts the body's bytes in the charset
        // named by the file.encoding property, and falls back to the default charset when that
        // name is unsupported.
        sessionTerminatedResponse = 
            "HTTP/1.1 200\r\n" +
            "Cache-Control: no-cache\r\n" +
            "Content-Type: text/html; charset=UTF-8\r\n";
        try {
            sessionTerminatedResponse += "Content-Length: " + sessionTerminated.toString().getBytes( System.getProperty( "file.encoding" ) ).length + "\r\n";
        } catch ( UnsupportedEncodingException ex ) {
            sessionTerminatedResponse += "Content-Length: " + sessionTerminated.toString().getBytes().length + "\r\n";
        }
        sessionTerminatedResponse += "\r\n";
        sessionTerminatedResponse += sessionTerminated.toString();
        
        UPCMessage sessionNotFound = new UPCMessage( UPCMethod.S2C_SESSION_NOT_FOUND.id );
        // Encoded once so the HTTP POST path can write it for any unknown session ID. The length
        // uses the default charset, the same one getBytes() applies to the whole response.
        sessionNotFoundResponse = ( 
            "HTTP/1.1 200\r\n" +
            "Cache-Control: no-cache\r\n" +
            "Content-Type: text/html; charset=UTF-8\r\n" +
            "Content-Length: " + sessionNotFound.toString().getBytes().length + "\r\n" +
            "\r\n" +
            sessionNotFound.toString()
            ).getBytes();
    }
    
    public ClientConnection( IoSession session, ConnectionHandler handler, Set allowedOrigins ) {
        super( handler );
        this.session = session;
        this.allowedOrigins = allowedOrigins;
        // The cast assumes a transport whose remote address is an InetSocketAddress. Only the
        // numeric host string is kept.
        this.address = ((InetSocketAddress)this.session.getRemoteAddress()).getAddress().getHostAddress();
    }
    public Set getAllowedOrigins() {
        return allowedOrigins;
    }
    @Override
    public ClientIO createClientIO() {
        // Only HTTPPOST gets an HttpClientIO, which holds no session because each later poll
        // attaches one. HTTPGET and WSDRAFT76NONCE, the states in which WebSocket clients are
        // registered, get a WebSocketClientIO. Every other protocol, XML included, gets an
        // NIOClientIO bound to this session.
        SessionContext context = (SessionContext)session.getAttribute( SessionContext.contextKey );
        if( context.protocol == ProtocolType.HTTPPOST ) {
            return new HttpClientIO( allowedOrigins );
        } else if( context.protocol == ProtocolType.HTTPGET || context.protocol == ProtocolType.WSDRAFT76NONCE  ) {
            return new WebSocketClientIO( session );
        }
            return new NIOClientIO( session );
    }

    @Override
    public String getAddress() {
        return address;
    }
    @Override
    public boolean requiresAuth() {
        return false;
    }
    public String getRequest() {
        return request;
    }
    public void handleRequest( String request ) {
        SessionContext context = (SessionContext)session.getAttribute( SessionContext.contextKey );
        // A refusal without a reason gets no message at all: the session closes at once, before
        // the request is even stored.
        if( this.isRefused() && this.getRefusalReason() == null ) {
            session.close( true );
            return;
        }
        // Kept so NIOClientIO.onStart can parse this first socket request as the client's first
        // UPC message.
        this.request = request;
        UPCMessage message;
        switch( context.protocol ) {
            case XML:
                // Only an exact match counts. The policy is written and the session closes after
                // pending writes, so a policy request never registers a client.
                if( policyRequest.equals( request ) ) {
                    if( isRefused() ) {
                        session.close( true );
                    } else {
                        if ( logger.isDebugEnabled() ) {
                            logger.debug( "Received PolicyFile request from [" + address + "]. Sending [" + ((NioGateway)getGateway()).getPolicyText() + "]" );
                        }
                        getGateway().recordConnection( "SOCKETPOLICYFILE" );
                        session.write( ((NioGateway)getGateway()).getPolicyBytes() );
                        session.close( false );
                    }
                } else if( isRefused() ) {
                    // A refusal with a reason tells the client why, then sends session-terminated,
                    // and closes only after both writes go out.
                    message = new UPCMessage( UPCMethod.S2C_CONNECTION_REFUSED.id );
                    message.addArg( getRefusalReason(), true );
                    message.addArg( getRefusalDescription(), true );
                    session.write( message.toBytes() );
                    session.write( terminatedMessage.toBytes() );
                    session.close( false );
                } else {
                    getGateway().recordConnection( "XMLSOCKETCLIENT" );
                    // Register the client's connection with the server.
                    server.registerClient( this );
                }
                break;
            case HTTPPOST:
                if( isRefused() ) {
                    message = new UPCMessage( UPCMethod.S2C_CONNECTION_REFUSED.id );
                    message.addArg( getRefusalReason(), true );
                    message.addArg( getRefusalDescription(), true );
                    session.write( buildHttpResponse( message.toString() + terminatedMessage.toString() ).getBytes() );
                    session.close( false );
                } else {
                    // A later duplicate name overwrites an earlier one, so "sid=a&sid=b" looks up
                    // "b".
                    Map params = parseParams( request );
                    LocalClient client = serverCore.getClientBySessionID( (String)params.get( "sid" ) );
                    if( client == null ) {
                        // An unknown, non-empty session ID gets a session-not-found response.
                        if( params.get( "sid" ) != null && ((String)params.get( "sid" )).trim().length() > 0 ) {
                            session.write( sessionNotFoundResponse );
                            session.close( false );
                            return;
                        }
                        // Reached when sid is missing or blank. For example, "sid=%20" decodes to
                        // a space and counts as a new client, not an unknown session.
                        client = server.registerClient( this );
                        getGateway().recordConnection( "HTTPCLIENT" );
                    } else {
                        getGateway().recordConnection( "HTTPPOLL" );
                    }
                    // A null result from registration skips request handling here.
                    if( client != null ) {
                        try {
                            ((HttpClientIO)client.getClientIO()).handleRequest( client, session, params );
                        } catch( ClassCastException ex ) {
                            // An existing client whose ClientIO is not an HttpClientIO gets a new
                            // one. Because context.protocol is HTTPPOST here, createClientIO
                            // returns an HttpClientIO, so the retried cast succeeds.
                            client.setClientIO( createClientIO() );
                            ((HttpClientIO)client.getClientIO()).handleRequest( client, session, params );
                        }
                    }
                }
                break;
            case HTTPGET:
                if( isRefused() ) {
                    // Refused GET requests get no HTTP reply, only an immediate close.
                    session.close( true );
                } else {
                    // These are prefix tests, so "GET /crossdomain.xml HTTP/1.1" and "GET
                    // /orbiter?x=1" both match. A GET that matches none of the three cases gets no
                    // reply here.
                    if( request.startsWith( httpPolicyRequest ) ) {
                        getGateway().recordConnection( "HTTPPOLICYFILE" );
                        session.write( buildHttpResponse( ((NioGateway)getGateway()).getPolicyText() ).getBytes() );
                        session.close( false );
                    } else if( request.startsWith( orbiterRequest ) ) {
                        getGateway().recordConnection( "ORBITER" );
                        session.write( buildHttpResponse( orbiterPage.getText() ).getBytes() );
                        session.close( false );
                    } else if( request.toLowerCase().indexOf( "upgrade: websocket" ) != -1 ) {
                        // Determine which version of the protocol is being requested
                        String versionStr = getHeaderValue( "Sec-WebSocket-Version", request );
                        WebSocketProtocol protocol = WebSocketProtocolFactory.getProtocol( versionStr );
                        // Draft 76 takes two requests. This reply is written without registering
                        // the client, and the nonce state routes the next request to the
                        // WSDRAFT76NONCE case.
                        if( protocol.getType() == ProtocolType.WSDRAFT76 ) {
                            session.write( ((Draft76Protocol)protocol).getHandshakeResponse( request, session, context.secure, allowedOrigins ) );
                            context.protocol = ProtocolType.WSDRAFT76NONCE;
                        } else {
                            // registerClient runs while context.protocol is still HTTPGET, so any
                            // createClientIO call made during it picks WebSocketClientIO. The type
                            // is switched only after the handshake is written.
                            getGateway().recordConnection( "WEBSOCKETCLIENT" );
                            server.registerClient( this );
                            session.write( protocol.getHandshakeResponse( request, allowedOrigins ) );
                            context.protocol = protocol.getType();
                        }
                    }
                }
            break;

            case WSDRAFT76NONCE:
                if( isRefused() ) {
                    session.close( true );
                } else {
                    // Registration happens in the nonce state, which createClientIO also maps to
                    // WebSocketClientIO. The cast requires getProtocol(null) to return a
                    // Draft76Protocol.
                    server.registerClient( this );
                    session.write( ((Draft76Protocol)WebSocketProtocolFactory.getProtocol( null )).getNonceResponse( request, session ) );
                    context.protocol = ProtocolType.WSDRAFT76;
                }
                break;
            default:
                break;
        }
    }
    /**
     * Returns the text after "Name: " up to the next CRLF or the end. It assumes exactly one space
     * after the colon. The first match anywhere in the headers, in any letter case, is used.
     * "Sec-WebSocket-Version: 13\r\n" gives "13". If the name is absent, the result is null.
     */
    public static String getHeaderValue( String header, String headers ) {
        String result = null;
        int index = headers.toLowerCase().indexOf( header.toLowerCase() );
        if( index != -1 ) {
            int endIndex = headers.indexOf( "\r\n", index );
            if( endIndex == -1 ) {
                endIndex = headers.length();
            }
            result = headers.substring( index + header.length() + 2, endIndex );
        }
        return result;
    }
    private String buildHttpResponse( String content ) {
        // Content-Length counts content's bytes in the default charset, matching the getBytes()
        // that callers apply to the returned text; for example, "abc" gives 3. The wildcard origin
        // header lets a page from any origin read the reply.
        StringBuilder httpResponse = new StringBuilder( 128 );
        httpResponse.append( "HTTP/1.1 200\r\n" );
        httpResponse.append( "Cache-Control: no-cache\r\n" );
        httpResponse.append( "Access-Control-Allow-Origin: *\r\n" );
        httpResponse.append( "Content-Type: text/html; charset=UTF-8\r\n" );
        httpResponse.append( "Content-Length: " + content.getBytes().length + "\r\n" );
        httpResponse.append( "\r\n" );
        httpResponse.append( content );
        return httpResponse.toString();
    }
    private Map parseParams( String request ) {
        Map params = new HashMap();
        List pairs = splitParams( request );
        for( int i = 0; i < pairs.size(); i++ ) {
            String[] nameValuePair = splitPair( (String)pairs.get( i ) );
            params.put(
                URLDecoder.decode( nameValuePair[0] ),
                nameValuePair.length == 2 ? URLDecoder.decode( nameValuePair[1] ) : "" );
        }
        return params;
    }
    /**
     * Splits on each '&' and always adds the text after the last one. So "a=1&b=2" gives ["a=1",
     * "b=2"], "a=1&&b" gives ["a=1", "", "b"], and an empty request gives one empty string.
     */
    private List splitParams( String request ) {
        List result = new ArrayList();
        int start = 0;
        int end = request.indexOf( '&' );
        while( end != -1 ) {
            if( end - start == 1 && request.charAt( start ) == '&' ) {
                result.add( "" );
                start = end;
            } else {
                result.add( request.substring( start, end ) );
                start = end + 1;
            }
            end = request.indexOf( '&', start );
        }
        result.add( request.substring( start ) );
        return result;
    }
    private static String[] splitPair( String request ) {
        // Always returns two elements, split at the first '='. "sid=a=b" gives ["sid", "a=b"]. A
        // piece with no '=' gives ["", ""] and a warning, so it lands in the map under an empty
        // name.
        String[] split = new String[2];
        int start = 0;
        int index = request.indexOf( '=' );
        if( index != -1 ) {
            try {
                split[0] = request.substring( start, index );
                split[1] = request.substring( index + 1 );
            } catch( IndexOutOfBoundsException ex ) {
                logger.warn( "Parameter pair [" + request + "] had split character but had exception during split." );
                split[0] = "";
                split[1] = "";
            }
        } else {
            logger.warn( "Parameter pair [" + request + "] not splittable." );
            split[0] = "";
            split[1] = "";
        }
        return split;
    }
}
