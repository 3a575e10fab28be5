// Stand-in for the Niagara host: the MQTT driver network: its worker thread, the client ids in use and the device count.
package com.tridium.mqttClientDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BWorker;
import javax.baja.util.Lexicon;

public abstract class BAbstractMqttDriverNetwork extends BDeviceNetwork
{
  public static final Lexicon lex = Lexicon.make(BAbstractMqttDriverNetwork.class);

  /** The most devices one network takes. */
  private static final int DEVICE_LIMIT = 100;

  public BAbstractMqttDriverNetwork() {}

  public BWorker getWorker() { return worker; }

  /** The devices anywhere under this network. */
  public List<BDevice> getBDeviceList()
  {
    List<BDevice> devices = new ArrayList<>();
    collect(this, devices);
    return devices;
  }

  private static void collect(javax.baja.sys.BComponent base, List<BDevice> devices)
  {
    for (javax.baja.sys.BComponent kid : base.getChildren(javax.baja.sys.BComponent.class))
    {
      if (kid instanceof BDevice) devices.add((BDevice) kid);
      else collect(kid, devices);
    }
  }

  /** Counts one more device; null while the network has room, else the reason it has none. */
  public synchronized String incrementDeviceCount()
  {
    if (deviceCount >= DEVICE_LIMIT) return lex.get("exceededDeviceLimit");
    deviceCount++;
    return null;
  }

  public void addUniqueClientId(String clientId) { CLIENT_IDS.add(clientId); }

  public void removeClientIdFromList(String clientId) { CLIENT_IDS.remove(clientId); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractMqttDriverNetwork.class);

  private final BWorker worker = new BWorker();
  private int deviceCount;
  private static final Set<String> CLIENT_IDS = ConcurrentHashMap.newKeySet();
}
