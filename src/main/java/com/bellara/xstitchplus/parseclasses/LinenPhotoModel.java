package com.bellara.xstitchplus.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

/**
 * A photo of a linen; parentItem points to the linen.
 */
@ParseClassName("photos_linen")
public class LinenPhotoModel extends ParseObject {
    public ParseFile getPhoto() {
        return getParseFile("photo");
    }

    public void setPhoto(ParseFile photo) {
        put("photo", photo);
    }

    public void setParentItem(ParseObject parent) {
        put("parentItem", parent);
    }
}
