// Stand-in for the Niagara host: the station: the root of the component tree, which it mounts, starts and stops.
package javax.baja.sys;

import javax.baja.space.BComponentSpace;

public class BStation extends BComponent
{
  public BStation() { this("station"); }

  public BStation(String stationName) { this.stationName = stationName; }

  public String getStationName() { return stationName; }

  /** Mounts the tree, calls started and descendantsStarted on each component, then atSteadyState. */
  public void start()
  {
    Sys.station = this;
    BComponentSpace space = new BComponentSpace(this);
    space.mount(this);
    startTree(this);
    space.setSteady();
    steadyTree(this);
  }

  /** Calls stopped on each component, children first. */
  public void stop()
  {
    stopTree(this);
    if (Sys.station == this) Sys.station = null;
  }

  private final String stationName;
}
