package com.taltelin.scorcherconnect;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Vehicle represents a vehicle which consists of the following fields:
 * id - the vehicle configuration number
 * Label - the vehicle identification string
 * Ch1Label - the Ch 1 identification string
 * Ch1Slope - the Ch 1 slope parameter
 * Ch1Offset - the Ch 1 offset parameter
 * Ch1Min - the Ch 1 minimum value
 * Ch1Max - the Ch 1 maximum value
 * Ch1Units - the Ch 1 units string
 * Ch2Label - the Ch 2 identification string
 * Ch2Slope - the Ch 2 slope parameter
 * Ch2Offset - the Ch 2 offset parameter
 * Ch2Min - the Ch 2 minimum value
 * Ch2Max - the Ch 2 maximum value
 * Ch2Units - the Ch 2 units string
 * PerformanceURL - the performance data URL for this vehicle configuration
 * InstallURL - the install instructions URL for this vehicle configuration
 * AccessoriesURL - the accessories URL for this vehicle configuration
 */
public class Vehicle {
    private int id = 0;
    private String Label = "";
    private String Ch1Label = "";
    private double Ch1Slope;
    private double Ch1Offset;
    private double Ch1Min;
    private double Ch1Max;
    private String Ch1Units = "";
    private String Ch2Label = "";
    private double Ch2Slope;
    private double Ch2Offset;
    private double Ch2Min;
    private double Ch2Max;
    private String Ch2Units = "";
    private String PerformanceURL = "";
    private String InstallURL = "";
    private String AccessoriesURL = "";

    // vehicle constructor
    public Vehicle(String vehicleStr) {
        // Fields are filled strictly in token order. If a token is missing or unparsable, the
        // fields before it keep their parsed values and the rest keep their defaults, so the
        // object can be partly filled. A null vehicleStr throws NullPointerException, which is not
        // caught here.
        try {
            StringTokenizer s;
            // StringTokenizer never returns empty tokens, so an empty field shifts every later
            // field left. For example, "1,,X" gives Label "X". Tokens past the seventeenth are
            // ignored.
            s = new StringTokenizer(vehicleStr, ",");

            // Tokens are not trimmed, so an id such as " 5" throws NumberFormatException. The
            // remaining fields then keep their defaults.
            id = Integer.parseInt(s.nextToken());
            Label = s.nextToken();
            Ch1Label = s.nextToken();
            // Double.parseDouble ignores leading and trailing whitespace, so " 1.5" parses as 1.5.
            // The string fields keep any spaces.
            Ch1Slope = Double.parseDouble(s.nextToken());
            Ch1Offset = Double.parseDouble(s.nextToken());
            Ch1Min = Double.parseDouble(s.nextToken());
            Ch1Max = Double.parseDouble(s.nextToken());
            Ch1Units = s.nextToken();
            Ch2Label = s.nextToken();
            Ch2Slope = Double.parseDouble(s.nextToken());
            Ch2Offset = Double.parseDouble(s.nextToken());
            Ch2Min = Double.parseDouble(s.nextToken());
            Ch2Max = Double.parseDouble(s.nextToken());
            Ch2Units = s.nextToken();
            PerformanceURL = s.nextToken();
            InstallURL = s.nextToken();
            AccessoriesURL = s.nextToken();
        } catch (NoSuchElementException | NumberFormatException ignored) {}                    // don't crash on bad data
    }

    public int getId() {
        return id;
    }
    public String getLabel() {
        return Label;
    }
    public String getCh1Label() {
        return Ch1Label;
    }
    public double getCh1Slope() {
        return Ch1Slope;
    }
    public double getCh1Offset() {
        return Ch1Offset;
    }
    public double getCh1Min() {
        return Ch1Min;
    }
    public double getCh1Max() {
        return Ch1Max;
    }
    public String getCh1Units() {
        return Ch1Units;
    }
    public String getCh2Label() {
        return Ch2Label;
    }
    public double getCh2Slope() {
        return Ch2Slope;
    }
    public double getCh2Offset() {
        return Ch2Offset;
    }
    public double getCh2Min() {
        return Ch2Min;
    }
    public double getCh2Max() {
        return Ch2Max;
    }
    public String getCh2Units() {
        return Ch2Units;
    }
    public String getPerformanceURL() {
        return PerformanceURL;
    }
    public String getInstallURL() {
        return InstallURL;
    }
    public String getAccessoriesURL() {
        return AccessoriesURL;
    }
}
