// Stand-in for the Niagara host: base of the host's object interfaces.
package javax.baja.sys;

public interface BInterface extends BIObject
{
}
