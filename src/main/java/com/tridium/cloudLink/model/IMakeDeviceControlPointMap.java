package com.tridium.cloudLink.model;

import java.util.Map;

import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.job.BJob;

/**
 * Functional interface that builds the control point map of a device,
 * so the method can be passed in as a dependency injected parameter.
 */
@FunctionalInterface
public interface IMakeDeviceControlPointMap
{
   /**
    * Declares InterruptedException so implementations can stop when their thread is interrupted.
    */
   Map<String, BControlPoint> generateMap( BJob job, BDevice device ) throws InterruptedException;
}
