// Stand-in for the Niagara host: the calling context handed through sets and actions.
package javax.baja.sys;

public interface Context
{
}
