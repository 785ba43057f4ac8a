/*
 * Write-only wrapper over the Parse "shopping_list" class: a line holds a name and an owner
 * pointer to the user, both set before saving.
 */
package com.bellara.xstitchplus.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * One line of the user's shopping list.
 */
@ParseClassName("shopping_list")
public class ShoppingListModel extends ParseObject {
    public void setName(String name) {
        put("name", name);
    }

    public void setOwner(ParseUser owner) {
        put("owner", owner);
    }
}
