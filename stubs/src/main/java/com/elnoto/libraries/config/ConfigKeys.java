// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.config;

/** Base of the agents' config key constants (CaConfigKeys). */
public class ConfigKeys {
}
