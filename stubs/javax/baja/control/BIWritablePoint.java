// Stand-in for the Niagara host: a control point with a priority array of inputs.
package javax.baja.control;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIWritablePoint extends BInterface
{
  Type TYPE = Sys.loadType(BIWritablePoint.class);
}
