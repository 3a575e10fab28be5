// Stand-in for the Niagara host: the station and Workbench's part, an example station run from typed lines.
package standin;

import com.norlaria.niagarasparkplugb.BSparkplugBDevice;
import com.norlaria.niagarasparkplugb.BSparkplugBNetwork;
import com.norlaria.niagarasparkplugb.export.BSparkplugBBooleanPointDescriptor;
import com.norlaria.niagarasparkplugb.export.BSparkplugBDeviceDescriptor;
import com.norlaria.niagarasparkplugb.export.BSparkplugBEnumPointDescriptor;
import com.norlaria.niagarasparkplugb.export.BSparkplugBLocalDevice;
import com.norlaria.niagarasparkplugb.export.BSparkplugBNumericPointDescriptor;
import com.norlaria.niagarasparkplugb.export.BSparkplugBPointDescriptor;
import com.norlaria.niagarasparkplugb.export.BSparkplugBStringPointDescriptor;
import com.norlaria.niagarasparkplugb.point.BSparkplugBBooleanPointExt;
import com.norlaria.niagarasparkplugb.point.BSparkplugBDevicePointFolder;
import com.norlaria.niagarasparkplugb.point.BSparkplugBEnumPointExt;
import com.norlaria.niagarasparkplugb.point.BSparkplugBNumericPointExt;
import com.norlaria.niagarasparkplugb.point.BSparkplugBPointExtension;
import com.norlaria.niagarasparkplugb.point.BSparkplugBStringPointExt;
import com.norlaria.platCatanC1.BCatanC1PlatformService;
import com.tridium.mqttClientDriver.util.BMqttConnectionType;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringWritable;
import javax.baja.history.BHistoryService;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.sys.*;
import javax.baja.units.BUnit;
import javax.baja.util.BFormat;

/** Builds ExampleStation, starts it against the broker given as host and port, then reads typed lines. */
public final class ExampleStation
{
  public static void main(String[] args) throws Exception
  {
    BStation station = build(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 1883);
    station.start();
    bindExports();
    ((BSparkplugBLocalDevice) BOrd.make("station:|slot:/Drivers/EdgeNetwork/LocalDevice").get(null)).sendBirth();
    System.out.println("ExampleStation started. Lines: show <slot path> | set <slot path> <property> <value> | invoke <slot path> <action> [value] | quit");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); )
    {
      if (line.isBlank()) continue;
      try
      {
        System.out.println(run(line.trim().split("\\s+", 4)));
      }
      catch (RuntimeException e)
      {
        System.out.println("error: " + e.getMessage());
      }
    }
    station.stop();
    System.exit(0);
  }

  static BStation build(String host, int port)
  {
    BStation station = new BStation("ExampleStation");
    BComponent services = add(station, "Services", new BComponent());
    add(services, "HistoryService", new BHistoryService());
    add(services, "CatanC1PlatformService", new BCatanC1PlatformService());

    BComponent points = add(station, "Points", new BComponent());
    BNumericWritable temperature = add(points, "Temperature", new BNumericWritable());
    temperature.setFacets(BFacets.makeNumeric(BUnit.getUnit("celsius"), 1, 0, 100));
    temperature.set(BDouble.make(20));
    add(points, "Pump", new BBooleanWritable()).set(BBoolean.TRUE);
    BEnumRange modes = BEnumRange.make(new int[] { 0, 1, 2 }, new String[] { "off", "auto", "manual" });
    BEnumWritable mode = add(points, "Mode", new BEnumWritable());
    mode.setFacets(BFacets.makeEnum(modes));
    mode.set(BDynamicEnum.make(1, modes));
    add(points, "Label", new BStringWritable()).set(BString.make("hall"));
    BNumericWritable setpoint = add(points, "Setpoint", new BNumericWritable());
    setpoint.set(BDouble.make(22));

    BComponent drivers = add(station, "Drivers", new BComponent());
    BSparkplugBNetwork hostNetwork = network(host, port);
    BSparkplugBNetwork edgeNetwork = add(drivers, "EdgeNetwork", network(host, port));
    add(drivers, "HostNetwork", hostNetwork);

    BSparkplugBLocalDevice local = add(edgeNetwork, "LocalDevice", new BSparkplugBLocalDevice());
    local.getExportTable().setCovCollectTime(BRelTime.make(0));
    export(local.getExportTable(), "Temperature", new BSparkplugBNumericPointDescriptor());
    export(local.getExportTable(), "Pump", new BSparkplugBBooleanPointDescriptor());
    export(local.getExportTable(), "Mode", new BSparkplugBEnumPointDescriptor());
    export(local.getExportTable(), "Label", new BSparkplugBStringPointDescriptor());
    BSparkplugBDeviceDescriptor deviceDescriptor = add(local.getExportTable(), "Boiler", new BSparkplugBDeviceDescriptor());
    deviceDescriptor.setOrd(BOrd.make("station:|slot:/Drivers/HostNetwork/EdgeNode"));
    deviceDescriptor.setUseDeviceName(false);
    deviceDescriptor.setExportName("Boiler");
    deviceDescriptor.setCovCollectTime(BRelTime.make(0));
    export(deviceDescriptor, "Setpoint", new BSparkplugBNumericPointDescriptor());

    BSparkplugBDevice edgeNode = add(hostNetwork, "EdgeNode", new BSparkplugBDevice());
    edgeNode.setGroupId("G1");
    edgeNode.setEdgeNodeId("NiagaraEmalytics");
    proxy(edgeNode.getPoints(), "Temperature", new BNumericWritable(), new BSparkplugBNumericPointExt());
    proxy(edgeNode.getPoints(), "Pump", new BBooleanWritable(), new BSparkplugBBooleanPointExt());
    BEnumWritable modeProxy = proxy(edgeNode.getPoints(), "Mode", new BEnumWritable(), new BSparkplugBEnumPointExt());
    modeProxy.setFacets(BFacets.makeEnum(modes));
    proxy(edgeNode.getPoints(), "Label", new BStringWritable(), new BSparkplugBStringPointExt());
    BSparkplugBDevicePointFolder boiler = add(edgeNode.getPoints(), "Boiler", new BSparkplugBDevicePointFolder());
    boiler.setImportName("Boiler");
    proxy(boiler, "Setpoint", new BNumericWritable(), new BSparkplugBNumericPointExt());
    return station;
  }

  private static BSparkplugBNetwork network(String host, int port)
  {
    BSparkplugBNetwork network = new BSparkplugBNetwork();
    network.getAuthenticator().setBrokerEndpoint(host);
    network.getAuthenticator().setBrokerPort(port);
    network.getAuthenticator().setConnectionType(BMqttConnectionType.Anonymous);
    network.getCommunication().setConnectionLostWaitingTime(BRelTime.make(5000));
    return network;
  }

  private static void export(BComponent table, String point, BSparkplugBPointDescriptor descriptor)
  {
    add(table, point, descriptor);
    EXPORTS.add(descriptor);
  }

  /** As a user does in the running station: binds each point descriptor to its point, then names the export. */
  static void bindExports()
  {
    for (BSparkplugBPointDescriptor descriptor : EXPORTS)
    {
      descriptor.setOrd(BOrd.make("station:|slot:/Points/" + descriptor.getName()));
      descriptor.setExportName(descriptor.getName());
    }
  }

  private static final java.util.List<BSparkplugBPointDescriptor> EXPORTS = new java.util.ArrayList<>();

  private static <T extends BControlPoint> T proxy(BComponent folder, String name, T point, BSparkplugBPointExtension ext)
  {
    ext.setImportName(name);
    point.setProxyExt(ext);
    return add(folder, name, point);
  }

  private static <T extends BValue> T add(BComponent parent, String name, T value)
  {
    parent.add(name, value);
    return value;
  }

////////////////////////////////////////////////////////////////
// Typed lines
////////////////////////////////////////////////////////////////

  static String run(String[] words)
  {
    if (words.length < 2) throw new IllegalArgumentException("usage: show|set|invoke <slot path> ...");
    BComplex target = (BComplex) BOrd.make("station:|slot:" + words[1]).get(null);
    switch (words[0])
    {
      case "show":
        return show(target);
      case "set":
        if (words.length < 4) throw new IllegalArgumentException("usage: set <slot path> <property> <value>");
        Property property = target.getProperty(words[2]);
        if (property == null) throw new IllegalArgumentException("no property " + words[2] + " on " + words[1]);
        target.set(property, parse(target, target.get(property), words[3]), null);
        return words[1] + "/" + words[2] + " = " + target.get(property);
      case "invoke":
        Slot slot = target instanceof BComponent && words.length > 2 ? target.getSlot(words[2]) : null;
        if (!(slot instanceof Action)) throw new IllegalArgumentException("no action " + (words.length > 2 ? words[2] : "") + " on " + words[1]);
        Action action = (Action) slot;
        BValue arg = words.length > 3 ? parse(target, action.getParameterDefault(), words[3]) : null;
        BValue result = ((BComponent) target).invoke(action, arg, null);
        return "invoked " + words[2] + (result == null ? "" : ": " + show(result));
      default:
        throw new IllegalArgumentException("unknown command " + words[0]);
    }
  }

  private static String show(BValue value)
  {
    if (!(value instanceof BComplex)) return String.valueOf(value);
    BComplex c = (BComplex) value;
    StringBuilder s = new StringBuilder(c.getType().toString());
    for (Property p : c.getPropertiesArray())
    {
      BValue v = c.get(p);
      s.append("\n  ").append(p.getName()).append(v instanceof BComponent ? " (" + v.getType() + ")" : " = " + v);
    }
    if (c instanceof BComponent)
    {
      for (Action a : ((BComponent) c).getActionsArray()) s.append("\n  ").append(a.getName()).append(" (action)");
    }
    return s.toString();
  }

  /** A value of the prototype's type read from text: numbers, booleans, strings, passwords, times, enums, status values, ords. */
  private static BValue parse(BComplex target, BValue proto, String text)
  {
    if (proto instanceof BDouble) return BDouble.make(Double.parseDouble(text));
    if (proto instanceof BInteger) return BInteger.make(Integer.parseInt(text));
    if (proto instanceof BBoolean) return BBoolean.make(Boolean.parseBoolean(text));
    if (proto instanceof BRelTime) return BRelTime.make(Long.parseLong(text));
    if (proto instanceof BOrd) return BOrd.make(text);
    if (proto instanceof BPassword) return BPassword.make(text);
    if (proto instanceof BFormat) return BFormat.make(text);
    if (proto instanceof BFrozenEnum) return ((BEnum) proto).getRange().get(text);
    if (proto instanceof BDynamicEnum) return (BDynamicEnum) enumRange(target, proto).get(enumRange(target, proto).tagToOrdinal(text), true);
    if (proto instanceof BStatusNumeric) return new BStatusNumeric(Double.parseDouble(text), BStatus.ok);
    if (proto instanceof BStatusBoolean) return new BStatusBoolean(Boolean.parseBoolean(text), BStatus.ok);
    if (proto instanceof BStatusString) return new BStatusString(text, BStatus.ok);
    if (proto instanceof BStatusEnum) return new BStatusEnum((BDynamicEnum) parse(target, BDynamicEnum.DEFAULT, text), BStatus.ok);
    if (proto instanceof BComponent) return (BValue) BOrd.make("station:|slot:" + text).get(null);
    if (proto == null || proto instanceof BString) return BString.make(text);
    throw new IllegalArgumentException("cannot read a " + proto.getType() + " from text");
  }

  private static BEnumRange enumRange(BComplex target, BValue proto)
  {
    BEnumRange range = ((BEnum) proto).getRange();
    if (target instanceof BControlPoint && ((BControlPoint) target).getFacets().get(BFacets.RANGE) != null)
    {
      range = (BEnumRange) ((BControlPoint) target).getFacets().get(BFacets.RANGE);
    }
    return range;
  }
}
