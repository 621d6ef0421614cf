package app.parse;

public class TokenCache {
    public static String helloKey = null;
    public static String helloKeyB = null;
    public static String lastInput = "";
    public static String[] parts;
    
    public static String clientAddress = null;
    public static String checkinDir = null;
    public static int unusedCount = 0;
    public static int notifyCheckin = 0;
    public static String language;
    
    /**
     * Splits input on a literal '+' and returns the token at index, so "a+b+c" with index 1 gives
     * "b". Null or empty input and an out-of-range index give null. Repeating the last input
     * reuses the cached parts.
     */
    public static String getToken(String input, int index) {
        if (input == null || input.equals("")) {
            return null;
        }
        
        if (input.equals(lastInput)) {
            try {
                return parts[index];
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            lastInput = input;
            try {
                parts = input.split("\\+");
                return parts[index];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return null;
    }
}
