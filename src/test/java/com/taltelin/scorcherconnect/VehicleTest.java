package com.taltelin.scorcherconnect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VehicleTest {
    @Test
    public void fieldsAreTakenInTokenOrder() {
        Vehicle v = new Vehicle("7,Truck,Boost,0.25,-1,0,60,PSI,EGT,8,2,100,2000,F,perf,install,acc");
        assertEquals(7, v.getId());
        assertEquals("Truck", v.getLabel());
        assertEquals("Boost", v.getCh1Label());
        assertEquals(0.25, v.getCh1Slope(), 0);
        assertEquals(-1, v.getCh1Offset(), 0);
        assertEquals(0, v.getCh1Min(), 0);
        assertEquals(60, v.getCh1Max(), 0);
        assertEquals("PSI", v.getCh1Units());
        assertEquals("EGT", v.getCh2Label());
        assertEquals(8, v.getCh2Slope(), 0);
        assertEquals(2, v.getCh2Offset(), 0);
        assertEquals(100, v.getCh2Min(), 0);
        assertEquals(2000, v.getCh2Max(), 0);
        assertEquals("F", v.getCh2Units());
        assertEquals("perf", v.getPerformanceURL());
        assertEquals("install", v.getInstallURL());
        assertEquals("acc", v.getAccessoriesURL());
    }

    @Test
    public void anEmptyFieldShiftsTheRest() {
        Vehicle v = new Vehicle("1,,Boost,0.5");
        assertEquals("Boost", v.getLabel());
        assertEquals("0.5", v.getCh1Label());
        assertEquals(0, v.getCh1Slope(), 0);
    }

    @Test
    public void aBadNumberLeavesTheRestAtDefaults() {
        Vehicle v = new Vehicle("3,Car,Boost,x,1,0,60,PSI,EGT,8,0,0,2000,F");
        assertEquals(3, v.getId());
        assertEquals("Boost", v.getCh1Label());
        assertEquals(0, v.getCh1Offset(), 0);
        assertEquals("", v.getCh1Units());
    }
}
