/*
 * Plain holder for a named recipe's four short arrays, which ResourceCache.readRecipes fills in
 * stream order.
 */
package unnamed;

public final class Recipe{
    public String name;
    public short[] stats, statuses, skills, drops;
    
    public Recipe(String name, short[] stats, short[] statuses, short[] skills, short[] drops){
        this.name = name;
        this.stats = stats;
        this.statuses = statuses;
        this.skills = skills;
        this.drops = drops;
    }
}
