/*
 * Shows the sections of the loaded FX timeline as horizontal bands lined up with the view's tick
 * scale, and lets the user select, drag, rename, add, remove and configure them. rebuild creates
 * one band per section in start order, reposition sets each band's left and width from the view's
 * scroll and zoom, and tick runs every frame, rebuilding when the timeline object or section count
 * changes and otherwise restyling only when the runtime's current section, pass or the duration
 * changes. Menu and dialog edits go through edit, which snapshots section values before and after,
 * pushes an undo record only when they differ, then rebuilds and refreshes the preview; restore
 * swaps in a snapshot and reselects. Edge drags snapshot on mouse down, mutate start directly
 * while dragging and push one record on drag end, while inspector edits call changed without
 * pushing a record.
 */
package com.lowdragmc.photon.gui.editor.view.timeline;

import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.configurator.ui.ConfiguratorSelectorConfigurator;
import com.lowdragmc.lowdraglib2.configurator.ui.NumberConfigurator;
import com.lowdragmc.lowdraglib2.configurator.ui.SelectorConfigurator;
import com.lowdragmc.lowdraglib2.configurator.ui.StringConfigurator;
import com.lowdragmc.lowdraglib2.gui.ColorPattern;
import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.Style;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.util.DrawerHelper;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import com.lowdragmc.photon.client.PhotonIcons;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.fx.timeline.Timeline;
import com.lowdragmc.photon.client.fx.timeline.TimelineSection;
import com.lowdragmc.photon.gui.editor.view.FXTimelineView;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The section strip of the timeline editor.
 *
 * <p>Builds the strip and its header, draws section bands + the release edge, handles the edge drag,
 * the section context menu, renaming and the section inspector.</p>
 */
@OnlyIn(Dist.CLIENT)
public class SectionStrip {
    /** Strip height. */
    public static final int HEIGHT = 15;
    /**
     * Greatest horizontal distance in pixels from a band's left edge at which a press grabs that
     * edge; edgeAt compares inclusively, so exactly 4px still counts.
     */
    private static final float EDGE_HIT = 4f;

    // ---- strip palette ----
    private static final int BACKGROUND = 0xFF202020, FILL = 0x50707A88, FILL_ALT = 0x40505A66;
    /**
     * FILL_CURRENT marks the section the runtime reports as current; FILL_EMPTY marks a band whose
     * zone has no length, such as one starting at or past the duration.
     */
    private static final int FILL_CURRENT = 0x804A90C8, FILL_EMPTY = 0x80C04040;
    /**
     * RELEASE_EDGE tints the widened left edge of the release section; GUIDE is the faint colour
     * drawGuides uses for section-start lines.
     */
    private static final int EDGE = 0xC0D0D0D0, RELEASE_EDGE = 0xFFE0A040, GUIDE = 0x30FFFFFF;

    /**
     * Supplies the runtime, coordinate conversion, snapping, menus, the undo stack and the
     * inspector host for everything here.
     */
    private final FXTimelineView view;
    public final UIElement strip = new UIElement();
    public final UIElement header = new UIElement();
    /**
     * One band per section in start order; its size is compared with the section count in tick to
     * detect added or removed sections.
     */
    private final List<Band> bands = new ArrayList<>();
    @Nullable
    private Timeline shownTimeline;
    @Nullable
    private TimelineSection selected;
    @Nullable
    private TimelineSection dragging;
    /**
     * Tick offset between the pointer and the section start at the press, so the start keeps that
     * distance instead of jumping to the pointer; a press at tick 42.5 on a section at 40 gives
     * 2.5.
     */
    private double dragGrab;
    @Nullable
    private Snapshot dragBefore;
    @Nullable
    private String shownCurrent;
    private int shownPass = -1;
    private double shownDuration = -1;

    /**
     * index is the position in start order and drives the alternating fill and the alt class.
     */
    private record Band(TimelineSection section, UIElement element, UIElement edge, UIElement loop, Label badge, int index) {
    }

    /**
     * Plain copy of one section's data (no UI references — compared by value in undo snapshots).
     */
    private record SectionState(String name, double start, int repeat, TimelineSection.Then then, String target) {
        /**
         * Copies only plain values so snapshots compare by value and stay unaffected by later
         * edits to the live sections.
         */
        static SectionState of(TimelineSection s) {
            return new SectionState(s.name(), s.start(), s.repeat(), s.then(), s.target());
        }

        /**
         * Builds a fresh section object, so after restore the live list holds new instances and
         * any held reference, such as selected, must be remapped.
         */
        TimelineSection create() {
            return new TimelineSection(name, start).repeat(repeat).then(then).target(target);
        }
    }

    /**
     * Record equality compares the state lists element by element, which lets edit and endDrag
     * spot edits that changed nothing.
     */
    private record Snapshot(List<SectionState> sections, @Nullable String release, boolean releaseNow) {
    }

    /**
     * Builds the strip and header and wires the input events; drag updates and drag end only
     * arrive after onMouseDown calls startDrag.
     */
    public SectionStrip(FXTimelineView view) {
        this.view = view;
        strip.setId("timeline.sections").addClass("__timeline_sections__")
                .layout(layout -> layout.widthPercent(100).height(HEIGHT))
                .setOverflowVisible(false)
                .style(style -> Style.defaultPipeline(style, s -> s.backgroundTexture(new ColorRectTexture(BACKGROUND))));
        strip.addEventListener("mouseDown", this::onMouseDown);
        strip.addEventListener("doubleClick", this::onDoubleClick);
        strip.addEventListener("dragSourceUpdate", this::onDrag);
        strip.addEventListener("dragEnd", e -> endDrag());
        // Wheel scrolling over the strip zooms the whole timeline view.
        strip.addEventListener("mouseWheel", view::zoom);

        // the header row (just a title — no controls)
        var title = new Label();
        title.setText("photon.gui.editor.timeline.sections");
        TimelineContext.styleLabel(title);
        title.layout(layout -> layout.flex(1).heightPercent(100));
        header.setId("timeline.sectionsHeader").addClass("__timeline_sections_header__")
                .layout(layout -> layout.widthPercent(100).height(HEIGHT).paddingLeft(4))
                .addChild(title);
        // Both rows start hidden until rebuild finds a timeline with sections.
        setShown(false);
    }

    @Nullable
    private Timeline timeline() {
        // Without a runtime there is no FX data, so every caller treats the timeline as absent.
        var runtime = view.runtime();
        return runtime == null ? null : runtime.fxData.timeline();
    }

    /**
     * Rebuild section boxes (geometry is updated separately via {@link #reposition}).
     */
    public void rebuild() {
        // Discards all band nodes and resets the cached state so the tick call at the end restyles
        // every new band.
        strip.clearAllChildren();
        bands.clear();
        shownCurrent = null;
        shownPass = -1;
        shownDuration = -1;
        var timeline = timeline();
        shownTimeline = timeline;
        // With no timeline or no sections both rows are hidden and the selection is dropped.
        if (timeline == null || timeline.sections().isEmpty()) {
            selected = null;
            setShown(false);
            return;
        }
        setShown(true);
        // A selection no longer in the section list is dropped so no band shows it as selected.
        if (selected != null && !timeline.sections().contains(selected)) selected = null;
        // Sorting by start makes band order and indices follow the on-screen order, which bandAt
        // and the alternating fill rely on.
        var sorted = sorted(timeline);
        for (int i = 0; i < sorted.size(); i++) {
            var section = sorted.get(i);
            var element = new UIElement().addClass("__timeline_section__")
                    .layout(layout -> {
                        // Absolute positioning with a 1px top offset and height 13 leaves a 1px
                        // margin inside the 15px strip; left and width come from reposition.
                        layout.positionType(TaffyPosition.ABSOLUTE).top(1).height(HEIGHT - 2);
                        layout.flexDirection(FlexDirection.ROW).alignItems(AlignItems.CENTER);
                        layout.paddingRight(3).gapAll(2);
                    })
                    .setOverflowVisible(false);
            // left edge strip (global "release" mark adds a tint here) — also the drag handle
            var edge = new UIElement().addClass("__timeline_section_edge__")
                    .layout(layout -> layout.positionType(TaffyPosition.ABSOLUTE).left(0).top(0).heightPercent(100));
            var name = new Label();
            name.setText(section.name(), false);
            TimelineContext.styleLabel(name);
            name.layout(layout -> layout.flex(1).heightPercent(100).marginLeft(4));
            // The loop icon is shown only for endless sections; restyle toggles it.
            var loop = new UIElement().addClass("__timeline_section_loop__")
                    .layout(layout -> layout.width(9).height(9).flexShrink(0))
                    .style(style -> Style.defaultPipeline(style, s -> s.backgroundTexture(PhotonIcons.LOOP)));
            var badge = new Label();
            TimelineContext.styleLabel(badge);
            badge.textStyle(style -> style.adaptiveWidth(true));
            badge.layout(layout -> layout.heightPercent(100).flexShrink(0));
            element.addChildren(edge, name, loop, badge);
            bands.add(new Band(section, element, edge, loop, badge, i));
            strip.addChild(element);
        }
        // reposition places the new nodes, then tick restyles them because shownTimeline and band
        // count now match while the cached values were reset.
        reposition();
        tick();
    }

    /**
     * The header and strip always appear or disappear together.
     */
    private void setShown(boolean shown) {
        strip.setDisplay(shown);
        header.setDisplay(shown);
    }

    /**
     * Re-position/size section boxes for the current scroll/zoom (no node rebuild).
     */
    public void reposition() {
        var timeline = timeline();
        // No bands means nothing to place, for example when the strip is hidden.
        if (timeline == null || bands.isEmpty()) return;
        double duration = timeline.getDuration();
        // Converts from the view's origin to strip-local x so band lefts line up with the tick
        // ruler after scrolling.
        float offset = view.originX() - strip.getContentX(); // strip-local x of tick 0
        for (var band : bands) {
            double start = band.section().start();
            double end = endOf(timeline, band.section(), duration);
            band.element().layout(layout -> {
                layout.left(offset + view.tickToLocalX(start));
                // Width is zone length in ticks times the view scale with a 4px floor so empty or
                // tiny zones remain clickable; a zone from 20 to 30 at scale 2 is 20px wide.
                layout.width((float) Math.max(4, (end - start) * view.scale()));
            });
        }
    }

    /**
     * A section's zone end (next section's start, or the timeline duration).
     */
    private static double endOf(Timeline timeline, TimelineSection section, double duration) {
        // Takes the smallest start strictly after this section and below the duration; with starts
        // 0, 20, 50 and duration 60, the section at 20 ends at 50 and the one at 50 ends at 60.
        double end = duration;
        for (var other : timeline.sections())
            if (other.start() > section.start() && other.start() < end) end = other.start();
        return end;
    }

    private static List<TimelineSection> sorted(Timeline timeline) {
        var list = new ArrayList<>(timeline.sections());
        // List.sort is stable, so sections sharing a start keep their list order.
        list.sort(Comparator.comparingDouble(TimelineSection::start));
        return list;
    }

    private void restyle(Band band, Timeline timeline, double duration) {
        var section = band.section();
        // A zone ending at or before its start has no length, for example a section starting past
        // the timeline duration.
        boolean empty = endOf(timeline, section, duration) <= section.start();
        boolean current = section.name().equals(shownCurrent);
        boolean release = section.name().equals(timeline.releaseSection());
        boolean selected = section == this.selected;
        // Fill priority is empty, then current, then alternating by band index.
        int fill = empty ? FILL_EMPTY : current ? FILL_CURRENT : band.index() % 2 == 0 ? FILL : FILL_ALT;
        // The selected band gets a 1px white border drawn over its fill.
        IGuiTexture overlay = selected ? ColorPattern.WHITE.borderTexture(1) : IGuiTexture.EMPTY;
        var element = band.element();
        element.style(style -> Style.defaultPipeline(style,
                s -> s.backgroundTexture(new ColorRectTexture(fill)).overlayTexture(overlay)));
        // The CSS-style classes mirror the same states for stylesheet rules.
        setClass(element, "__alt__", band.index() % 2 == 1);
        setClass(element, "__current__", current);
        setClass(element, "__selected__", selected);
        setClass(element, "__release__", release);
        setClass(element, "__empty__", empty);
        // The release section gets a 3px orange edge, all others a 1px grey edge.
        band.edge().layout(layout -> layout.width(release ? 3 : 1));
        band.edge().style(style -> Style.defaultPipeline(style,
                s -> s.backgroundTexture(new ColorRectTexture(release ? RELEASE_EDGE : EDGE))));
        band.loop().setDisplay(section.repeat() == 0);
        // badge: repeat xN, then ->target / end (omitted for plain linear)
        var text = badge(section);
        // The current section shows its one-based pass unless it plays once; repeat 3 with goto B
        // at pass 1 reads ×3 →B #2, and an endless linear section at pass 0 reads #1.
        if (current && section.repeat() != 1) text = (text.isEmpty() ? "#" : text + " #") + (shownPass + 1);
        band.badge().setText(text, false);
        // The badge is hidden when it has no text so it takes no space in the row.
        band.badge().setDisplay(!text.isEmpty());
    }

    private static void setClass(UIElement element, String name, boolean on) {
        // Toggles a class in place so restyle can run repeatedly without piling up duplicates.
        if (on) element.addClass(name); else element.removeClass(name);
    }

    private static String badge(TimelineSection section) {
        var out = new StringBuilder();
        // Only counts above one are written; repeat 0 is shown by the loop icon and 1 needs no
        // mark.
        if (section.repeat() > 1) out.append('\u00d7').append(section.repeat());
        String then = switch (section.then()) {
            case LINEAR -> "";
            case GOTO -> "\u2192" + section.target();
            case END -> "\u25a0";
        };
        // A space separates the parts only when both are present, giving outputs like ×3 →B or
        // just ■.
        if (!then.isEmpty()) out.append(out.isEmpty() ? "" : " ").append(then);
        return out.toString();
    }

    /**
     * Per-tick sync: rebuild when FX/section set changed; restyle when current/pass/duration changed.
     */
    public void tick() {
        var timeline = timeline();
        int count = timeline == null ? 0 : timeline.sections().size();
        // Structural changes force a rebuild; rebuild ends by calling tick again, which then
        // passes this check because shownTimeline and band count were just updated.
        if (timeline != shownTimeline || count != bands.size()) {
            rebuild();
            return;
        }
        if (timeline == null || bands.isEmpty()) return;
        var runtime = view.runtime();
        // Without a runtime the current section is null and the pass 0, so the strip still styles
        // with no current band.
        String current = runtime == null ? null : runtime.sections().current();
        int pass = runtime == null ? 0 : runtime.sections().pass();
        double duration = timeline.getDuration();
        // Nothing that affects styling changed since the last restyle, so the bands are left as
        // they are.
        if (Objects.equals(current, shownCurrent) && pass == shownPass && duration == shownDuration)
            return;
        shownCurrent = current;
        shownPass = pass;
        shownDuration = duration;
        for (var band : bands) restyle(band, timeline, duration);
    }

    /**
     * Restyle every band against the current timeline/selection (no rebuild).
     */
    private void restyleAll() {
        var timeline = timeline();
        if (timeline == null) return;
        double duration = timeline.getDuration();
        for (var band : bands) restyle(band, timeline, duration);
    }

    /**
     * Draw faint vertical guides at every section start after tick 0.
     */
    public void drawGuides(GuiGraphics graphics, float x, float y, float width, float height) {
        var timeline = timeline();
        if (timeline == null) return;
        for (var section : timeline.sections()) {
            // Starts at or before tick 0 are skipped; no guide line is drawn there.
            if (section.start() <= 0) continue;
            float gx = view.originX() + view.tickToLocalX(section.start());
            // Guides outside the given area are not drawn.
            if (gx < x || gx > x + width) continue;
            DrawerHelper.drawSolidRect(graphics, gx, y, 1, height, GUIDE);
        }
    }

    /**
     * The selected section (drives the selection box + inspector), or null.
     */
    @Nullable
    public TimelineSection selected() { return selected; }

    /**
     * The section band element for {@code name}, or null when absent.
     */
    @Nullable
    public UIElement band(String name) {
        // Returns the first band whose section has this name.
        for (var band : bands) if (band.section().name().equals(name)) return band.element();
        return null;
    }

    /**
     * Select {@code section} and show its configuration in the inspector.
     */
    public void select(TimelineSection section) {
        // The view clears its other selection before the section becomes selected.
        view.clearSelectionForSection();
        selected = section;
        // The inspector shows this section's configurator; the empty runnable passes no extra
        // action.
        view.editor().inspectorView.inspect(configurator(section), null, () -> {
        });
        restyleAll();
    }

    /**
     * Clear the selection and restyle the strip.
     */
    public void deselect() {
        // Nothing to do when nothing is selected, which avoids a needless restyle.
        if (selected == null) return;
        selected = null;
        restyleAll();
    }

    /**
     * Delete the selected section (undoable). Returns true when a section was selected.
     */
    public boolean deleteSelected() {
        if (selected == null) return false;
        // Goes through remove, so the deletion is one undo record and dangling goto and release
        // references are cleared.
        remove(selected);
        return true;
    }

    @Nullable
    private Band bandAt(float x) {
        for (var band : bands) {
            float left = band.element().getPositionX();
            if (x >= left && x < left + band.element().getSizeWidth()) return band;
        }
        return null;
    }

    /**
     * The section whose LEFT edge is within {@link #EDGE_HIT} px of {@code x} (drag handle), else null.
     */
    @Nullable
    private Band edgeAt(float x) {
        // Picks the nearest left edge within EDGE_HIT; ties go to the later band because of the
        // inclusive comparison.
        Band best = null;
        float bestDistance = EDGE_HIT;
        for (var band : bands) {
            float distance = Math.abs(x - band.element().getPositionX());
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = band;
            }
        }
        return best;
    }

    // ---------------- mouse ----------------

    private void onMouseDown(UIEvent e) {
        // Right-click opens the section menu on a band, or the add menu on empty strip space.
        if (e.button == 1) { // right-click → section context menu (on a section, or empty = global sections menu)
            var band = bandAt(e.x);
            openMenu(e.x, e.y, band == null ? null : band.section());
            e.stopPropagation();
            return;
        }
        // Other buttons are ignored and left to propagate.
        if (e.button != 0) return;
        e.stopPropagation();
        var edge = edgeAt(e.x);
        // An edge hit wins over a body hit, so a press up to 4px left of a band's start, inside
        // the previous band, grabs the later band's edge.
        var band = edge != null ? edge : bandAt(e.x);
        if (band == null) {
            deselect();
            return;
        }
        // Only a different section is selected, which avoids reopening the inspector on every
        // press.
        if (band.section() != selected) select(band.section());
        if (edge != null) {
            dragging = edge.section();
            dragGrab = view.xToTick(e.x) - edge.section().start();
            // The pre-drag snapshot is taken before any movement so endDrag can diff against it.
            dragBefore = snapshot();
            // The dragged section is handed to the view's snap exclusion, which endDrag resets to
            // null.
            view.setSnapExcludedSection(edge.section());
            // Starting a drag on the strip makes drag updates and drag end arrive at onDrag and
            // endDrag.
            strip.startDrag(null, null);
        }
    }

    private void onDrag(UIEvent e) {
        var section = dragging;
        var timeline = timeline();
        if (section == null || timeline == null) return;
        // Clamp between the neighbouring sections (no pushing).
        double lower = 0, upper = Math.max(0, Math.ceil(timeline.getDuration()) - 1);
        for (var other : timeline.sections()) {
            if (other == section) continue;
            // A section with the same start counts as a later neighbour and caps the upper bound
            // below it.
            if (other.start() < section.start()) lower = Math.max(lower, other.start() + 1);
            else upper = Math.min(upper, other.start() - 1);
        }
        // The grab offset is removed, the view snaps the tick, taking the Ctrl state, and the
        // result is rounded to a whole tick.
        long desired = Math.round(view.snapKeyTick(view.xToTick(e.x) - dragGrab, e.isCtrlDown()));
        // When neighbours leave no room the inner max pins the start to the lower bound;
        // neighbours at 20 and 21 give lower 21 and upper 20, so the start becomes 21.
        section.start(Math.max(lower, Math.min(Math.max(lower, upper), desired)));
        // Only geometry is updated while dragging; start order cannot change because the start
        // stays between its neighbours.
        reposition();
    }

    private void endDrag() {
        // Drag state is cleared first so a later drag end without a grabbed edge leaves state
        // unchanged.
        var before = dragBefore;
        dragging = null;
        dragBefore = null;
        view.setSnapExcludedSection(null);
        if (before == null) return;
        var after = snapshot();
        // Clicking an edge without moving it leaves the values equal and adds no undo record.
        if (before.equals(after)) return;
        // The move is already applied, so the record's redo restores the after snapshot and undo
        // the before snapshot.
        view.pushApplied("photon.gui.editor.timeline.section.move", () -> restore(after), () -> restore(before));
        // A full rebuild follows so endOf-based styling and empty flags match the new starts.
        rebuild();
        view.refreshPreview();
    }

    private void onDoubleClick(UIEvent e) {
        e.stopPropagation();
        // Double-click on a band renames it; on empty space it adds a section at the rounded tick,
        // never below 0.
        var band = bandAt(e.x);
        if (band != null) rename(band.section());
        else add(Math.max(0, Math.round(view.xToTick(e.x))));
    }

    // ---------------- context menu & actions ----------------

    private void openMenu(float x, float y, @Nullable TimelineSection section) {
        var menu = TreeBuilder.Menu.start();
        // Empty strip space offers adding at the clicked tick, rounded and clamped to 0.
        if (section == null) addMenuItems(menu, Math.max(0, Math.round(view.xToTick(x))));
        else sectionMenu(menu, section);
        view.openMenu(x, y, menu);
    }

    /**
     * The empty-strip menu items (add here / quick create).
     */
    public void addMenuItems(TreeBuilder.Menu menu, long tick) {
        var timeline = timeline();
        if (timeline == null) return;
        menu.leaf("photon.gui.editor.timeline.section.add_here", () -> add(tick));
        // Quick create is offered only while the timeline has no sections, matching the guard
        // inside quickCreate.
        if (timeline.sections().isEmpty())
            menu.leaf("photon.gui.editor.timeline.section.quick_create", this::quickCreate);
    }

    private void sectionMenu(TreeBuilder.Menu menu, TimelineSection section) {
        var runtime = view.runtime();
        // Jump and queue act on the live runtime, so they appear only while playing with section
        // following on.
        if (runtime != null && view.isPlaying() && view.isFollowingSections()) {
            menu.leaf("photon.gui.editor.timeline.section.jump_now", () -> runtime.sections().jumpTo(section.name()));
            menu.leaf("photon.gui.editor.timeline.section.queue", () -> runtime.sections().queue(section.name()));
            menu.crossLine();
        }
        menu.branch("photon.gui.editor.timeline.section.then", then -> {
            then.leaf("photon.gui.editor.timeline.section.then.linear",
                    () -> edit(() -> section.then(TimelineSection.Then.LINEAR).target("")));
            then.leaf("photon.gui.editor.timeline.section.then.end",
                    () -> edit(() -> section.then(TimelineSection.Then.END).target("")));
            var timeline = timeline();
            if (timeline == null) return;
            // Goto options list every other section in start order; a section cannot jump to
            // itself.
            for (var other : sorted(timeline)) {
                if (other == section) continue;
                then.leaf(Component.literal("\u2192 " + other.name()),
                        () -> edit(() -> section.then(TimelineSection.Then.GOTO).target(other.name())));
            }
        });
        menu.branch("photon.gui.editor.timeline.section.repeat", repeat -> {
            repeat.leaf("photon.gui.editor.timeline.section.repeat.once", () -> edit(() -> section.repeat(1)));
            repeat.leaf("photon.gui.editor.timeline.section.repeat.times", () -> askTimes(section));
            repeat.leaf("photon.gui.editor.timeline.section.repeat.forever", () -> edit(() -> section.repeat(0)));
        });
        // Whether the section is the release is read once when the menu is built; the chosen item
        // sets or clears it from that value.
        boolean isRelease = isRelease(section);
        menu.leaf(isRelease ? "photon.gui.editor.timeline.section.unset_release"
                : "photon.gui.editor.timeline.section.set_release", () -> edit(() -> {
            var timeline = timeline();
            if (timeline != null) timeline.releaseSection(isRelease ? null : section.name());
        }));
        menu.crossLine();
        menu.leaf("photon.gui.editor.timeline.section.copy_command",
                () -> Minecraft.getInstance().keyboardHandler
                        .setClipboard("/photon fx section entity @s jump " + quoted(section.name())));
        menu.crossLine();
        menu.leaf("photon.gui.editor.timeline.section.rename", () -> rename(section));
        menu.leaf("ldlib.gui.editor.menu.remove", () -> remove(section));
    }

    private static String quoted(String name) {
        // Backslashes are doubled before quotes are escaped, so the added escape backslashes are
        // not doubled again; a"b becomes "a\"b".
        return "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void askTimes(TimelineSection section) {
        // Starts at the current count or 2, whichever is larger; the validator accepts one to four
        // digits with value at least 1, so 1 through 9999, where 1 plays once.
        Dialog.stringEditorDialog("photon.gui.editor.timeline.section.times_dialog",
                        Integer.toString(Math.max(2, section.repeat())),
                        s -> s.matches("\\d{1,4}") && Integer.parseInt(s) >= 1,
                        s -> edit(() -> section.repeat(Integer.parseInt(s))))
                .show(view.editor());
    }

    private void rename(TimelineSection section) {
        // Validation uses isFreeName, which trims, so a name differing only by surrounding spaces
        // from another section's is rejected.
        Dialog.stringEditorDialog("photon.gui.editor.timeline.section.rename", section.name(),
                        s -> isFreeName(s, section),
                        s -> edit(() -> renameTo(section, s.trim())))
                .show(view.editor());
    }

    private boolean isFreeName(@Nullable String name, @Nullable TimelineSection except) {
        var timeline = timeline();
        // Null or blank names are rejected, as is any name when there is no timeline.
        if (name == null || name.isBlank() || timeline == null) return false;
        // except lets a section keep its own name; comparison is against the trimmed input.
        for (var other : timeline.sections()) if (other != except && other.name().equals(name.trim())) return false;
        return true;
    }

    /**
     * Rename {@code section} to {@code name} when that name is free,
     * rewriting every {@code then: goto} target + the {@code release} reference that pointed at the old name.
     */
    private void renameTo(TimelineSection section, String name) {
        var timeline = timeline();
        // The name is checked again because this also runs from the inspector.
        if (timeline == null || !isFreeName(name, section)) return;
        String old = section.name();
        // Goto targets and the release reference are rewritten while the old name is still known,
        // then the section itself is renamed.
        for (var other : timeline.sections())
            if (other.then() == TimelineSection.Then.GOTO && other.target().equals(old)) other.target(name);
        if (old.equals(timeline.releaseSection())) timeline.releaseSection(name);
        section.name(name);
    }

    private String freeName(String base) {
        // Tries the base, then appends counters from 2; if Section 3 is taken the next tried are
        // Section 3 2, Section 3 3 and so on.
        if (isFreeName(base, null)) return base;
        int i = 2;
        while (!isFreeName(base + " " + i, null)) i++;
        return base + " " + i;
    }

    /**
     * Add a section at {@code tick} and select it. Undoable.
     */
    public void add(long tick) {
        var timeline = timeline();
        if (timeline == null) return;
        // A tick already holding a section selects that section instead of adding one with a
        // duplicate start.
        for (var other : timeline.sections())
            if (other.start() == tick) {
                select(other); // occupied tick = select existing
                return;
            }
        // The default name uses the count plus one and is made unique via freeName.
        var section = new TimelineSection(freeName("Section " + (timeline.sections().size() + 1)), tick);
        edit("photon.gui.editor.timeline.section.add", () -> timeline.sections().add(section));
        // Selecting after edit shows the new section in the inspector once edit has rebuilt the
        // bands.
        select(section);
    }

    /**
     * Quick-create Start/Loop/End sections splitting the duration in thirds, with End as the release section.
     * Undoable as one action.
     */
    public void quickCreate() {
        var timeline = timeline();
        if (timeline == null || !timeline.sections().isEmpty()) return;
        // Durations under 3 ticks fall back to 60; a duration of 90 puts Loop at 30 and End at 60,
        // while 2 gives 20 and 40.
        double duration = timeline.getDuration() >= 3 ? timeline.getDuration() : 60;
        var loop = new TimelineSection("Loop", Math.round(duration / 3)).repeat(0);
        // All three sections plus the release settings go into one edit so a single undo removes
        // them.
        edit("photon.gui.editor.timeline.section.add", () -> {
            timeline.sections().add(new TimelineSection("Start", 0));
            timeline.sections().add(loop);
            timeline.sections().add(new TimelineSection("End", Math.round(duration * 2 / 3)));
            // End becomes the release section with release-now set.
            timeline.releaseSection("End").releaseNow(true);
        });
        select(loop);
    }

    /**
     * Remove {@code section}: strip its name from every {@code goto} + the release (undoable, own record).
     */
    public void remove(TimelineSection section) {
        // Removal and reference cleanup run in one edit, giving one undo record.
        edit("photon.gui.editor.timeline.section.remove", () -> {
            var timeline = timeline();
            if (timeline == null) return;
            timeline.sections().remove(section);
            // Sections that jumped to the removed name fall back to linear with no target.
            for (var other : timeline.sections())
                if (other.then() == TimelineSection.Then.GOTO && other.target().equals(section.name()))
                    other.then(TimelineSection.Then.LINEAR).target("");
            if (section.name().equals(timeline.releaseSection())) timeline.releaseSection(null);
        });
    }

    // ---------------- undo core (snapshot diff, no-op changes are discarded) ----------------

    private void edit(Runnable change) {
        // Uses the generic edit label for inspector-style tweaks made from the menu.
        edit("photon.gui.editor.timeline.section.edit", change);
    }

    private void edit(String name, Runnable change) {
        // Diffing snapshots around the change means a change that alters nothing leaves no undo
        // record and skips the rebuild.
        var before = snapshot();
        change.run();
        var after = snapshot();
        if (before.equals(after)) return;
        // The change is already applied; redo and undo restore the stored after and before values.
        view.pushApplied(name, () -> restore(after), () -> restore(before));
        var timeline = timeline();
        // A selected section removed by the change is dropped and the inspector cleared so it does
        // not edit a detached object.
        if (selected != null && (timeline == null || !timeline.sections().contains(selected))) {
            selected = null;
            view.editor().inspectorView.clear();
        }
        rebuild();
        view.refreshPreview();
    }

    private Snapshot snapshot() {
        var timeline = timeline();
        // With no timeline the snapshot is empty with no release and release-now true.
        if (timeline == null) return new Snapshot(List.of(), null, true);
        return new Snapshot(
                timeline.sections().stream().map(SectionState::of).toList(),
                timeline.releaseSection(),
                timeline.releaseNow());
    }

    private void restore(Snapshot snapshot) {
        var timeline = timeline();
        if (timeline == null) return;
        var sections = timeline.sections();
        // The selection's index and name are recorded before the list is replaced, since restore
        // creates new section objects.
        int index = selected == null ? -1 : sections.indexOf(selected);
        String name = selected == null ? null : selected.name();
        // Whether the count is unchanged decides how the selection is remapped below.
        boolean sameCount = sections.size() == snapshot.sections().size();
        sections.clear();
        for (var state : snapshot.sections()) sections.add(state.create());
        timeline.releaseSection(snapshot.release()).releaseNow(snapshot.releaseNow());
        TimelineSection reselect = null;
        // With the same count the section at the same index is reselected, which follows renames
        // and moves; otherwise the name is matched, since indices shift after adds or removes.
        if (index >= 0 && sameCount) reselect = sections.get(index);
        else if (name != null)
            for (var section : sections) if (section.name().equals(name)) reselect = section;
        // Selection is cleared before rebuild so rebuild does not keep a reference to a discarded
        // object.
        selected = null;
        rebuild();
        if (reselect != null) select(reselect);
        else if (index >= 0) view.editor().inspectorView.clear();
        view.refreshPreview();
    }

    // ---------------- inspector configurator ----------------

    private enum RepeatKind {ONCE, TIMES, FOREVER}

    private static RepeatKind repeatKind(TimelineSection section) {
        // Zero means forever, above one a count, and anything else, including 1, once.
        return section.repeat() == 0 ? RepeatKind.FOREVER
                : section.repeat() > 1 ? RepeatKind.TIMES : RepeatKind.ONCE;
    }

    private static String thenKey(TimelineSection section) {
        // Goto keys carry the target name so each goto choice is a distinct selector option.
        return switch (section.then()) {
            case LINEAR -> "linear";
            case END -> "end";
            case GOTO -> "goto:" + section.target();
        };
    }

    private boolean isRelease(TimelineSection section) {
        var timeline = timeline();
        return timeline != null && section.name().equals(timeline.releaseSection());
    }

    private IConfigurable configurator(TimelineSection section) {
        // Each setter edits the section directly and calls changed, which rebuilds and refreshes
        // the preview without pushing an undo record.
        return IConfigurable.create(group -> {
            group.addConfigurator(new StringConfigurator("photon.gui.editor.timeline.section.name",
                    section::name, v -> {
                // Unchanged or taken names are ignored; renameTo also rewrites goto and release
                // references.
                if (!v.trim().equals(section.name()) && isFreeName(v, section)) {
                    renameTo(section, v.trim());
                    changed();
                }
            }, section.name(), true));
            group.addConfigurator(new NumberConfigurator("photon.gui.editor.timeline.section.start",
                    () -> (int) Math.round(section.start()), v -> {
                // Starts are whole ticks clamped to 0, and a start already used by another section
                // is rejected so none share a start.
                int start = Math.max(0, v.intValue());
                var timeline = timeline();
                if (timeline == null || start == section.start()) return;
                for (var other : timeline.sections()) if (other != section && other.start() == start) return;
                section.start(start);
                changed();
            }, (int) Math.round(section.start()), true).setRange(0, 1_000_000));
            group.addConfigurator(new ConfiguratorSelectorConfigurator<>("photon.gui.editor.timeline.section.repeat",
                    () -> repeatKind(section), kind -> {
                if (kind == repeatKind(section)) return;
                // Switching to TIMES starts at 2, the smallest count that kind allows.
                section.repeat(switch (kind) {
                    case ONCE -> 1;
                    case TIMES -> 2;
                    case FOREVER -> 0;
                });
                changed();
            }, repeatKind(section), true, List.of(RepeatKind.values()),
                    kind -> "photon.gui.editor.timeline.section.repeat." + kind.name().toLowerCase(Locale.ROOT),
                    (kind, sub) -> {
                        // The count field exists only under TIMES.
                        if (kind != RepeatKind.TIMES) return;
                        sub.addConfigurator(new NumberConfigurator("photon.gui.editor.timeline.section.repeat_count",
                                () -> Math.max(2, section.repeat()), v -> {
                            // The kind is checked again so a stale count field does nothing once
                            // the kind has changed; counts below 2 are raised to 2.
                            if (repeatKind(section) != RepeatKind.TIMES || v.intValue() == section.repeat()) return;
                            section.repeat(Math.max(2, v.intValue()));
                            changed();
                        }, Math.max(2, section.repeat()), true).setRange(2, 9999));
                    }));
            // The goto options are taken from the sections present when the configurator is built.
            var thenOptions = new ArrayList<String>(List.of("linear", "end"));
            var timeline = timeline();
            if (timeline != null) {
                for (var other : sorted(timeline)) {
                    if (other == section) continue;
                    thenOptions.add("goto:" + other.name());
                }
            }
            group.addConfigurator(new SelectorConfigurator<>("photon.gui.editor.timeline.section.then",
                    () -> thenKey(section), key -> {
                if (key.equals(thenKey(section))) return;
                // The target name is the key minus its goto prefix; end and linear clear the
                // target.
                if (key.startsWith("goto:")) section.then(TimelineSection.Then.GOTO).target(key.substring("goto:".length()));
                else section.then("end".equals(key) ? TimelineSection.Then.END : TimelineSection.Then.LINEAR).target("");
                changed();
            }, thenKey(section), true, thenOptions,
                    key -> key.startsWith("goto:")
                            ? "\u2192 " + key.substring("goto:".length())
                            : "photon.gui.editor.timeline.section.then." + key));
            group.addConfigurator(new ConfiguratorSelectorConfigurator<>("photon.gui.editor.timeline.section.release",
                    () -> isRelease(section), release -> {
                var timeline1 = timeline();
                // Ignores a choice equal to the current state; yes sets this section as release,
                // no clears it.
                if (timeline1 == null || release == isRelease(section)) return;
                timeline1.releaseSection(release ? section.name() : null);
                changed();
            }, isRelease(section), true, List.of(false, true),
                    release -> release ? "photon.gui.editor.timeline.section.release.yes"
                            : "photon.gui.editor.timeline.section.release.no",
                    (release, sub) -> {
                        // Release timing is shown only while this section is the release.
                        if (!release) return;
                        sub.addConfigurator(new SelectorConfigurator<>("photon.gui.editor.timeline.section.release_timing",
                                () -> {
                                    var timeline1 = timeline();
                                    // Without a timeline the timing reads as release-now.
                                    return timeline1 == null || timeline1.releaseNow();
                                }, now -> {
                            var timeline1 = timeline();
                            if (timeline1 == null || timeline1.releaseNow() == now) return;
                            timeline1.releaseNow(now);
                            changed();
                        }, timeline == null || timeline.releaseNow(), true, List.of(true, false),
                                now -> now ? "photon.gui.editor.timeline.section.timing.now"
                                        : "photon.gui.editor.timeline.section.timing.section_end"));
                    }));
        });
    }

    private void changed() {
        // Rebuild restyles bands and refreshes geometry, then the preview replays with the edited
        // sections.
        rebuild();
        view.refreshPreview();
    }
}
