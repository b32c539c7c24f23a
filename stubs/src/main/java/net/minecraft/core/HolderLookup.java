// Stand-in for the game's registry lookup; only the provider type (passed to (de)serialisers) is used.
package net.minecraft.core;

public interface HolderLookup {
    /** Access to the registries while reading or writing data; carries nothing in these stand-ins. */
    interface Provider {}
}
