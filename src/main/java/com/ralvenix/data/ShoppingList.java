/*
 * Stores one week's shopping list as a document: the week number, the food plan's start date, a
 * cart and the recipes taken off the list. A new list comes from the first constructor with its
 * type set. A stored one is rebuilt from a Document with every id converted to Long.
 * initProperties writes the four fields back beside the base class's properties, so whatever the
 * setters and the returned collections changed is what it writes.
 */
package com.ralvenix.data;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.ralvenix.utils.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shopping list of one week of a food plan: the cart maps an ingredient id (as text) to the ids of
 * the recipes it is for, and removedRecipes holds the recipes taken off the list.
 */
public class ShoppingList extends RCouchDataBase {

    static final String RRA_SHOPPING_LIST_LOG = "RRA_SHOPPING_LIST_LOG";
    static final String WEEK_PROPERTY = "week";
    static final String FOOD_PLAN_START_DATE_PROPERTY = "foodPlanStartDate";
    static final String SHOPPING_CART_PROPERTY = "shoppingCart";
    static final String REMOVED_RECIPES_PROPERTY = "removedRecipes";

    /**
     * These stay zero until setWeek or setLastFoodPlanStartDate sets them or a stored document
     * supplies them.
     */
    long week = 0;
    long foodPlanStartDate = 0;
    Map<String, List<Long>> shoppingCart = new HashMap<>();
    List<Long> removedRecipes = new ArrayList<>();

    public ShoppingList(Database database, String appId, ArrayList<String> customChannel) {
        super(database, appId, customChannel);

        type = RRA_SHOPPING_LIST_LOG;
    }

    /**
     * Stored ids are read back as Long, whatever number type they come in.
     */
    public ShoppingList(Document rev) {
        super(rev);

        week = Type.parseLong(rev.getProperty(WEEK_PROPERTY));
        foodPlanStartDate = Type.parseLong(rev.getProperty(FOOD_PLAN_START_DATE_PROPERTY));
        // Keys stay as the stored text; only the recipe id lists are rebuilt.
        Map<String, Object> cart = Type.getObjectOfType(rev.getProperty(SHOPPING_CART_PROPERTY), new HashMap<String, Object>());
        for (Map.Entry<String, Object> item : cart.entrySet()) {
            shoppingCart.put(item.getKey(), toLongList(item.getValue()));
        }
        removedRecipes = toLongList(rev.getProperty(REMOVED_RECIPES_PROPERTY));
    }

    private static List<Long> toLongList(Object value) {
        List<Long> result = new ArrayList<>();
        // Each element goes through Type.parseLong, giving one Long per stored element, in the
        // same order.
        for (Object id : Type.getObjectOfType(value, new ArrayList<>())) {
            result.add(Type.parseLong(id));
        }
        return result;
    }

    @Override
    protected void initProperties(Map<String, Object> properties) {
        super.initProperties(properties);

        properties.put(WEEK_PROPERTY, week);
        properties.put(FOOD_PLAN_START_DATE_PROPERTY, foodPlanStartDate);
        properties.put(SHOPPING_CART_PROPERTY, shoppingCart);
        properties.put(REMOVED_RECIPES_PROPERTY, removedRecipes);
    }

    public void setWeek(long week) {
        this.week = week;
    }

    public long getFoodPlanStartDate() {
        return foodPlanStartDate;
    }

    public void setLastFoodPlanStartDate(long foodPlanStartDate) {
        this.foodPlanStartDate = foodPlanStartDate;
    }

    /**
     * Returns the live map, not a copy: edits through it change what initProperties puts into the
     * properties.
     */
    public Map<String, List<Long>> getShoppingCart() {
        return shoppingCart;
    }

    public void setShoppingCart(Map<String, List<Long>> shoppingCart) {
        this.shoppingCart = shoppingCart;
    }

    public List<Long> getRemovedRecipes() {
        return removedRecipes;
    }

    public void setRemovedRecipes(List<Long> removedRecipes) {
        this.removedRecipes = removedRecipes;
    }
}
