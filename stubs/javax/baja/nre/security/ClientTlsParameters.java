// Stand-in for the Niagara host: the TLS settings of a client connection.
package javax.baja.nre.security;

public class ClientTlsParameters
{
  public ClientTlsParameters(String protocol) { this.protocol = protocol; }

  public String getProtocol() { return protocol; }

  private final String protocol;
}
