// Stand-in for the Niagara host: an object resolution descriptor: "|"-joined parts such as station:, slot:/a/b, h:1f, virtual:/a, bql:.
package javax.baja.naming;

import java.util.ArrayList;
import java.util.List;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.control.BControlPoint;
import javax.baja.data.BIDataValue;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOrd extends BSimple implements BIDataValue
{
  public static final BOrd DEFAULT = new BOrd("null");

  public static BOrd make(String ord) { return new BOrd(ord); }

  public static BOrd make(BOrd base, BOrd child) { return new BOrd(base.ord + "|" + child.ord); }

  private BOrd(String ord) { this.ord = ord; }

  public BObject get(BObject base) { return resolve(base).get(); }

  public OrdTarget resolve() { return resolve(null); }

  public OrdTarget resolve(BObject base)
  {
    if (this.equals(DEFAULT)) throw new IllegalStateException("Null ord");
    BObject current = base;
    for (String part : ord.split("\\|"))
    {
      int colon = part.indexOf(':');
      String scheme = colon < 0 ? part : part.substring(0, colon);
      String body = colon < 0 ? "" : part.substring(colon + 1);
      switch (scheme)
      {
        case "local": break;
        case "station":
          current = Sys.getStation();
          if (current == null) throw new IllegalStateException("No station running");
          break;
        case "slot":
          current = path(body.startsWith("/") ? root(current) : current, body, false);
          break;
        case "virtual":
          current = path(current, body, true);
          break;
        case "h":
          BComponent c = root(current).getComponentSpace() == null ? null : root(current).getComponentSpace().findByHandle(body);
          if (c == null) throw new IllegalStateException("Unresolved handle " + body);
          current = c;
          break;
        case "bql":
          current = query((BComponent) current, body);
          break;
        default: throw new IllegalStateException("Unknown ord scheme " + scheme);
      }
    }
    return new OrdTarget(current);
  }

  private static BComponent root(BObject base)
  {
    if (base == null) return Sys.getStation();
    BComplex c = (BComplex) base;
    while (c.getParent() != null) c = c.getParent();
    return (BComponent) c;
  }

  private static BObject path(BObject base, String path, boolean virtual)
  {
    BObject current = base;
    for (String name : path.split("/"))
    {
      if (name.isEmpty()) continue;
      if (virtual) name = name.replace("~24", "$");
      BValue next = name.equals("..") ? ((BComplex) current).getParent() : ((BComplex) current).get(name);
      if (next == null) throw new IllegalStateException("Unresolved slot " + name + " in " + path);
      current = next;
    }
    return current;
  }

  /** The one query the module makes: the control points under the base. */
  private static BObject query(BComponent base, String query)
  {
    // Only a query of the form "select ... from control:ControlPoint" is accepted in this stub,
    // and the rows are the control points under the base themselves, whatever the select names.
    // Niagara's BQL parses general queries and returns the selected columns.
    if (!query.matches("select .* from control:ControlPoint")) throw new IllegalStateException("Unsupported query " + query);
    List<BObject> rows = new ArrayList<>();
    collect(base, rows);
    return new ResultTable(rows);
  }

  private static final class ResultTable extends BObject implements BITable<BObject>
  {
    ResultTable(List<BObject> rows) { this.rows = rows; }

    @Override
    public TableCursor<BObject> cursor()
    {
      return TableCursor.over(rows);
    }

    private final List<BObject> rows;
  }

  private static void collect(BComponent base, List<BObject> rows)
  {
    for (BComponent kid : base.getChildren(BComponent.class))
    {
      if (kid instanceof BControlPoint) rows.add(kid);
      collect(kid, rows);
    }
  }

  @Override
  public boolean equals(Object o) { return o instanceof BOrd && ((BOrd) o).ord.equals(ord); }

  @Override
  public int hashCode() { return ord.hashCode(); }

  @Override
  public String toString() { return ord; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrd.class);

  private final String ord;
}
