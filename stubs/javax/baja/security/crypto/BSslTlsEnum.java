// Stand-in for the Niagara host: the TLS protocol versions a client may ask for.
package javax.baja.security.crypto;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BSslTlsEnum extends BFrozenEnum
{
  public static final BSslTlsEnum tlsv1_2 = new BSslTlsEnum(0);
  public static final BSslTlsEnum tlsv1_3 = new BSslTlsEnum(1);

  private BSslTlsEnum(int ordinal) { super(ordinal); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSslTlsEnum.class);
}
