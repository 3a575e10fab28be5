// Stand-in for the Niagara host: a cursor over the rows of a table.
package javax.baja.collection;

public interface TableCursor<T>
{
  boolean next();

  T get();

  /** A cursor over the rows of a list, in order. */
  static <T> TableCursor<T> over(java.util.List<T> rows)
  {
    java.util.Iterator<T> it = rows.iterator();
    return new TableCursor<T>()
    {
      @Override
      public boolean next()
      {
        if (!it.hasNext()) return false;
        row = it.next();
        return true;
      }

      @Override
      public T get() { return row; }

      private T row;
    };
  }
}
