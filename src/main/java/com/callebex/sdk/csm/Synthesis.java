/*
 * Decodes a hex-encoded status frame into vehicle readings: mileage, energy level and type, a
 * timestamp, door, engine, charger and warning-lamp flags, battery voltage, an error code, a
 * version and units. The constructor and setRawSynthesis both run createFromRawString, which
 * checks a one-byte XOR checksum first and fills the fields only if it matches. The check's result
 * is stored in isSynthesisValid, and fields keep whatever they held when it fails. The plain
 * setters change one field without touching rawSynthesis or running the parse again.
 */
package com.callebex.sdk.csm;

import org.joda.time.DateTime;

public class Synthesis {

    /**
     * Largest 7-bit value; an integer energy part equal to it is reported as -1.
     */
    private static final int MAX_FUEL_VALUE = 127;
    /**
     * Largest 24-bit value (0xFFFFFF); a mileage field equal to it is reported as -1.
     */
    private static final int MAX_MILEAGE_VALUE = 16777215;
    private static final int UNAVAILABLE_VALUE = -1;

    private int activeDtcErrorCode;

    private boolean connectedToLoader;

    private float batteryVoltage;

    private int mileageStart;
    private float mileageCurrent;
    private DistanceType distanceType;

    private EnergyType energyType;
    private int energyStart;
    private float energyCurrent;

    private DateTime date;
    private long timestamp;

    private FuelUnit fuelUnit;
    private boolean doorsLocked;
    private boolean engineRunning;
    private boolean malfunctionIndicatorLamp;

    private OdometerUnit odometerUnit;
    private int synthesisVersion;

    private String rawSynthesis;

    private boolean isSynthesisValid;

    public Synthesis(String rawSynthesis) {
        this.rawSynthesis = rawSynthesis;
        isSynthesisValid = createFromRawString(rawSynthesis);
    }

    /**
     * Expects a non-null string of two-digit hex bytes; an odd length makes the last substring run
     * past the end and throw, and non-hex text throws NumberFormatException.
     */
    private boolean createFromRawString(String rawSynthesis) {

        Integer digit = 0;

        // XORs every byte after the first, e.g. bytes 01 02 03 give 00; the result must equal byte
        // 0 for the frame to be decoded.
        for (int i = 2; i < rawSynthesis.length(); i += 2) digit = digit ^ Integer.valueOf(rawSynthesis.substring(i, i + 2), 16);

        if (Integer.valueOf(digit & 0xFF).equals(Integer.valueOf(rawSynthesis.substring(0, 2), 16))) {
            int statusByte = 2;
            // statusByte marks the end of the field being read and index its start; each "index =
            // statusByte, statusByte += n" moves on by one field of n hex characters, so the
            // fields fill 20 bytes (40 hex characters) in a fixed order.
            int index = 2;

            int mileageCurrent = Integer.valueOf(rawSynthesis.substring(index, statusByte += 6), 16);
            // Bit 7 of this byte is the energy type and bits 0 to 6 are the integer energy part,
            // read from the same two characters on the next line.
            energyType = EnergyType.valueOf(Integer.valueOf(rawSynthesis.substring(index = statusByte, statusByte += 2), 16) >> 7 & 0xFF);
            int energyCurrent = Integer.valueOf(rawSynthesis.substring(index, index + 2), 16) & 0x7F;

            mileageStart = Integer.valueOf(rawSynthesis.substring(index = statusByte, statusByte += 6), 16);
            // Same split as the energy byte: bit 7 gives the distance type, bits 0 to 6 the
            // starting energy.
            distanceType = DistanceType.valueOf(Integer.valueOf(rawSynthesis.substring(index = statusByte, statusByte += 2), 16) >> 7 & 0xFF);
            energyStart = Integer.valueOf(rawSynthesis.substring(index, index + 2), 16) & 0x7F;

            // Four bytes of seconds are read into a long, so values above 0x7FFFFFFF stay
            // positive.
            timestamp = Long.valueOf(rawSynthesis.substring(index = statusByte, statusByte += 8), 16);
            // The status byte holds the fuel unit in bits 5 to 7 and single flags in bits 4, 3, 2
            // and 0.
            fuelUnit = FuelUnit.valueOf((Integer.valueOf(rawSynthesis.substring(index = statusByte, statusByte += 2), 16) & 0xE0) >> 5);

            // Binary Status
            byte status = Integer.valueOf(rawSynthesis.substring(index, index + 2), 16).byteValue();
            doorsLocked = ((status & 0x10) >> 4) == 1;
            engineRunning = ((status & 0x08) >> 3) == 1;
            connectedToLoader = (status & 0x04) != 0;
            malfunctionIndicatorLamp = (Integer.valueOf(rawSynthesis.substring(index, index + 2), 16) & 0x01) != 0;

            int energyCurrentDec = Integer.valueOf(rawSynthesis.substring(index = statusByte, statusByte += 2), 16) & 0x7F;
            // Voltage arrives in tenths, e.g. 0x7D is 125 and becomes 12.5.
            batteryVoltage = (float) (Integer.valueOf(rawSynthesis.substring(index = statusByte, statusByte += 2), 16) / 10.0);
            activeDtcErrorCode = Integer.valueOf(rawSynthesis.substring(index = statusByte, statusByte += 2), 16);

            synthesisVersion = Integer.valueOf(rawSynthesis.substring(index = statusByte, statusByte += 2), 16);

            int mileageCurrentDec = Integer.valueOf(rawSynthesis.substring(index = statusByte, statusByte += 2), 16) & 0x7F;
            odometerUnit = OdometerUnit.valueOf(((Integer.valueOf(rawSynthesis.substring(index = statusByte, statusByte += 2), 16) >> 4) & 0x03));

            // A fractional byte of 127 is read as zero.
            if (energyCurrentDec == 127) energyCurrentDec = 0;
            if (mileageCurrentDec == 127) mileageCurrentDec = 0;

            // The fraction is joined as decimal text, so integer part 12 with fraction 5 gives
            // 12.5, and with fraction 25 gives 12.25.
            this.mileageCurrent = Float.valueOf(String.valueOf(mileageCurrent) + "." + String.valueOf(mileageCurrentDec));
            this.energyCurrent = Float.valueOf(String.valueOf(energyCurrent) + "." + String.valueOf(energyCurrentDec));

            // An all-ones timestamp gives the current time; other values are seconds since the
            // epoch, multiplied by 1000 for the millisecond DateTime constructor.
            if (timestamp == 0xFFFFFFFFL) {
                date = DateTime.now();
            } else {
                date = new DateTime(timestamp * 1000L);
            }

            // These compare the raw integer parts, so a maximal integer part replaces the already
            // combined float with -1.
            if (mileageCurrent == MAX_MILEAGE_VALUE) this.mileageCurrent = -1;
            if (mileageStart == MAX_MILEAGE_VALUE) mileageStart = -1;
            if (energyCurrent == MAX_FUEL_VALUE) this.energyCurrent = -1;
            if (energyStart == MAX_FUEL_VALUE) energyStart = -1;

            return true;
        }
        return false;
    }

    public String getRawSynthesis() {
        return rawSynthesis;
    }

    /**
     * Parses again at once; a failed check marks the object invalid but leaves the earlier field
     * values.
     */
    public void setRawSynthesis(String rawSynthesis) {
        this.rawSynthesis = rawSynthesis;
        isSynthesisValid = createFromRawString(rawSynthesis);
    }

    public DateTime getDate() {
        return date;
    }

    /**
     * Changes only date; timestamp keeps its parsed value.
     */
    public void setDate(DateTime date) {
        this.date = date;
    }

    public int getMileageStart() {
        return mileageStart;
    }

    public void setMileageStart(int mileageStart) {
        this.mileageStart = mileageStart;
    }

    public float getMileageCurrent() {
        return mileageCurrent;
    }

    public void setMileageCurrent(float mileageCurrent) {
        this.mileageCurrent = mileageCurrent;
    }

    public DistanceType getDistanceType() {
        return distanceType;
    }

    public void setDistanceType(DistanceType distanceType) {
        this.distanceType = distanceType;
    }

    public EnergyType getEnergyType() {
        return energyType;
    }

    public void setEnergyType(EnergyType energyType) {
        this.energyType = energyType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Changes only the stored seconds; date is not recomputed.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public float getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setBatteryVoltage(float batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public int getActiveDtcErrorCode() {
        return activeDtcErrorCode;
    }

    public void setActiveDtcErrorCode(int activeDtcErrorCode) {
        this.activeDtcErrorCode = activeDtcErrorCode;
    }

    public int getSynthesisVersion() {
        return synthesisVersion;
    }

    public void setSynthesisVersion(int synthesisVersion) {
        this.synthesisVersion = synthesisVersion;
    }

    public boolean isConnectedToLoader() {
        return connectedToLoader;
    }

    public void setConnectedToLoader(boolean connectedToLoader) {
        this.connectedToLoader = connectedToLoader;
    }

    public int getEnergyStart() {
        return energyStart;
    }

    public void setEnergyStart(int energyStart) {
        this.energyStart = energyStart;
    }

    public float getEnergyCurrent() {
        return energyCurrent;
    }

    public void setEnergyCurrent(float energyCurrent) {
        this.energyCurrent = energyCurrent;
    }

    public boolean isEngineRunning() {
        return engineRunning;
    }

    public void setEngineRunning(boolean engineRunning) {
        this.engineRunning = engineRunning;
    }

    public boolean isDoorsLocked() {
        return doorsLocked;
    }

    public void setDoorsLocked(boolean doorsLocked) {
        this.doorsLocked = doorsLocked;
    }

    public boolean isMalfunctionIndicatorLamp() {
        return malfunctionIndicatorLamp;
    }

    public void setMalfunctionIndicatorLamp(boolean malfunctionIndicatorLamp) {
        this.malfunctionIndicatorLamp = malfunctionIndicatorLamp;
    }

    public FuelUnit getFuelUnit() {
        return fuelUnit;
    }

    public void setFuelUnit(FuelUnit fuelUnit) {
        this.fuelUnit = fuelUnit;
    }

    public OdometerUnit getOdometerUnit() {
        return odometerUnit;
    }

    public void setOdometerUnit(OdometerUnit odometerUnit) {
        this.odometerUnit = odometerUnit;
    }

    public boolean isSynthesisValid() {
        return isSynthesisValid;
    }

    /**
     * Overrides the checksum result without parsing again.
     */
    public void setSynthesisValid(boolean isSynthesisValid) {
        this.isSynthesisValid = isSynthesisValid;
    }
}
