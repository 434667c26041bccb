// Stand-in for Forge 47's ProgressMeter: prints its progress as the loading screen shows it.
package net.minecraftforge.fml.loading.progress;

public class ProgressMeter {
    private final String name;
    private final int steps;

    public ProgressMeter(String name, int steps) {
        this.name = name;
        this.steps = steps;
    }

    public void setAbsolute(int value) {
        System.out.println("[progress] " + name + ": " + value + "/" + steps);
    }

    public void complete() {
        System.out.println("[progress] " + name + ": done");
    }
}
