// Stand-in for the server's weather: the clear and rain spells (the stand-in world shows no weather).
package net.minecraft.world.level.storage;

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
