package app.picture;

/**
 * Colours of the colouring screen.
 */
public class PaintColors {
    /**
     * Highlights the current step's undone regions: a light grey blue, neither white, black nor a
     * step's colour.
     */
    public static final int defaultColor = 0xFFB8C6D9;
}
