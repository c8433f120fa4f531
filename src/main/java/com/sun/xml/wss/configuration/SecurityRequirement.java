package com.sun.xml.wss.configuration;

/**
 * Marks the requirements that make up SecurityRequirements.
 */
public interface SecurityRequirement {
}
