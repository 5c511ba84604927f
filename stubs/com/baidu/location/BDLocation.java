// Stand-in for the Baidu location SDK's BDLocation: a location result with its type and address.
package com.baidu.location;

public class BDLocation {
    /**
     * Codes 1 to 6 here; the Baidu SDK defines other values, such as 61 for GPS.
     */
    public static final int TypeGpsLocation = 1;
    public static final int TypeNetWorkLocation = 2;
    public static final int TypeOffLineLocation = 3;
    public static final int TypeServerError = 4;
    public static final int TypeNetWorkException = 5;
    public static final int TypeCriteriaException = 6;

    int locType;
    String country, countryCode, city, cityCode, district, addrStr;

    public int getLocType() {
        return locType;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public String getAddrStr() {
        return addrStr;
    }
}
