// Stand-in for the Niagara host: a control point: out, facets and a proxy extension; a writable one takes the highest-priority non-null of in1..in16 and fallback.
package javax.baja.control;

import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.status.BStatus;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BControlPoint extends BComponent
{
  public static final Property facets = newProperty(0, BFacets.NULL, null);
  public static final Property proxyExt = newProperty(0, new NullProxyExt(), null);

  public BFacets getFacets() { return (BFacets) get(facets); }

  public void setFacets(BFacets v) { set(facets, v, null); }

  public BAbstractProxyExt getProxyExt() { return (BAbstractProxyExt) get(proxyExt); }

  public void setProxyExt(BAbstractProxyExt v) { set(proxyExt, v, null); }

  public BStatusValue getOutStatusValue() { return (BStatusValue) get("out"); }

  public boolean isWritablePoint() { return this instanceof BIWritablePoint; }

  /** Out becomes the active input (writable) or the proxy's read value, with the proxy's status bits. */
  public void doExecute()
  {
    BStatusValue value = isWritablePoint() ? activeInput() : null;
    if (value == null) value = getProxyExt().getReadValueOrNull();
    if (value == null) value = getOutStatusValue();
    BStatusValue out = (BStatusValue) value.newCopy();
    out.setStatus(BStatus.make(value.getStatus().getBits() | getProxyExt().getProxyStatusBits()));
    set("out", out);
  }

  /** The highest-priority input whose status is not null, else null. */
  private BStatusValue activeInput()
  {
    for (int level = 1; level <= 17; level++)
    {
      BStatusValue in = (BStatusValue) get(level == 17 ? "fallback" : "in" + level);
      if (in != null && !in.getStatus().isNull()) return in;
    }
    return null;
  }

  @Override
  public void started() throws Exception
  {
    doExecute();
  }

  @Override
  public void changed(Property property, Context cx)
  {
    String name = property.getName();
    if (!isRunning() || !isWritablePoint() || !(name.equals("fallback") || name.matches("in\\d+"))) return;
    doExecute();
    if (activeInput() != null) getProxyExt().onExecute(getOutStatusValue(), cx);
  }

  /** The extension of a point that proxies nothing. */
  static final class NullProxyExt extends BAbstractProxyExt
  {
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(NullProxyExt.class);
  }
}
