// Stand-in for the Niagara host: hands out the station's certificate manager.
package javax.baja.security.crypto;

import com.tridium.platcrypto.core.BCertManagerService;

public final class CertManagerFactory
{
  private CertManagerFactory() {}

  public static ICryptoManager getInstance() { return INSTANCE; }

  private static final ICryptoManager INSTANCE = new BCertManagerService();
}
