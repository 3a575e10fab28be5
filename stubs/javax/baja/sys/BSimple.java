// Stand-in for the Niagara host: an immutable value.
package javax.baja.sys;

import java.io.IOException;

public abstract class BSimple extends BValue
{
  public String encodeToString() throws IOException { return toString(); }
}
