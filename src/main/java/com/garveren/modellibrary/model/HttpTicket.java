package com.garveren.modellibrary.model;

/**
 * The headend's answer to getTicket: the stream path and the ticket that opens it.
 */
public class HttpTicket {
    public String path;
    public String ticket;

    public HttpTicket(String path, String ticket) {
        this.path = path;
        this.ticket = ticket;
    }
}
