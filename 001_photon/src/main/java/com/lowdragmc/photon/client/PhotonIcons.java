/*
 * Gathers named GUI icon textures, each looked up once by Icons.icon with the "photon" namespace
 * and a sprite name, so widgets can share these instances. All fields are static and final, so
 * every lookup runs when the class is first initialized.
 */
package com.lowdragmc.photon.client;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.texture.SpriteTexture;

/**
 * Final, with only static members, so the class holds no instance state.
 */
public final class PhotonIcons {
    /**
     * The lock, unlock and graph icons are typed as SpriteTexture, so callers get the specific
     * type without a cast.
     */
    public final static SpriteTexture LOCK = Icons.icon("photon", "lock");
    public final static SpriteTexture UNLOCK = Icons.icon("photon", "unlock");
    public final static SpriteTexture SHADER_GRAPH = Icons.icon("photon","shadergraph");
    public final static SpriteTexture FULL_SCREEN_GRAPH = Icons.icon("photon","fullscreengraph");
    public final static SpriteTexture SHADER_GRAPH_FUNCTION = Icons.icon("photon","shadergraph_function");
    /**
     * The same kind of lookup is stored as IGuiTexture from here on; Icons.icon's result also fits
     * the SpriteTexture fields above, so these fields only expose the more general interface.
     */
    public final static IGuiTexture SHAPE_OUTLINE = Icons.icon("photon", "shape_outline");
    public final static IGuiTexture CULL_BOX = Icons.icon("photon", "cull_box");
    public final static IGuiTexture DRAW_SHADED = Icons.icon("photon", "draw_shaded");
    public final static IGuiTexture DRAW_WIREFRAME = Icons.icon("photon", "draw_wireframe");
    public final static IGuiTexture DRAW_BOTH = Icons.icon("photon", "draw_both");
    public final static IGuiTexture BLOOM = Icons.icon("photon", "bloom");
    public final static IGuiTexture LOOP = Icons.icon("photon", "loop");
    public final static IGuiTexture TIMELINE_END = Icons.icon("photon", "timeline_end");
    public final static IGuiTexture MARKER = Icons.icon("photon", "marker");
    public final static IGuiTexture RECORDING = Icons.icon("photon", "recording");

    /**
     * Project and file icons are grouped apart from the editor tool icons.
     */
    public final static IGuiTexture PHOTON_PROJECT = Icons.icon("photon", "photon_project");
    public final static IGuiTexture FX_FILE = Icons.icon("photon", "fx_file");

    /**
     * Playback controls go back to the SpriteTexture type, like the lock and graph icons.
     */
    public final static SpriteTexture TRANSPORT_TO_START = Icons.icon("photon", "transport_to_start");
    public final static SpriteTexture TRANSPORT_STEP_BACK = Icons.icon("photon", "transport_step_back");
    public final static SpriteTexture TRANSPORT_PLAY = Icons.icon("photon", "transport_play");
    public final static SpriteTexture TRANSPORT_PAUSE = Icons.icon("photon", "transport_pause");
    public final static SpriteTexture TRANSPORT_STEP_FORWARD = Icons.icon("photon", "transport_step_forward");
    public final static SpriteTexture TRANSPORT_TO_END = Icons.icon("photon", "transport_to_end");
    /**
     * The section icons keep the same SpriteTexture type as the playback group.
     */
    public final static SpriteTexture SECTION_ADVANCE = Icons.icon("photon", "section_advance");
    public final static SpriteTexture SECTION_RELEASE = Icons.icon("photon", "section_release");
    public final static SpriteTexture SECTION_FOLLOW = Icons.icon("photon", "section_follow");


}
