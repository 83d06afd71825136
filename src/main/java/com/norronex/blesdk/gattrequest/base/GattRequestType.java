package com.norronex.blesdk.gattrequest.base;

/**
 * Inserting a constant before Unknown moves it off ordinal 11 and shifts every later ordinal.
 */
public enum GattRequestType {
    //create a bond to device
    CreateBond,

    //connect to device
    Connect,

    //disconnect from device
    Disconnect,

    //try to set MTU to remote device
    MtuChange,

    //try to discover services from remote device
    ServiceDiscover,

    //try to write characteristic
    CharcWrite,

    //try to read characteristic
    CharcRead,

    //try to write descriptor
    DescWrite,

    //try to read descriptor
    DescRead,

    //try to do reliable write
    ReliableWrite,

    //try to read remote device's rssi
    ReadRssi,

    //unknown type put to last, ordinal will be 11
    Unknown
}
