// Stand-in for the maker library's UI scenario: a scripted run of the game's UI, registered in
// ldlib2:ui_scenario and run by the scenario runner (ScenarioRunner).
package com.lowdragmc.lowdraglib2.uitest;

public interface UIScenario {
    /** The steps, in the order they run. */
    void define(ScenarioBuilder builder);

    /** Options of the run (tags, timeouts, GUI scale); none by default. */
    default void configure(ScenarioOptions options) {}
}
