// Stand-in for the loader's mixin service bootstrap: names this launcher's service to the served mixin library.
package net.neoforged.fml.loading.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class LauncherMixinBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "ConsoleLauncher";
    }

    @Override
    public String getServiceClassName() {
        return LauncherMixinService.class.getName();
    }

    @Override
    public void bootstrap() {}
}
