// Stand-in for the Niagara host: a text pattern whose %a.b% parts are read from an object: parent, name, displayName or a slot.
package javax.baja.util;

import javax.baja.sys.BComplex;
import javax.baja.sys.BSimple;

public final class BFormat extends BSimple
{
  public static BFormat make(String pattern) { return new BFormat(pattern); }

  private BFormat(String pattern) { this.pattern = pattern; }

  /** The pattern with each %path% replaced by what the dotted path reads from the target; "%%" is a '%'. */
  public String format(Object target)
  {
    StringBuilder s = new StringBuilder();
    int i = 0;
    while (i < pattern.length())
    {
      int start = pattern.indexOf('%', i);
      int end = start < 0 ? -1 : pattern.indexOf('%', start + 1);
      if (end < 0)
      {
        s.append(pattern.substring(i));
        break;
      }
      s.append(pattern, i, start);
      String path = pattern.substring(start + 1, end);
      s.append(path.isEmpty() ? "%" : resolve(target, path));
      i = end + 1;
    }
    return s.toString();
  }

  private static String resolve(Object target, String path)
  {
    Object current = target;
    for (String part : path.split("\\."))
    {
      if (!(current instanceof BComplex)) return "null";
      BComplex c = (BComplex) current;
      switch (part)
      {
        case "parent": current = c.getParent(); break;
        case "name": current = c.getName(); break;
        case "displayName": current = c.getName() == null ? null : javax.baja.naming.SlotPath.unescape(c.getName()); break;
        default: current = c.get(part);
      }
    }
    return String.valueOf(current);
  }

  @Override
  public boolean equals(Object o) { return o instanceof BFormat && ((BFormat) o).pattern.equals(pattern); }

  @Override
  public int hashCode() { return pattern.hashCode(); }

  @Override
  public String toString() { return pattern; }

  private final String pattern;
}
