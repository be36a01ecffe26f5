package com.fentatra.base.port;

/** A network protocol. */
public enum Protocol {
    TCP
}
