// Stand-in for the Niagara host: a tag id: dictionary and name, written "dict:name".
package javax.baja.tag;

public final class Id
{
  public static Id newId(String qname)
  {
    int colon = qname.indexOf(':');
    return colon < 0 ? new Id("", qname) : new Id(qname.substring(0, colon), qname.substring(colon + 1));
  }

  private Id(String dictionary, String name)
  {
    this.dictionary = dictionary;
    this.name = name;
  }

  public String getDictionary() { return dictionary; }

  public String getName() { return name; }

  public String getQName() { return dictionary.isEmpty() ? name : dictionary + ":" + name; }

  @Override
  public boolean equals(Object o) { return o instanceof Id && ((Id) o).getQName().equals(getQName()); }

  @Override
  public int hashCode() { return getQName().hashCode(); }

  @Override
  public String toString() { return getQName(); }

  private final String dictionary;
  private final String name;
}
