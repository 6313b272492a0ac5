/*
 * Maps in-app message frequency codes 1 to 5 to their names and back, with name and parseFrequency
 * as exact inverses over that range; for example, parseFrequency("ONCE_PER_SESSION") yields 3 and
 * name(3) returns the same string.
 */
package inapp.options;

/**
 * In-app message frequencies stored as int codes (1 to 5), converted to and from their names.
 */
public final class MessageFrequency {

    public static String name(int frequency) {
        if (frequency == 1) {
            return "ONCE";
        }
        if (frequency == 2) {
            return "EVERY_TIME";
        }
        if (frequency == 3) {
            return "ONCE_PER_SESSION";
        }
        if (frequency == 4) {
            return "EVERY_TIME_UNTIL_ACTION";
        }
        if (frequency == 5) {
            return "ONCE_PER_SESSION_UNTIL_ACTION";
        }
        // Codes below 1 or above 5 land here, where throwing null raises a NullPointerException.
        throw null;
    }

    public static int parseFrequency(String frequency){
        int result;
        if (frequency == null) {
            throw new NullPointerException(
                    "Name is null");
        }
        // Matching uses equals, so it is exact and case-sensitive; "once" or a name with spaces
        // falls through to the IllegalArgumentException.
        if (frequency.equals("ONCE")) {
            result = 1;
        } else if (frequency.equals("EVERY_TIME")) {
            result = 2;
        } else if (frequency.equals("ONCE_PER_SESSION")) {
            result = 3;
        } else if (frequency.equals("EVERY_TIME_UNTIL_ACTION")) {
            result = 4;
        } else if (frequency.equals("ONCE_PER_SESSION_UNTIL_ACTION")) {
            result = 5;
        } else {
            throw new IllegalArgumentException(
                    "No enum constant com.dorderia.inapp.models.InAppMessage.Frequency."
                            .concat(frequency));
        }
        return result;
    }
}
