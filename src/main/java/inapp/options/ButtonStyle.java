/*
 * Maps button style codes 1 to 3 to the names STYLE1 to STYLE3 and back. name and valueOf are
 * inverses over that range, and parseStyle simply delegates to valueOf.
 */
package inapp.options;

/**
 * Button styles stored as int codes (1 to 3), converted to and from their names.
 */
public final class ButtonStyle {

    public static String name(int style) {
        if (style == 1) {
            return "STYLE1";
        }
        if (style == 2) {
            return "STYLE2";
        }
        if (style == 3) {
            return "STYLE3";
        }
        // Any code outside 1 to 3 ends here, where throwing null raises a NullPointerException.
        throw null;
    }

    public static int valueOf(String style) {
        if (style == null) {
            throw new NullPointerException("Name is null");
        }
        if (style.equals("STYLE1")) {
            return 1;
        }
        if (style.equals("STYLE2")) {
            return 2;
        }
        if (style.equals("STYLE3")) {
            return 3;
        }
        throw new IllegalArgumentException(
                "No enum constant com.dorderia.inapp.models.InAppButton.Style.".concat(style));
    }

    public static int parseStyle(String style) {
        return valueOf(style);
    }
}
