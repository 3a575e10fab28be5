/*
 * Subscribes to driver devices and forwards changes of their status property to one callback per
 * device. subscribeDevice registers both the subscription and the callback. event() keeps only
 * property-changed events on the status slot and finds the callback by source component.
 * unsubscribeDevice drops both.
 */
package com.norlaria.niagarasparkplugb.export;

import java.util.HashMap;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.baja.driver.BDevice;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BComponentEventMask;
import javax.baja.sys.BValue;
import javax.baja.sys.Subscriber;

public class DeviceSubscriber extends Subscriber {

  /**
   * Keyed by the device component; subscribing the same device again replaces its callback.
   */
  private final HashMap<BComponent, Consumer<BValue>> listeners = new HashMap<>();

  public static final Logger logger = Logger
      .getLogger("emalyticsSparkplugB.server");

  public DeviceSubscriber() {
    setMask(BComponentEventMask.make(1)); //nur CHANGED Events abonnieren
  }

  @Override
  public void event(BComponentEvent event) {
    if (event.getId() == BComponentEvent.PROPERTY_CHANGED) { // im Optimalfall auch hier nochmal prüfen
      BComponent src = event.getSourceComponent();
      String propName = event.getSlot().getName();

      if (BDevice.status.getName().equals(propName)) { // nur status auswerten
        BValue value = event.getValue();

        // Events from a component with no registered callback, such as one already unsubscribed,
        // are ignored.
        Consumer<BValue> callback = listeners.get(src);
        if (callback != null) {
          callback.accept(value);
        }
      }
    }
  }

  public void unsubscribeDevice (BDevice device) {
    this.unsubscribe(device);
    // The subscription is removed before the callback, so no new events should be delivered for
    // the device once the map entry is gone.
    listeners.remove(device);
  }

  public void subscribeDevice(BDevice device, Consumer<BValue> listener) {
    this.subscribe(device);
    listeners.put(device, listener);

    logger.finest("Subscribed device for status changes: " + device.getSlotPath());
  }
}
