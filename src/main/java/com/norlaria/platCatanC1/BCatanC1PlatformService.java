/*
 * Exposes the host's CPU and board temperatures as read-only, non-persisted Celsius status values
 * by querying a CoAP server on the loopback address. serviceStarted adjusts the process-wide
 * Californium standard configuration and creates one client per temperature resource.
 * serviceStopped shuts both clients down and clears them. Each poll runs the base platform poll
 * while the service is running, then reads both temperatures; a failed read keeps the previous
 * number but flags it as fault. Both client fields are shared between start, stop and polling, so
 * a poll with no clients ends in the fault path.
 */
package com.norlaria.platCatanC1;

import com.tridium.platform.BPlatform;
import com.tridium.platform.BPlatformService;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.TimeUnit;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.config.CoapConfig;
import org.eclipse.californium.elements.config.Configuration;

@NiagaraType
@NiagaraProperties(
    {
        @NiagaraProperty(
                name = "platformServiceDescription",
                type = "String",
                defaultValue = "Catan C1 Platform Service",
                override = true,
                flags = Flags.READONLY
        ),
        @NiagaraProperty(
                name = "cpuTemperature",
                type = "BStatusNumeric",
                defaultValue = "new BStatusNumeric()",
                flags = Flags.READONLY | Flags.TRANSIENT,
                facets = @Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"celsius\")")
        ),
        @NiagaraProperty(
            name = "boardTemperature",
            type = "BStatusNumeric",
            defaultValue = "new BStatusNumeric()",
            flags = Flags.READONLY | Flags.TRANSIENT,
            facets = @Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"celsius\")")
        ),
    }
)

public class BCatanC1PlatformService extends BPlatformService {
  public static final Property platformServiceDescription = newProperty(
      Flags.READONLY,
      "Catan C1 Platform Service",
      null
  );

  public BStatusNumeric getCpuTemperature() {
    return (BStatusNumeric)get(cpuTemperature);
  }

  public void setCpuTemperature(BStatusNumeric v) {
    set(cpuTemperature, v, null);
  }

  // Transient, so the value is not saved and is rebuilt from the latest poll.
  public static final Property cpuTemperature = newProperty(
      Flags.READONLY | Flags.TRANSIENT,
      new BStatusNumeric(),
      BFacets.make(BFacets.UNITS, BUnit.getUnit("celsius"))
  );

  public BStatusNumeric getBoardTemperature() {
    return (BStatusNumeric)get(boardTemperature);
  }

  public void setBoardTemperature(BStatusNumeric v) {
    set(boardTemperature, v, null);
  }

  public static final Property boardTemperature = newProperty(
      Flags.READONLY | Flags.TRANSIENT,
      new BStatusNumeric(),
      BFacets.make(BFacets.UNITS, BUnit.getUnit("celsius"))
  );

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCatanC1PlatformService.class);
  
  @Override
  public void serviceStarted() throws Exception {
    super.serviceStarted();
    
    // The standard configuration is static and shared across the process, so these settings reach
    // any other Californium user there too; they are applied before the clients below are created.
    Configuration.setStandard(Configuration.createStandardWithoutFile());
    
    Configuration config = Configuration.getStandard();
    config.set(CoapConfig.TOKEN_SIZE_LIMIT, 2);
    // With a 300 ms initial timeout doubled on each of 3 retransmissions, a confirmable request
    // keeps trying for at least 300+600+1200+2400 = 4500 ms, close to the 5 s poll period.
    config.set(CoapConfig.ACK_TIMEOUT, 300, TimeUnit.MILLISECONDS);
    config.set(CoapConfig.MAX_RETRANSMIT, 3);
    
    clientCpuTemp = new CoapClient("coap://127.0.0.1:5683/sys/cpuTemperature");
    clientBoardTemp = new CoapClient("coap://127.0.0.1:5683/sys/boardTemperature");
  }
  
  @Override
  public void serviceStopped() throws Exception {
    super.serviceStopped();
    
    // The null checks let stop run safely when start never created the clients.
    if(clientCpuTemp != null) {
      clientCpuTemp.shutdown();
    }
    
    clientCpuTemp = null;
    
    if(clientBoardTemp != null) {
      clientBoardTemp.shutdown();
    }
    
    clientBoardTemp = null;
  }
  
  public boolean isValidPlatform() {
    // Case-sensitive substring test on the host id.
    return Sys.getHostId().contains("PxC");
  }

  @Override
  public Type[] getServiceTypes() { return new Type[]{ TYPE }; }

  @Override
  public String getLicenseFeature() {
    return "pxcEmalytics";
  }

  @Override
  public String getLicenseVendor() {
    return "pxc";
  }

  @Override
  public BIcon getIcon() {
    return icon;
  }
  
  public BRelTime getPollFrequency() {
    return BRelTime.makeSeconds(5);
  }
  
  // The poll timer starts once the service gets a subscriber.
  protected boolean startPollTimerOnSubscribe() {
    return true;
  }
  
  @Override
  public void doPoll(Context cx) {
    // Only the base poll depends on the running state; the temperature reads below happen on every
    // poll.
    if(isRunning()) {
      super.doPoll(cx);
    }
    
    loadPlatformServiceRuntimeInformation();
  }
  
  public void loadPlatformServiceRuntimeInformation() {
    try { 
      // The network call runs with this class's own permissions, so callers further up the stack
      // need no socket permission.
      CoapResponse resp = AccessController.doPrivileged((PrivilegedExceptionAction<CoapResponse>) () -> {
        return this.clientCpuTemp.get();
      });
      
      // A null or unsuccessful response becomes an exception so that it takes the same fault path
      // as a parse or transport error.
      if(resp == null) { 
        throw new Exception("no response");
      }
      if(!resp.isSuccess()) {
        throw new Exception("response error : " + resp.getCode());
      }
      
      // the payload carries thousandths of a degree
      setCpuTemperature(new BStatusNumeric(LinuxOsServices.CpuTemp.parseFrom(resp.getPayload()).getCpuTemp()/1000.0d, BStatus.ok));
    } catch(Exception ex) {
      BPlatform.log.warning("failed to get cpu temperature: " + ex.getMessage());
      
      // Keeps the last good number with fault status; before any success this is the default value
      // of a new BStatusNumeric.
      setCpuTemperature(new BStatusNumeric(getCpuTemperature().getValue(), BStatus.fault));
    }
    
    // A separate try block means a CPU read failure does not stop the board read.
    try { 
      CoapResponse resp = AccessController.doPrivileged((PrivilegedExceptionAction<CoapResponse>) () -> {
        return this.clientBoardTemp.get();
      });
      
      if(resp == null) { 
        throw new Exception("no response");
      }
      if(!resp.isSuccess()) {
        throw new Exception("response error : " + resp.getCode());
      }
      
      // Dividing by 1000.0d keeps the fraction, so a payload value of 38500 becomes 38.5 °C.
      setBoardTemperature(new BStatusNumeric(LinuxOsServices.BoardTemp.parseFrom(resp.getPayload()).getBoardTemp()/1000.0d, BStatus.ok));
    } catch(Exception ex) {
      BPlatform.log.warning("failed to get board temperature: " + ex.getMessage());
      
      setBoardTemperature(new BStatusNumeric(getBoardTemperature().getValue(), BStatus.fault));
    }
  }

  private static final BIcon icon = BIcon.std("platform.png");
  // Set in serviceStarted and cleared in serviceStopped; outside that window a poll fails into the
  // fault branch.
  private CoapClient clientCpuTemp;
  private CoapClient clientBoardTemp;
}
