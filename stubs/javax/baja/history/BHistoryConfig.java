// Stand-in for the Niagara host: the configuration of a history; a change of it is handed to the BIHistorySource that holds it.
package javax.baja.history;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComplex;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BTypeSpec;

public class BHistoryConfig extends BStruct
{
  public static final Property id = newProperty(0, BHistoryId.make("/station/history"), null);
  public static final Property source = newProperty(0, BOrdList.make(BOrd.DEFAULT), null);
  public static final Property timeZone = newProperty(0, BTimeZone.getLocal(), null);
  public static final Property recordType = newProperty(0, BTypeSpec.make("history", "HistoryRecord"), null);
  public static final Property capacity = newProperty(0, BCapacity.UNLIMITED, null);

  public BHistoryConfig() {}

  public BHistoryConfig(BHistoryId id, BTypeSpec recordType)
  {
    setId(id);
    setRecordType(recordType);
  }

  public BHistoryId getId() { return (BHistoryId) get(id); }

  public void setId(BHistoryId v) { set(id, v, null); }

  public void setSource(BOrdList v) { set(source, v, null); }

  public void setTimeZone(BTimeZone v) { set(timeZone, v, null); }

  public void setRecordType(BTypeSpec v) { set(recordType, v, null); }

  public BCapacity getCapacity() { return (BCapacity) get(capacity); }

  public void setCapacity(BCapacity v) { set(capacity, v, null); }

  @Override
  public void set(Property property, BValue value, Context cx)
  {
    BValue old = get(property);
    super.set(property, value, cx);
    if (old.equals(value)) return;
    for (BComplex p = getParent(); p != null; p = p.getParent())
    {
      if (p instanceof BIHistorySource)
      {
        ((BIHistorySource) p).historyConfigChanged(this, property);
        return;
      }
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryConfig.class);
}
