/*
 * Plain holder for one device's descriptive and connection settings, all kept as strings with no
 * checks.
 */
package com.syvoria.unica;

class DeviceData {
    String location;
    String deviceName;
    String communication;
    String model;
    String notes;
    String ip;
    String phoneNumber;
    String user;
    String token;
    public DeviceData(){

    }
}
