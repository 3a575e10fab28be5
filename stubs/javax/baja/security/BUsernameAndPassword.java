// Stand-in for the Niagara host: user name and password credentials.
package javax.baja.security;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUsernameAndPassword extends BStruct
{
  public static final Property username = newProperty(0, "", null);
  public static final Property password = newProperty(0, BPassword.DEFAULT, null);

  public BUsernameAndPassword() {}

  public String getUsername() { return getString(username); }

  public void setUsername(String v) { setString(username, v, null); }

  public BPassword getPassword() { return (BPassword) get(password); }

  public void setPassword(BPassword v) { set(password, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUsernameAndPassword.class);
}
