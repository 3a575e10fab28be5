// Stand-in for the Niagara host: a writable enum point; set writes the fallback.
package javax.baja.control;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.sys.*;

/**
 * Unlike Niagara's writable points, which also offer override, auto and emergency actions, this
 * stub has only the set action, which writes the fallback.
 */
public class BEnumWritable extends BEnumPoint implements BIWritablePoint
{
  public static final Property in1 = newProperty(Flags.TRANSIENT, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in2 = newProperty(Flags.TRANSIENT, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in3 = newProperty(Flags.TRANSIENT, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in4 = newProperty(Flags.TRANSIENT, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in5 = newProperty(Flags.TRANSIENT, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in6 = newProperty(Flags.TRANSIENT, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in7 = newProperty(Flags.TRANSIENT, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in8 = newProperty(Flags.TRANSIENT, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in9 = newProperty(Flags.TRANSIENT, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in10 = newProperty(Flags.TRANSIENT, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in11 = newProperty(Flags.TRANSIENT, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in12 = newProperty(Flags.TRANSIENT, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in13 = newProperty(Flags.TRANSIENT, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in14 = newProperty(Flags.TRANSIENT, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in15 = newProperty(Flags.TRANSIENT, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in16 = newProperty(Flags.TRANSIENT, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property fallback = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Action set = newAction(0, BDynamicEnum.DEFAULT, null);

  public void set(BDynamicEnum v) { invoke(set, v, null); }

  public void doSet(BDynamicEnum v) { set(fallback, new BStatusEnum(v, BStatus.ok), null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumWritable.class);
}
