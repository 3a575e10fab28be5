/*
 * Checks that the platform service polls CPU and board temperature from the OS services that
 * CatanOsServices serves, and flags its readings. The raw values 45250 and 38000 read back as
 * 45.25 and 38.0, so they are thousandths of a degree. When the server stops or the service stops,
 * readings keep their last value and turn fault. A service added to a started station is expected
 * not to run, so its poll faults.
 */
package com.norlaria.platCatanC1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BStation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.CatanOsServices;

/** The service reads CPU and board temperature from the controller's OS services (stand-in). */
class BCatanC1PlatformServiceTest
{
  /**
   * These raw values are thousandths of a degree: 45250 becomes 45.25 and 38000 becomes 38.0.
   */
  private final CatanOsServices os = new CatanOsServices(45250, 38000);
  private final BCatanC1PlatformService service = new BCatanC1PlatformService();

  @AfterEach
  void tearDown() throws Exception
  {
    // The service is stopped before the server, since the same teardown runs after tests that
    // already stopped either.
    service.serviceStopped();
    os.stop();
  }

  @Test
  void pollReadsBothTemperatures() throws Exception
  {
    os.start();
    service.serviceStarted();
    service.doPoll(null);
    assertReading(service.getCpuTemperature(), 45.25, false);
    assertReading(service.getBoardTemperature(), 38.0, false);
  }

  @Test
  void errorPathsGiveFault() throws Exception
  {
    os.start();
    service.serviceStarted();
    service.doPoll(null);

    // server gone: the last values stay, flagged fault
    os.stop();
    // With the server stopped, the poll keeps the last readings and flags them fault.
    service.doPoll(null);
    assertReading(service.getCpuTemperature(), 45.25, true);
    assertReading(service.getBoardTemperature(), 38.0, true);

    // stopped service: fault even with the server back
    os.start();
    // With the service stopped, the readings are still expected to fault, even though the server
    // is running again.
    service.serviceStopped();
    service.doPoll(null);
    assertReading(service.getCpuTemperature(), 45.25, true);
    assertReading(service.getBoardTemperature(), 38.0, true);
  }

  @Test
  void licenceKeepsTheStationFromStartingIt()
  {
    os.start();
    BStation station = new BStation("test");
    station.add("CatanC1", service);
    // Starting the station is expected to leave the service unstarted, so the poll below faults.
    station.start();
    try
    {
      service.doPoll(null);
      assertTrue(service.getCpuTemperature().getStatus().isFault());
      assertTrue(service.getBoardTemperature().getStatus().isFault());
    }
    finally
    {
      station.stop();
    }
  }

  private static void assertReading(BStatusNumeric reading, double celsius, boolean fault)
  {
    // A tolerance of 1e-9 allows for rounding in the conversion from thousandths.
    assertEquals(celsius, reading.getValue(), 1e-9);
    // The status text is the failure message, so a wrong flag shows the actual status.
    assertEquals(fault, reading.getStatus().isFault(), reading.getStatus().toString());
  }
}
