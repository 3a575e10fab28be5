// Stand-in for the Niagara host: a handle on one history.
package javax.baja.history;

import javax.baja.sys.BInterface;

public interface BIHistory extends BInterface
{
}
