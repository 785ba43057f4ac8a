package com.bellara.xstitchplus.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * An embellishment maker (reference data); the one named "Custom" opens the custom form.
 */
@ParseClassName("embellishment_maker")
public class EmbellishmentMakerModel extends ParseObject {
    public String getName() {
        return getString("name");
    }
}
