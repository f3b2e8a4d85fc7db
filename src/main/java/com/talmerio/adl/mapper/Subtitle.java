/*
 * Empty Jackson target for subtitle data; unknown fields are ignored.
 */
package com.talmerio.adl.mapper;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Subtitle {
}
