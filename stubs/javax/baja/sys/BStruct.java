// Stand-in for the Niagara host: a complex value whose changes are reported by the component holding it.
package javax.baja.sys;

public abstract class BStruct extends BComplex
{
}
