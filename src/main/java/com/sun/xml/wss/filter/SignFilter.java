package com.sun.xml.wss.filter;

/**
 * The sender's signing filter. ExtendedProcessSecurityHeaderFilter declares a field of this type
 * and never uses it: signing outgoing messages is not a job of this receiver-side library.
 */
public class SignFilter {
}
