// Stand-in for the Niagara host: an action slot.
package javax.baja.sys;

public interface Action extends Slot
{
  /** The action's default argument, null where it takes none. */
  BValue getParameterDefault();
}
