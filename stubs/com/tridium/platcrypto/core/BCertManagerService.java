// Stand-in for the Niagara host: the certificate manager; it trusts what the JVM's trust store trusts.
package com.tridium.platcrypto.core;

import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.security.crypto.ICryptoManager;
import javax.baja.sys.BComponent;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class BCertManagerService extends BComponent implements ICryptoManager
{
  /** A TLS socket factory for the protocol named by the tag (tlsv1_2 gives TLSv1.2). */
  public SocketFactory getClientSocketFactory(ClientTlsParameters parameters) throws Exception
  {
    String protocol = parameters.getProtocol().replace("tlsv", "TLSv").replace('_', '.');
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init((java.security.KeyStore) null);
    SSLContext context = SSLContext.getInstance(protocol);
    context.init(null, tmf.getTrustManagers(), null);
    return context.getSocketFactory();
  }
}
