// Stand-in for the Niagara host: a value that may sit in a slot.
package javax.baja.sys;

public abstract class BValue extends BObject
{
  public BValue newCopy() { return this; }
}
