package app.storage;

public class DateFormatter {
    public static final DateFormatter INSTANCE = new DateFormatter();
    
    /**
     * Expects "yyyyMMdd?HHmmss" and skips character 8. Null or empty input returns null. Input
     * shorter than 15 characters returns only the text built before substring threw.
     */
    public String formatDate(String date) {
        String result = null;
        if (date != null && !date.equals("")) {
            try {
                result = date.substring(0, 4);
                result += "년 ";
                result += date.substring(4, 6);
                result += "월 ";
                result += date.substring(6, 8);
                result += "일\n";
                result += date.substring(9, 11);
                result += "시 ";
                result += date.substring(11, 13);
                result += "분 ";
                result += date.substring(13, 15);
                result += "초";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return result;
    }
}
