// Stand-in for the maker library's UI recording: a scenario whose takes would be filmed, registered in
// ldlib2:ui_recording. Here its steps run like a scenario's and its takes write no video.
package com.lowdragmc.lowdraglib2.uitest;

public interface UIRecording {
    void configure(ScenarioOptions options);

    void define(ScenarioBuilder builder);
}
