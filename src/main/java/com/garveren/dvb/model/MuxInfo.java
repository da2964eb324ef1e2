package com.garveren.dvb.model;

/**
 * A mux the service has created on the headend.
 */
public class MuxInfo {
}
