package com.syvoria.unica;

//Mvs-net operative modes
public enum MvsNetMode {
    QUERY_MVSNET, DEVICE_MVSNET, DEVICE_DIRECT, DEVICE_CLOUD
}
