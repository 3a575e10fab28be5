// Stand-in for the Niagara host: the future of a posted action.
package javax.baja.util;

public interface IFuture
{
}
