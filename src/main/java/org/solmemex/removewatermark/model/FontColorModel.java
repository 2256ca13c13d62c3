/*
 * A colour choice holding a hex code string and a selection flag that starts false.
 */
package org.solmemex.removewatermark.model;

public class FontColorModel {
    public String ColorHexCode;
    public boolean Selected;

    public FontColorModel(String colorHexCodes) {
        ColorHexCode = colorHexCodes;
    }
}
