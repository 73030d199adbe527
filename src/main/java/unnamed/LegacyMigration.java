/*
 * Mutable holder for the moved "pairs", "hists", "pheard_m" and "seen" values and a failed flag.
 */
package unnamed;

public final class LegacyMigration {
    public String pairs;
    public String hists;
    public String pheard;
    public String seen;
    public boolean failed;
}
