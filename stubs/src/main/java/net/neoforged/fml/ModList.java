// Stand-in for the loader's list of loaded mods: the mods the launcher constructed (their containers add themselves).
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<ModContainer> mods = new ArrayList<>();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) {
        return mods.stream().anyMatch(mod -> mod.getModId().equals(modId));
    }

    synchronized void add(ModContainer container) { mods.add(container); }
}
