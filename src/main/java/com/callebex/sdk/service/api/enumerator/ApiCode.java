/*
 * Maps the integer return codes of the API, plus SDK-side and client codes, to named constants.
 * Each constant stores its code. valueOf(int) finds the constant for a received code by scanning
 * all constants, and a code with no constant becomes UNKNOWN_ERROR. Codes are grouped in numeric
 * blocks by subject, but declaration order is not numeric order, and a constant's ordinal is not
 * its code.
 */
package com.callebex.sdk.service.api.enumerator;

/**
 * List of API return codes
 */
public enum ApiCode
{
    /**
     * Codes 0 to 54 run without a gap, so for these constants ordinal() happens to equal
     * getReturnCode(). Compare codes only through getReturnCode, because the match breaks from 56
     * on.
     */
    NO_ERROR(0),                                                // 0
    ACCESS_DENIED(1),                                           // 1
    USER_ALREADY_HAS_A_BOOKING(2),                              // 2
    VEHICLE_NOT_AVAILABLE(3),                                   // 3
    START_DATE_AFTER_END_DATE(4),                               // 4
    START_DATE_BEFORE_NOW(5),                                   // 5
    DISTANCE_EQUAL_ZERO(6),                                     // 6
    BOOKING_NOT_ENOUGH_LONG(7),                                 // 7
    ERROR_ENDING_BOOKING(8),                                    // 8
    ERROR_ADDING_DAMAGE(9),                                     // 9
    ERROR_GETTING_LAST_NEWS(10),                                // 10
    ERROR_GETTING_NEXT_BOOKINGS(11),                            // 11
    ERROR_GETTING_USER_PROFILE(12),                             // 12
    ERROR_GETTING_USER_VEHICLES(13),                            // 13
    ERROR_CREATING_BOOKING(14),                                 // 14
    ERROR_UPDATING_BOOKING(15),                                 // 15
    ERROR_CANCELLING_BOOKING(16),                               // 16
    ERROR_COMPUTING_NB_MINUTES_AVAILABLE_FOR_EXTEND(17),        // 17
    ERROR_EXTENDING_BOOKING(18),                                // 18
    NO_ERROR_AND_FIRST_CONNECTION(19),                          // 19
    ERROR_UUID_NOT_THE_SAME(20),                                // 20
    ERROR_UPDATING_IMEI(21),                                    // 21
    ERROR_DOING_INVENTORY(22),                                  // 22
    ERROR_GETTING_USER_MESSAGES(23),                            // 23
    ERROR_GETTING_AVAILABLE_VEHICLES(24),                       // 24
    ERROR_COMPUTING_POSSIBLE_ALTERNATIVES(25),                  // 25
    ERROR_DELETING_USER_NEWS(26),                               // 26
    ERROR_DELETING_USER_MESSAGE(27),                            // 27
    /**
     * WARNING_ prefixed constants such as 28, 34, 35, 36 and 38 sit among the errors; valueOf and
     * getReturnCode treat them exactly like any other code.
     */
    WARNING_VERSION_NOT_MATCH(28),                              // 28
    ERROR_RESET_PASSWORD(29),                                   // 29
    ERROR_GETTING_LATEST_E_GOLF_STATUS(30),                     // 30
    ERROR_NO_STATUS_FOR_E_GOLF(31),                             // 31
    ERROR_VEHICLE_IS_NOT_AN_E_GOLF(32),                         // 32
    ERROR_UPLOADING_PICTURE_DAMAGE(33),                         // 33
    WARNING_CHECK_OUT_ALREADY_DONE(34),                         // 34
    WARNING_CHECK_IN_ALREADY_DONE(35),                          // 35
    WARNING_LEGAL_NOTICE_HAS_TO_BE_AGREED(36),                  // 36
    ERROR_GETTING_BOOKING_STATUS(37),                           // 37
    WARNING_NO_SECRET_QUESTION(38),                             // 38
    ERROR_UPDATING_SECRET_QUESTION(39),                         // 39
    ERROR_INVALID_SECRET_QUESTION(40),                          // 40
    ERROR_INVALID_SECRET_RESPONSE(41),                          // 41
    ERROR_NO_RIGHT_TO(42),                                      // 42
    ERROR_GETTING_DAMAGES_ON_VEHICLES(43),                      // 43
    ERROR_STRUCTURE_TRANSACTION_FILE(44),                       // 44
    ERROR_STRUCTURE_DAMAGE_FILE(45),                            // 45
    ERROR_PARSING_TRANSACTION_FILE(46),                         // 46
    ERROR_PARSING_DAMAGE_FILE(47),                              // 47
    ERROR_TRANSACTION_FILE_IMPORT(48),                          // 48
    ERROR_DAMAGE_FILE_IMPORT(49),                               // 49
    ERROR_GETTING_DAMAGE(50),                                   // 50
    ERROR_UPLOADING(51),                                        // 51
    ERROR_DAMAGE_NOT_EXIST(52),                                 // 52
    ERROR_GETTING_STATIONS(53),                                 // 53
    ERROR_GETTING_VEHICLE_STATIONS(54),                         // 54

    /**
     * No constant has code 55, so valueOf(55) scans every constant and returns UNKNOWN_ERROR. From
     * here on ordinal and code differ: this constant's ordinal is 55 while its code is 56.
     */
    ERROR_INVALID_FILE(56),                                     // 56
    ERROR_GETTING_FAQ(57),                                      // 57
    ERROR_SENDING_MAIL(58),                                     // 58
    ERROR_SAVE_ENTITY(59),                                      // 59

    /**
     * The 100 block covers request-level failures: an exception, invalid parameters and invalid
     * JSON.
     */
    ERROR_EXCEPTION(100),                                       // 100
    ERROR_WS_INVALID_PARAMETER(101),                            // 101
    ERROR_INVALID_PARAMETER(102),                               // 102
    ERROR_INVALID_JSON(103),                                    // 103

    /**
     * Authentication codes occupy 110 to 114 and 120; codes 115 to 119 have no constant and map to
     * UNKNOWN_ERROR.
     */
    ERROR_INVALID_AUTH_API_KEY(110),                            // 110
    ERROR_INVALID_AUTH_TIMESTAMP(111),                          // 111
    ERROR_INVALID_AUTH_TOKEN(112),                              // 112
    ERROR_INVALID_AUTH_SIGNATURE(113),                          // 113
    ERROR_INVALID_AUTH_TIME_DELAY(114),                         // 114
    ERROR_INVALID_AUTH_APP_ID(120),                             // 120

    /**
     * Community codes use the 200 block and station codes the 300 block.
     */
    ERROR_COMMUNITY_NAME_NOT_UNIQUE(200),                       // 200
    ERROR_COMMUNITY_NAME_INVALID(201),                          // 201

    ERROR_STATION_NAME_NOT_UNIQUE(300),                         // 300
    ERROR_STATION_NAME_INVALID(301),                            // 301
    ERROR_STATION_USER_INVALID(302),                            // 302
    ERROR_STATION_ACCOUNT_INVALID(303),                         // 303
    ERROR_STATION_LONGITUDE_INVALID(304),                       // 304
    ERROR_STATION_LATITUDE_INVALID(305),                        // 305
    ERROR_STATION_UTC_INVALID(306),                             // 306

    /**
     * Assignation codes use 601 to 608, then the 650, 660 and 670 subranges, each closing with a
     * FORBIDDEN_ACCESS code at 652, 662 and 672.
     */
    ERROR_ASSIGNATION_NO_START_DATE(601),                       // 601
    ERROR_ASSIGNATION_START_DATE_IN_PAST(602),                  // 602
    ERROR_ASSIGNATION_END_BEFORE_START(603),                    // 603
    ERROR_ASSIGNATION_CHANGE_START_AFTER_BEGIN(604),            // 604
    ERROR_ASSIGNATION_CANNOT_CHANGE_END(605),                   // 605
    ERROR_ASSIGNATION_CANNOT_CHANGE_STATION(606),               // 606
    ERROR_ASSIGNATION_ALREADY_ON_EXISTING_PERIOD(607),          // 607
    ERROR_ASSIGNATION_START_DATE_SAME_END(608),                 // 608
    ERROR_ASSIGNATION_COMMUNITY_ALREADY_ON_EXISTING_PERIOD(650),// 650
    ERROR_ASSIGNATION_MAX_COMMUNITY_TO_USER(651),               // 651
    ERROR_US_FORBIDDEN_ACCESS(652),                             // 652
    ERROR_ASSIGNATION_STATION_ALREADY_ON_EXISTING_PERIOD(660),  // 660
    ERROR_ASSIGNATION_MAX_STATION_TO_COMMUNITY(661),            // 661
    ERROR_CS_FORBIDDEN_ACCESS(662),                             // 662
    ERROR_ASSIGNATION_VEHICLE_ALREADY_ON_EXISTING_PERIOD(670),  // 670
    ERROR_ASSIGNATION_MAX_STATION_TO_VEHICLE(671),              // 671
    ERROR_VS_FORBIDDEN_ACCESS(672),                             // 672

    /**
     * User codes fill 700 to 714 without a gap.
     */
    ERROR_USER_LOGIN_EXIST(700),                                // 700
    ERROR_USER_EMAIL_EXIST(701),                                // 701
    ERROR_USER_LOGIN_NOT_EXIST(702),                            // 702
    ERROR_USER_DEACTIVATED(703),                                // 703
    ERROR_USER_WRONG_SECRET_RESPONSE(704),                      // 704
    ERROR_USER_NO_COMMUNITY(705),                               // 705
    ERROR_USER_NO_STATION(706),                                 // 706
    ERROR_USER_LOGIN_BAD_CHARACTERS(707),                       // 707
    ERROR_UPDATE_PASSWORD_INVALID_LOGIN(708),                   // 708
    ERROR_USER_INVALID_SECRET_QUESTION(709),                    // 709
    ERROR_USER_INVALID_SECRET_RESPONSE(710),                    // 710
    ERROR_USER_FORBIDDEN_ACCESS(711),                           // 711
    ERROR_USER_LOGIN(712),                                       // 712
    ERROR_USER_PASSWORD(713),                                    // 713
    ERROR_USER_SECRET_QUESTION_EMPTY(714),                           // 714

    ERROR_SAME_ACTIVATION_STATUS(800),                          // 800

    ERROR_LEGAL_NOTICE_FORBIDDEN_ACCESS(900),                   // 900
    ERROR_LEGAL_NOTICE_HAS_TO_BE_AGREED(901),                   // 901

    /**
     * Booking codes start at 1002; 1000 and 1001 have no constant.
     */
    ERROR_BOOKING_NO_INVENTORY(1002),                           // 1002
    ERROR_BOOKING_FORBIDDEN_ACCESS(1003),                       // 1003
    ERROR_BOOKING_CANCEL_ALREADY_DELEGATED(1004),               // 1004
    ERROR_BOOKING_CANCEL_ALREADY_CANCELED(1005),                // 1005
    ERROR_BOOKING_CANCEL_ALREADY_BEGUN(1006),                   // 1006
    ERROR_BOOKING_CANCEL_ALREADY_ENDED(1007),                   // 1007
    ERROR_BOOKING_UPDATE_ALREADY_BEGUN(1008),                   // 1008
    ERROR_BOOKING_UPDATE_ALREADY_ENDED(1009),                   // 1009
    ERROR_BOOKING_EXTEND_NOT_ENOUGH_TIME_ADD(1010),             // 1010
    ERROR_BOOKING_EXTERNAL_REFERENCE(1011),                     // 1011
    ERROR_BOOKING_UPDATE_ALREADY_DELEGATED(1012),               // 1012
    ERROR_BOOKING_UPDATE_ALREADY_CANCELED(1013),                // 1013
    ERROR_BOOKING_SHORTEN_BEFORE_NOW(1014),                     // 1014
    ERROR_BOOKING_SHORTEN_AFTER_OLD_END(1015),                  // 1015
    ERROR_BOOKING_EXTENDS_BEFORE_OLD_END(1016),                 // 1016
    ERROR_BOOKING_UPDATE_BEFORE_NOW(1017),                      // 1017


    /**
     * Damage, vehicle, file, account and device codes follow in the 1100, 1200, 1300 and 1350,
     * 1400 and 1500 blocks.
     */
    ERROR_DAMAGE_NO_AREA_EXISTING(1101),                        // 1101
    ERROR_DAMAGE_ALREADY_CREATED(1102),                         // 1102
    ERROR_DAMAGE_WRONG_NEW_STATE_OLDER_STATE_NOT_COMPATIBLE(1103), // 1103

    ERROR_VEHICLE_LICENCE_PLATE_EMPTY(1201),                    // 1201
    ERROR_INVALID_VEHICLE_ID(1202),                             // 1202
    ERROR_VEHICLE_MANUFACTURER_EMPTY(1203),                     // 1203
    ERROR_VEHICLE_MODEL_EMPTY(1204),                            // 1204

    ERROR_FILE_STATE_NOT_ENDED(1300),                           // 1300

    ERROR_FILE_INFO_NOT_ENDED(1350),                            // 1350

    ERROR_ACCOUNT_FORBIDDEN_ACCESS(1400),                       // 1400
    ERROR_ACCOUNT_NOT_AVAILABLE(1401),                          // 1401
    ERROR_ACCOUNT_DISABLE(1402),                                // 1402

    ERROR_INVALID_DEVICE_OS(1500),                              // 1500
    ERROR_INVALID_DEVICE_ACCESS(1501),   // 1501
    ERROR_UUID_DEVICE_NOT_THE_SAME(1502),   // 1502

    ERROR_UUID_APP_NOT_THE_SAME(1600),                          // 1600

    ERROR_EXTENDS_NO_AVAILABLE_TIME(1700),                      // 1700

    ERROR_MAIL_NOT_SEND(1800),                                  // 1800

    /**
     * The ERROR_ACCESS_DEVICE_ codes 1900 and 1901 are apart from the 1500 device block.
     */
    ERROR_ACCESS_DEVICE_ACCESS_DENIED(1900),                      // 1900
    ERROR_ACCESS_DEVICE_INVALID_TOKEN(1901),                      // 1901

    ERROR_PARSING_DATE(2000),                                   // 2000
    ERROR_INVALID_DATE_PERIOD(2001),                            // 2001
    ERROR_NOT_COMPATIBLE_PERIOD(2002),                          // 2002
    ERROR_PERIOD_NOT_IN_ASSIGNATION_PERIOD(2003),               // 2003
    /**
     * These two codes, 2500 and 2501, come before 2100 in declaration order. Because valueOf
     * matches on the code value and every code appears once, the order changes nothing for lookup,
     * only for values() and ordinal().
     */
    ERROR_VEHICLE_MODULE_LINK_NOT_AVAILABLE(2500),
    ERROR_VEHICLE_MODULE_CONFIGURATION_NOT_AVAILABLE(2501),

    ERROR_NO_PERMISSION_ACCESS(2100),                           // 2100

    /**
     * Key codes use 2600, 2601, 2620 and 2621.
     */
    ERROR_END_BEFORE_NOW(2600),                                 // 2600
    ERROR_KEY_END_BEFORE_START(2601),                           // 2601
    ERROR_KEY_ACCESS_DENIED_ID(2620),                           // 2620
    ERROR_KEY_INVALID_ID(2621),                                  // 2621



    // SDK internal errors

    ERROR_SDK_NULL_OBJECT(10000),                               // 10000
    /**
     * The SDK internal block starts at 10000. EndKeyTask raises ERROR_SDK_OBJECT_NOT_FOUND itself,
     * paired with HTTP_OK, when the key to end is no longer stored.
     */
    ERROR_SDK_OBJECT_ILLEGAL_ACCESS(10001),                     // 10001
    ERROR_SDK_OBJECT_NOT_FOUND(10002),                          // 10002
    /**
     * These three codes, 20110 to 20112, are the highest values in the enum and are declared after
     * the SDK internal block.
     */
    ERROR_CLIENT_PUTBACK_KEY_NOT_ALLOW_LOCATION(20110),             // 20110
    ERROR_CLIENT_PUTBACK_KEY_NOT_ALLOW_ENGINE(20111),               // 20111
    ERROR_CLIENT_PUTBACK_KEY_NOT_ALLOW_FUEL_LEVEL(20112),           // 20112

    // default

    UNKNOWN_ERROR(999);

    /**
     * Holds the numeric code given in the constant's declaration; only the constructor writes it,
     * so each constant keeps one code.
     */
    private int returnCode;

    /**
     * Default constructor
     * @param returnCode the return code
     */
    ApiCode(int returnCode)
    {
        // Runs once per constant when the enum class loads, storing the literal from its
        // declaration.
        this.returnCode = returnCode;
    }

    /**
     * Get the enumerator value for an error code
     * @param returnCode the return code
     * @return the corresponding value
     */
    public static ApiCode valueOf(int returnCode)
    {
        // values() returns a new copy of the constants on each call, and the scan is linear, so
        // each lookup makes one pass. Every code is unique, so the first match is the only match.
        // For example, valueOf(2601) returns ERROR_KEY_END_BEFORE_START, while valueOf(-1) matches
        // nothing.
        for (ApiCode api : ApiCode.values())
        {
            if (api.getReturnCode() == returnCode)
            {
                return api;
            }
        }

        // Any unmatched code ends here, including negatives and gaps such as 55 or 1000.
        // UNKNOWN_ERROR itself holds 999, so valueOf(999) returns it through the match above, and
        // callers cannot tell a received 999 from an unknown code.
        return UNKNOWN_ERROR;
    }

    /**
     * The inverse of valueOf for every declared code: valueOf(x.getReturnCode()) returns x for
     * each constant x, since no code repeats.
     */
    public int getReturnCode()
    {
        return this.returnCode;
    }
}
