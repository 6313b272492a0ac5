/*
 * Converts between the 1-based layout numbers used for in-app messages and their "LAYOUT_n" names,
 * so valueOf("LAYOUT_3") gives 3 and name(3) gives "LAYOUT_3".
 */
package inapp.dialog;

public final class LayoutType {

    public static String name(int layout) {
        switch (layout) {
            case 1:
                return "LAYOUT_1";
            case 2:
                return "LAYOUT_2";
            case 3:
                return "LAYOUT_3";
            case 4:
                return "LAYOUT_4";
            case 5:
                return "LAYOUT_5";
            case 6:
                return "LAYOUT_6";
        }
        // Any number outside 1 to 6, such as 0 or 7, throws a NullPointerException.
        throw null;
    }

    public static int valueOf(String name) {
        if (name != null) {
            switch (name) {
                case "LAYOUT_1":
                    return 1;
                case "LAYOUT_2":
                    return 2;
                case "LAYOUT_3":
                    return 3;
                case "LAYOUT_4":
                    return 4;
                case "LAYOUT_5":
                    return 5;
                case "LAYOUT_6":
                    return 6;
            }
            // An unknown name throws IllegalArgumentException carrying that name; a null name
            // throws NullPointerException below.
            throw new IllegalArgumentException("No enum constant com.dorderia.inapp.controlers.InAppMessageView.LayoutType."
                    .concat(name));
        }
        throw new NullPointerException("Name is null");
    }
}
