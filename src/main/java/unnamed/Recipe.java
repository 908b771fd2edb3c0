package unnamed;

/**
 * Plain holder filled by ResourceCache.readRecipes; it keeps the arrays it is given.
 */
public final class Recipe{
    public String label;
    public short[] requirements, ingredients, byproducts, products;
    
    public Recipe(String label, short[] requirements, short[] ingredients, short[] byproducts, short[] products){
        this.label = label;
        this.requirements = requirements;
        this.ingredients = ingredients;
        this.byproducts = byproducts;
        this.products = products;
    }
}
