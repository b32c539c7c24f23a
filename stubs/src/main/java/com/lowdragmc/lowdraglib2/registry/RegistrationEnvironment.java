// Stand-in for the maker library's registration environment: where an annotated entry is registered.
package com.lowdragmc.lowdraglib2.registry;

public enum RegistrationEnvironment {
    /** Always registered. */
    COMMON,
    /** Registered only when the system property {@code ldlib2.dev} is true. */
    DEV_ONLY
}
