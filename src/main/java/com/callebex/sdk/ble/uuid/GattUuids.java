package com.callebex.sdk.ble.uuid;

import java.util.UUID;

/**
 * Fixed GATT UUIDs used by the SDK.
 */
public abstract class GattUuids {

    public static final UUID uuidB4d1dce6 = UUID.fromString("b4d1dce6-7f8e-4798-a237-b201df522a7e");
    public static final UUID uuidC42c072c = UUID.fromString("c42c072c-130a-4865-a393-c800d6087abe");
    public static final UUID uuid78053ddb = UUID.fromString("78053ddb-b876-43d1-8e46-fe8a045f4153");
    public static final UUID uuid1608635f = UUID.fromString("1608635f-35c7-42e0-9218-dd18c9347a3c");
    public static final UUID uuid93b831a8 = UUID.fromString("93b831a8-8335-44b6-8e94-356477aefbbc");
    public static final UUID uuid3a03bd28 = UUID.fromString("3a03bd28-45ce-48ae-8451-acf26f28396b");
    public static final UUID uuid6e87b30f = UUID.fromString("6e87b30f-dbf8-4e17-b990-6838744802f1");
    public static final UUID uuid5f973ccc = UUID.fromString("5f973ccc-5105-41c7-9fe4-de6b614a66d7");
    public static final UUID uuid4a385da3 = UUID.fromString("4a385da3-6680-4bf9-89b2-83ea70589d95");
    public static final UUID uuid0dde73a3 = UUID.fromString("0dde73a3-89dc-49d8-970a-ca43079209f5");
    public static final UUID uuid1258387b = UUID.fromString("1258387b-8c06-45cc-9938-4ec602c94bfa");
    public static final UUID uuidD8a7ae19 = UUID.fromString("d8a7ae19-4df8-4c1e-9fe4-d47097ad10f7");
    public static final UUID uuidA0db54b8 = UUID.fromString("a0db54b8-1582-4c96-beca-d0e3678abd5b");
    public static final UUID uuid937ff18a = UUID.fromString("937ff18a-5d1c-4c4a-8eaf-d8a1813a12bd");

    /*
     * Roles the BLE code uses. Which constant above plays which role is not known from the code;
     * this is one consistent choice, and the vehicle module stand-in (stubs/com/callebex/vehicle)
     * serves the same: the roles take the constants in file order, events arrive on the data
     * characteristic, whose notification is enabled last, and RTC answers on the command
     * characteristic they are asked on. The last four constants play no role here.
     */
    public static final UUID serviceUuid = uuidB4d1dce6;
    public static final UUID commandUuid = uuidC42c072c;
    public static final UUID dataUuid = uuid78053ddb;
    public static final UUID versionUuid = uuid1608635f;
    public static final UUID tokenPart1Uuid = uuid93b831a8;
    public static final UUID tokenPart2Uuid = uuid3a03bd28;
    public static final UUID dataService = uuid6e87b30f;
    public static final UUID synthesisCharacteristic = uuid5f973ccc;
    public static final UUID secondSynthesisCharacteristic = uuid4a385da3;
    public static final UUID gpsPositionCharacteristic = uuid0dde73a3;
    public static final UUID EVENT_CHARACTERISTIC = dataUuid;
    public static final UUID RTC_TIME_CHARACTERISTIC = commandUuid;
    public static final UUID notifyCharacteristicUuid = dataUuid;
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902), written to enable
     * notifications.
     */
    public static final UUID clientCharacteristicConfig = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
