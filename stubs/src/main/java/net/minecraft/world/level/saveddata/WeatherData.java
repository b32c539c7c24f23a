// Stand-in for the server's weather: clear and rain times, raining and thundering.
package net.minecraft.world.level.saveddata;

public class WeatherData {
    private int clearWeatherTime, rainTime;
    private boolean raining, thundering;

    public int getClearWeatherTime() { return clearWeatherTime; }

    public int getRainTime() { return rainTime; }

    public boolean isRaining() { return raining; }

    public boolean isThundering() { return thundering; }

    public void set(int clearTime, int rainTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.rainTime = rainTime;
        this.raining = raining;
        this.thundering = thundering;
    }
}
