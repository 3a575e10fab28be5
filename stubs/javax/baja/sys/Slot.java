// Stand-in for the Niagara host: a named slot (property or action) of a complex.
package javax.baja.sys;

public interface Slot
{
  String getName();
}
