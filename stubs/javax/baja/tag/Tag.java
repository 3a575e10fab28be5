// Stand-in for the Niagara host: a tag: an id with a value; a marker tag carries true.
package javax.baja.tag;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;

public final class Tag
{
  public Tag(String qname, BIDataValue value)
  {
    this.id = Id.newId(qname);
    this.value = value;
  }

  /**
   * A marker tag made here carries BBoolean.TRUE, unlike Niagara, where a marker tag's value is
   * BMarker.MARKER.
   */
  public static Tag newTag(String qname) { return new Tag(qname, BBoolean.TRUE); }

  public static Tag newTag(String qname, String value) { return new Tag(qname, BString.make(value)); }

  public static Tag newTag(String qname, boolean value) { return new Tag(qname, BBoolean.make(value)); }

  public static Tag newTag(String qname, double value) { return new Tag(qname, BDouble.make(value)); }

  public static Tag newTag(String qname, float value) { return new Tag(qname, BDouble.make(value)); }

  public static Tag newTag(String qname, int value) { return new Tag(qname, BInteger.make(value)); }

  public static Tag newTag(String qname, long value) { return new Tag(qname, BDouble.make(value)); }

  public Id getId() { return id; }

  public BIDataValue getValue() { return value; }

  @Override
  public String toString() { return id + "=" + value; }

  private final Id id;
  private final BIDataValue value;
}
