// Stand-in for the Niagara host: root of the host's object model.
package javax.baja.sys;

public abstract class BObject implements BIObject
{
  @Override
  public Type getType() { return Sys.loadType(getClass()); }

  public BIcon getIcon() { return BIcon.std("object.png"); }

  public String toString(Context cx) { return toString(); }
}
