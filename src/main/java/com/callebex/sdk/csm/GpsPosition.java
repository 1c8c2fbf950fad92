/*
 * Decodes a 12-byte GPS record into latitude, longitude and a UTC capture time, and offers setters
 * to override each value. Bytes 0-3 hold longitude, bytes 4-7 latitude, and bytes 8-11 the capture
 * time in seconds since the epoch.
 */
package com.callebex.sdk.csm;

import com.callebex.sdk.core.convert.HexUtils;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class GpsPosition
{
    private DateTime captureDate;
    private Float latitude;
    private Float longitude;
    private static final byte[] EMPTY_GPS = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};

    public GpsPosition(byte[] data)
    {
        parseGpsData(data);
    }

    private void parseGpsData(byte[] data)
    {
        // Null, empty, or exactly twelve zero bytes give 0/0 at the current time; any other input
        // is parsed, and copyOfRange zero-fills a slice that runs past a short array but throws
        // when a slice starts past its end.
        if(data != null && data.length >= 1 && !Arrays.equals(data, EMPTY_GPS))
        {
            // The raw int bits are reinterpreted as an IEEE-754 float, not converted numerically.
            latitude = Float.intBitsToFloat(HexUtils.bytesToInt(Arrays.copyOfRange(data, 4, 8)));
            longitude = Float.intBitsToFloat(HexUtils.bytesToInt(Arrays.copyOfRange(data, 0, 4)));
            // Widening to long before multiplying by 1000 avoids int overflow: 3,000,000 s times
            // 1000 is 3,000,000,000 ms, above Integer.MAX_VALUE.
            captureDate = new DateTime((long) HexUtils.bytesToInt(Arrays.copyOfRange(data, 8, 12)) * 1000, DateTimeZone.UTC);
        }
        else
        {
            latitude = 0f;
            longitude = 0f;
            captureDate = DateTime.now(DateTimeZone.UTC);
        }
    }

    public Float getLatitude()
    {
        return latitude;
    }

    public void setLatitude(Float latitude)
    {
        this.latitude = latitude;
    }

    public Float getLongitude()
    {
        return longitude;
    }

    public void setLongitude(Float longitude)
    {
        this.longitude = longitude;
    }

    public DateTime getCaptureDate()
    {
        return captureDate;
    }

    public void setCaptureDate(DateTime captureDate)
    {
        this.captureDate = captureDate;
    }
}
