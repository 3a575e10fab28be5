// Stand-in for the Niagara host: the station's certificate manager.
package javax.baja.security.crypto;

public interface ICryptoManager
{
}
