package de.priritor.reconfigure.helpers;

import javax.annotation.Nonnull;

/**
 * Colours of the status lozenges in the admin UI, by the appearance names of the frontend's lozenge.
 */
public enum LozengeStyle {
    /**
     * Each string is the appearance name the frontend expects; changing one breaks that colour.
     */
    GREY("default"),
    ORANGE("moved"),
    GREEN("success"),
    RED("removed"),
    PURPLE("new");

    @Nonnull
    private final String style;

    LozengeStyle(@Nonnull final String style) {
        this.style = style;
    }

    @Nonnull
    public String getStyle() {
        return style;
    }
}
