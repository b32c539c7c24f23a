// Stand-in for the maker library's registration environment: where an annotated entry is registered.
package com.lowdragmc.lowdraglib2.registry;

public enum RegistrationEnvironment {
    /** Always registered. */
    COMMON,
    /** Registered only in a development run (the stand-in launch is one). */
    DEV_ONLY
}
