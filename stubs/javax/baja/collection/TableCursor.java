// Stand-in for the Niagara host: a cursor over the rows of a table.
package javax.baja.collection;

public interface TableCursor<T>
{
  boolean next();

  T get();
}
