package com.norlaria.niagarasparkplugb.export;

import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BComponentEventMask;
import javax.baja.sys.BValue;
import javax.baja.sys.Subscriber;

/**
 * This class subscribes to value changes of Niagara Points and calls a lambda on value change.
 */
public class PointSubscriber extends Subscriber
{
    /**
     * Holds every consumer per point. A point is subscribed in Niagara once, however many
     * consumers share it.
     */
    private final MultiValueHashMap<BComponent, Consumer<BValue>> subscriberMap = new MultiValueHashMap<BComponent, Consumer<BValue>>();
    public static final Logger logger = Logger.getLogger("emalyticsSparkplugB.server");

    public PointSubscriber() {
        // only property-changed events
        this.setMask(BComponentEventMask.make(1));
    }

    public void event(final BComponentEvent event) {
        if (event.getId() == BComponentEvent.PROPERTY_CHANGED)
        {
            final BComponent src = event.getSourceComponent();
            final String propName = event.getSlot().getName();
            // Only changes of the "out" slot are forwarded; other property changes on the same
            // point are ignored.
            if ("out".equals(propName))
            {
                final BValue value = event.getValue();
                List<Consumer<BValue>> lambdaList = subscriberMap.get(src);
                // A null list means the source has no registered consumer. Consumers run in list
                // order on the thread that delivers the event, and an exception from one skips the
                // rest.
                if (lambdaList != null)
                    lambdaList.forEach((x) ->x.accept(value));
            }

        }
    }    

    /**
     * Unsubscribe from Value Changes on Points and Stop calling the lambda specified
     */
    public void unsubscribePoint(BControlPoint point, Consumer<BValue> lambda) {
        subscriberMap.remove(point, lambda);

        // The Niagara subscription is dropped only once the map no longer holds the point, so the
        // point's other consumers keep receiving values.
        if (!subscriberMap.containsKey(point))
        {
            unsubscribe(point);
        }
    }

    /**
     * Subscribe to Value Changes on Points and call the lambda specified
     */
    public void subscribePoint(BControlPoint point, Consumer<BValue> lambda) {
        
        // This check must run before put. Once the point has been added it is always present, and
        // subscribe would never be called.
        if (!subscriberMap.containsKey(point))
        {
            subscribe(point);
        }
        
        subscriberMap.put(point,lambda);
        logger.finest("Subscribed point for property changes: " + point.getSlotPath());
    }
}
