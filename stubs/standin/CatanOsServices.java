// Stand-in for the controller's OS services: a CoAP server on 127.0.0.1:5683 serving sys/cpuTemperature and sys/boardTemperature.
package standin;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.eclipse.californium.core.CoapResource;
import org.eclipse.californium.core.CoapServer;
import org.eclipse.californium.core.coap.CoAP.ResponseCode;
import org.eclipse.californium.core.coap.MediaTypeRegistry;
import org.eclipse.californium.core.config.CoapConfig;
import org.eclipse.californium.core.network.CoapEndpoint;
import org.eclipse.californium.core.server.resources.CoapExchange;
import org.eclipse.californium.elements.config.Configuration;

import com.norlaria.platCatanC1.LinuxOsServices;

/** Answers GET with LinuxOsServices.CpuTemp / BoardTemp built from its temperatures, in thousandths of a degree. */
public class CatanOsServices
{
  public static final int PORT = 5683;

  /** Serves these two temperatures (thousandths of a degree Celsius). */
  public CatanOsServices(int cpuTemp, int boardTemp)
  {
    this(() -> new int[] { cpuTemp, boardTemp });
  }

  /** Serves the two numbers of this file, read again on each request. */
  public CatanOsServices(Path file)
  {
    this(() -> {
      String[] t = Files.readString(file).trim().split("\\s+");
      return new int[] { Integer.parseInt(t[0]), Integer.parseInt(t[1]) };
    });
  }

  private CatanOsServices(Callable<int[]> temps)
  {
    this.temps = temps;
  }

  public synchronized void start()
  {
    CoapConfig.register();
    Configuration config = Configuration.createStandardWithoutFile();
    server = new CoapServer(config);
    server.addEndpoint(new CoapEndpoint.Builder()
      .setConfiguration(config)
      .setInetSocketAddress(new InetSocketAddress("127.0.0.1", PORT))
      .build());
    CoapResource sys = new CoapResource("sys");
    sys.add(new Temperature("cpuTemperature", 0));
    sys.add(new Temperature("boardTemperature", 1));
    server.add(sys);
    server.start();
  }

  public synchronized void stop()
  {
    if (server != null) server.destroy();
    server = null;
  }

  /** Arguments: the CPU and board temperatures (e.g. 45250 38000), or a file holding the two. */
  public static void main(String[] args) throws Exception
  {
    CatanOsServices services;
    if (args.length == 2) services = new CatanOsServices(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
    else if (args.length == 1) services = new CatanOsServices(Path.of(args[0]));
    else
    {
      System.err.println("usage: CatanOsServices <cpuTemp> <boardTemp> | <file>  (thousandths of a degree Celsius)");
      return;
    }
    services.start();
    System.out.println("Catan C1 OS services on coap://127.0.0.1:" + PORT + "/sys/{cpuTemperature,boardTemperature}; Ctrl-C stops");
    Thread.currentThread().join();
  }

  private class Temperature extends CoapResource
  {
    Temperature(String name, int index)
    {
      super(name);
      this.index = index;
    }

    @Override
    public void handleGET(CoapExchange exchange)
    {
      int value;
      try
      {
        value = temps.call()[index];
      }
      catch (Exception e)
      {
        exchange.respond(ResponseCode.INTERNAL_SERVER_ERROR, "no temperature: " + e);
        return;
      }
      byte[] payload = index == 0
        ? LinuxOsServices.CpuTemp.newBuilder().setCpuTemp(value).build().toByteArray()
        : LinuxOsServices.BoardTemp.newBuilder().setBoardTemp(value).build().toByteArray();
      exchange.respond(ResponseCode.CONTENT, payload, MediaTypeRegistry.APPLICATION_OCTET_STREAM);
    }

    private final int index;
  }

  private final Callable<int[]> temps;
  private CoapServer server;
}
