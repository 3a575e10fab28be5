// Stand-in for the Niagara host: a struct of dynamic slots.
package javax.baja.sys;

public class BVector extends BStruct
{
  public BVector() {}

  public Property add(String name, BValue value) { return addSlot(name, value, 0); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVector.class);
}
