// Stand-in for the Niagara host: a property slot.
package javax.baja.sys;

public interface Property extends Slot
{
  boolean isEquivalentToDefaultValue(BValue value);
}
