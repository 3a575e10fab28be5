// Stand-in for the Niagara host: a table of rows.
package javax.baja.collection;

import javax.baja.sys.BInterface;

public interface BITable<T> extends BInterface
{
  TableCursor<T> cursor();
}
