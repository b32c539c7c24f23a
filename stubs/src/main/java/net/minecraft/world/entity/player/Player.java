// Stand-in for the game's player.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final String name;

    public Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    public String getScoreboardName() { return name; }

    private final Abilities abilities = new Abilities();

    public Abilities getAbilities() { return abilities; }

    /** Sends the abilities to the client; the integrated client reads them from the server player. */
    public void onUpdateAbilities() {}
}
