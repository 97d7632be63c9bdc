/*
 * Adapts the shared TLS socket creation in IAIKSecureSocketFactory to the Commons HttpClient
 * protocol-socket interface. Every createSocket overload delegates to one static factory with only
 * host and port, so each call opens a new TLS connection with host name checking.
 */
package valrito.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class IAIKSecureProtocolSocketFactory implements SecureProtocolSocketFactory 
{
    /**
     * Created at class load with no properties. This loads IAIKSecureSocketFactory and runs its
     * static SSLContext setup before any socket is requested.
     */
    private static IAIKSecureSocketFactory socketFactory = new IAIKSecureSocketFactory(null);
    /**
     * @see org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory#createSocket(java.net.Socket, java.lang.String, int, boolean)
     */
    public Socket createSocket(Socket socket, String host, int port,
            boolean autoClose) throws IOException, UnknownHostException 
    {
        return socketFactory.create(host, port, null, null);
    }
    
    /**
     * @see org.apache.commons.httpclient.protocol.ProtocolSocketFactory#createSocket(java.lang.String, int)
     */
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException 
    {
        return socketFactory.create(host, port, null, null);
    }
    
    /**
     * @see org.apache.commons.httpclient.protocol.ProtocolSocketFactory#createSocket(java.lang.String, int, java.net.InetAddress, int)
     */
    public Socket createSocket(String host, int port, InetAddress clientHost,
            int clientPort) throws IOException, UnknownHostException 
    {
        return socketFactory.create(host, port, null, null);
    }
}
