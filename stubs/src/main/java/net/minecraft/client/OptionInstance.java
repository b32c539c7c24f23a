// Stand-in for one of the game's options: a value read and set (the options screen's row).
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T initial) { this.value = initial; }

    public T get() { return value; }

    public void set(T value) { this.value = value; }
}
