// Stand-in for the Niagara host: a component whose history configuration the host watches.
package javax.baja.history;

import javax.baja.sys.BInterface;
import javax.baja.sys.Property;

public interface BIHistorySource extends BInterface
{
  void historyConfigChanged(BHistoryConfig config, Property property);
}
