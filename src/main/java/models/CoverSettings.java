/*
 * Holds the cover charge and service charge settings as four final values set once in the
 * constructor, so an instance never changes after it is built. Each charge has its own enabled
 * flag stored next to its amount.
 */
package models;

/**
 * The cover charge and service charge settings.
 */
public class CoverSettings {
    private final boolean coverEnabled;
    private final double coverCost;
    private final boolean serviceEnabled;
    /**
     * Service charge as a whole-number percent. As an int it cannot hold a fraction of a percent.
     */
    private final int servicePercent;

    public CoverSettings(boolean coverEnabled, double coverCost, boolean serviceEnabled, int servicePercent) {
        this.coverEnabled = coverEnabled;
        this.coverCost = coverCost;
        this.serviceEnabled = serviceEnabled;
        this.servicePercent = servicePercent;
    }

    public boolean isCoverEnabled() {
        return coverEnabled;
    }

    public double getCoverCost() {
        return coverCost;
    }

    public boolean isServiceEnabled() {
        return serviceEnabled;
    }

    public int getServicePercent() {
        return servicePercent;
    }
}
