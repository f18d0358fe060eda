/*
 * Mod entry point whose constructor registers the SwarmConfig spec as a common config, so the same
 * values load on both client and server.
 */
package com.lanvarex.swarmflyers;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(SwarmFlyers.MOD_ID)
public final class SwarmFlyers {
    public static final String MOD_ID = "swarmflyers";
    public static final Logger LOGGER = LogUtils.getLogger();

    public SwarmFlyers(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, SwarmConfig.SPEC);
    }
}
